/*
 * Runs the shared suite against S3Proxy, started once per class on a port the system picks. Behind
 * it is a jclouds filesystem blob store, so each bucket is a directory that bucketDir can read.
 * The same identity and credential configure both the proxy and the services' keys. Buckets are
 * plain names from a static counter, so each test has its own. Extra tests cover key checks,
 * bucket listing, the default source directory, a symbolic link in the target directory,
 * connection release after failed downloads, and unreachable buckets.
 */
package com.evmeto.storage.service.s3;

import static org.junit.Assert.*;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.module.S3Module;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.service.StorageServiceTestBase;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The S3 services through S3Module against S3Proxy, on a free port of this machine, with the
 * identity, credential and jets3t settings of src/test/resources/jets3t.properties. S3Proxy keeps
 * the objects as files in a temporary directory.
 */
public class StorageS3Test extends StorageServiceTestBase {

	@ClassRule
	public static TemporaryFolder store = new TemporaryFolder();
	private static final Properties settings = new Properties();
	private static S3Proxy proxy;
	private static int buckets;

	@BeforeClass
	public static void startProxy() throws Exception {
		// One Properties object feeds both the proxy builder and configure, so the services' keys
		// match the proxy's identity and credential.
		settings.load(StorageS3Test.class.getResourceAsStream("/jets3t.properties"));
		Properties overrides = new Properties();
		// The base directory override makes the blob store write into the class folder that
		// bucketDir reads.
		overrides.setProperty("jclouds.filesystem.basedir", store.getRoot().getPath());
		S3Proxy.Builder builder = S3Proxy.Builder.fromProperties(settings);
		// Port 0 picks a free port, which is read back after the start.
		proxy = builder.endpoint(URI.create("http://localhost:0"))
				.blobStore(ContextBuilder.newBuilder("filesystem-nio2").overrides(overrides)
						.credentials(builder.getIdentity(), builder.getCredential())
						.build(BlobStoreContext.class).getBlobStore())
				.build();
		proxy.start();
		// Polls every 10 ms until the proxy reports STARTED, so no test runs before it is ready.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		// Puts the proxy's real port into the jets3t properties instance held under the default
		// file name, which later S3 clients read.
		Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME)
				.setProperty("s3service.s3-endpoint-http-port", String.valueOf(proxy.getPort()));
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		proxy.stop();
	}

	protected Module module() {
		return new S3Module();
	}

	protected void configure(StorageGenericService service) {
		service.setPublicKey(settings.getProperty("s3proxy.identity"));
		service.setPrivateKey(settings.getProperty("s3proxy.credential"));
	}

	protected String newBucket() {
		// The pre-increment gives "bucket1" first; the counter is static and keeps growing across
		// tests.
		return "bucket" + (++buckets);
	}

	protected Path bucketDir() {
		return store.getRoot().toPath().resolve(bucket);
	}

	@Test
	public void moduleGivesS3ServicesThatNeedBothKeys() {
		assertTrue(admin instanceof StorageAdminServiceS3);
		assertTrue(client instanceof StorageClientServiceS3);
		StorageClientService unset = Guice.createInjector(new S3Module()).getInstance(StorageClientService.class);
		unset.setPublicKey("id");
		// Only the public key is set, so validation must fail and its message must name the
		// private key.
		assertTrue(assertThrows(StorageServiceException.class, unset::afterPropertiesSet).getMessage().contains("Private key"));
	}

	@Test
	public void listsItsBuckets() throws Exception {
		assertTrue(Arrays.asList(admin.listStorageBuckets()).contains(bucket));
		// After the forced delete, the bucket no longer appears in the listing.
		admin.forceDeleteStorageBucket(bucket);
		assertFalse(Arrays.asList(admin.listStorageBuckets()).contains(bucket));
	}

	@Test
	public void uploadFallsBackToTheDefaultSourceDirectory() throws Exception {
		uploadFromTheDefaultSourceDirectory();
	}

	@Test
	public void downloadOfANameThatLeavesTheTargetDirectoryIsRefused() throws Exception {
		// The slash is kept in the object name, so the download would write "x.txt" inside
		// out/link.
		client.upload("link/x.txt", file("x", "X"));
		out.mkdir();
		// out/link points at another folder. Writing through it would leave the target directory,
		// so the download must be refused and nothing may appear in that folder.
		Files.createSymbolicLink(out.toPath().resolve("link"), tmp.newFolder("elsewhere").toPath());
		assertThrows(StorageServiceException.class, () -> client.download("link/x.txt", null));
		assertFalse(new File(tmp.getRoot(), "elsewhere/x.txt").exists());
	}

	@Test(timeout = 20000)
	public void failedDownloadsReleaseTheirConnections() throws Exception {
		client.upload("a.txt", file("a", "A"));
		// A directory sits where the downloaded file must go, so every download fails after the
		// object has been fetched.
		new File(out, "a.txt").mkdirs();
		// jets3t holds 20 connections, so a download that kept its own would hang the next call.
		for (int i = 0; i < 20; i++) {
			assertThrows(StorageServiceException.class, () -> client.download("a.txt", null));
		}
		// After 20 failures this call still has to get a connection; with the 20-second timeout, a
		// leak makes the test fail instead of hanging.
		assertTrue(client.storageObjectExists("a.txt"));
	}

	@Test
	public void unreachableBucketIsRefused() {
		// "nobucket" was never created. The grant fails with a message containing "Unable to
		// access", and listing through the client is refused too.
		assertTrue(assertThrows(StorageServiceException.class,
				() -> admin.addGrant("nobucket", "a@example.com", StoragePermission.READ)).getMessage().contains("Unable to access"));
		client.setStorageBucket("nobucket");
		assertThrows(StorageServiceException.class, client::listStorageObjects);
	}
}
