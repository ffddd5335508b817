/*
 * Shared test suite that every subclass runs against one back end. Each subclass supplies the
 * Guice module, the settings that afterPropertiesSet checks, a fresh bucket name and the directory
 * where the server keeps that bucket's files. setUp builds both services as a caller would,
 * validates them, creates the bucket and points the client at it and at a download directory
 * inside the test's temporary folder. Tests check results through the service API and, through
 * bucketDir, by reading the stored files directly. That way upload checks do not depend on
 * download working.
 */
package com.evmeto.storage.service;

import static org.junit.Assert.*;

import com.evmeto.storage.model.enm.StoragePermission;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that the fs, ftp and s3 back ends share, run by one subclass a back end through its
 * Guice module, as a caller gets the services.
 */
public abstract class StorageServiceTestBase {

	/**
	 * Each test gets a new temporary directory, removed afterwards, which holds the source files
	 * and the download directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These fields are set again by setUp before every test and are shared with the subclasses and
	 * the helpers below.
	 */
	protected StorageAdminService admin;
	protected StorageClientService client;
	protected String bucket;
	/**
	 * This is the client's default target directory. setUp does not create it; tests that need it
	 * to exist create it themselves.
	 */
	protected File out;

	/**
	 * The module must bind both StorageAdminService and StorageClientService.
	 */
	protected abstract Module module();

	/** Sets what afterPropertiesSet checks: the keys, or the root path. */
	protected abstract void configure(StorageGenericService service);

	/** A bucket of its own for each test. */
	protected abstract String newBucket();

	/** The directory in which the server keeps the bucket's objects. */
	protected abstract Path bucketDir();

	@Before
	public void setUp() throws Exception {
		// A new injector for each test means no service instance carries state from an earlier
		// test.
		Injector injector = Guice.createInjector(module());
		admin = injector.getInstance(StorageAdminService.class);
		client = injector.getInstance(StorageClientService.class);
		for (StorageGenericService service : Arrays.asList(admin, client)) {
			// configure must come before afterPropertiesSet, which the subclasses show throws when
			// the keys or the root path are missing.
			configure(service);
			service.afterPropertiesSet();
		}
		// Only the admin creates the bucket; the client is just given its name afterwards.
		bucket = newBucket();
		admin.createStorageBucket(bucket);
		client.setStorageBucket(bucket);
		out = new File(tmp.getRoot(), "out");
		client.setDefaultLocalTargetDirectory(out.getPath());
	}

	/**
	 * Writes the text to the named file in the temporary root, replacing any earlier contents, and
	 * returns the file's path as a string.
	 */
	protected String file(String name, String text) throws Exception {
		return Files.writeString(tmp.getRoot().toPath().resolve(name), text).toString();
	}

	protected static String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	/**
	 * Reads the object straight from the server's directory, bypassing the client's download.
	 */
	protected String stored(String object) throws Exception {
		return Files.readString(bucketDir().resolve(object));
	}

	/** Uploads by names that only the default local source directory holds (ftp and s3). */
	protected void uploadFromTheDefaultSourceDirectory() throws Exception {
		// The trailing slash matters: the expected results below are the directory string followed
		// directly by the name, as in root + "/b.txt".
		client.setDefaultLocalSourceDirectory(tmp.getRoot() + "/");
		file("b.txt", "B");
		// The relative source "b.txt" does not exist in the working directory, so the upload must
		// find it through the default source directory. It stores the file as "a.txt" and returns
		// the full local path it read.
		assertEquals(tmp.getRoot() + "/b.txt", client.upload("a.txt", "b.txt"));
		assertEquals(tmp.getRoot() + "/b.txt", client.uploadBatch(new String[] {"b.txt"}, new String[] {"b.txt"})[0]);
		assertEquals("B", stored("a.txt"));
		assertEquals("B", stored("b.txt"));
		// "none.txt" exists in neither place, so the upload is refused.
		assertThrows(StorageServiceException.class, () -> client.upload("c.txt", "none.txt"));
	}

	@Test
	public void createsTheBucket() throws Exception {
		// setUp already created the bucket. Creating it a second time must not throw.
		assertTrue(Files.isDirectory(bucketDir()));
		admin.createStorageBucket(bucket);
	}

	@Test
	public void uploadListAndExists() throws Exception {
		String source = file("a", "A");
		// upload returns the local source path it read from.
		assertEquals(source, client.upload("a.txt", source));
		client.uploadBatch(new String[] {"b1.txt", "c.txt"}, new String[] {file("b", "B"), file("c", "C")});
		assertEquals("B", stored("b1.txt"));
		String[] all = client.listStorageObjects();
		// The listing has no fixed order, so it is sorted before the comparison.
		Arrays.sort(all);
		assertArrayEquals(new String[] {"a.txt", "b1.txt", "c.txt"}, all);
		// Prefix "b" matches "b1.txt" only, not "a.txt" or "c.txt".
		assertArrayEquals(new String[] {"b1.txt"}, client.listStorageObjectsByPrefix("b"));
		assertEquals(3, admin.listStorageObjects(bucket).length);
		assertArrayEquals(new String[] {"c.txt"}, admin.listStorageObjectsByPrefix(bucket, "c"));
		assertTrue(client.storageObjectExists("b1.txt"));
		assertFalse(client.storageObjectExists("d.txt"));
	}

	@Test
	public void downloadToTheDefaultTargetDirectory() throws Exception {
		client.uploadBatch(new String[] {"a.txt", "b.txt"}, new String[] {file("a", "A"), file("b", "B")});
		// An empty target directory falls back to the default, so "a.txt" lands at out + "/a.txt".
		assertEquals(out + "/a.txt", client.download("a.txt", ""));
		assertEquals("A", read(out + "/a.txt"));
		// The returned paths follow the order of the names, so index 1 belongs to "b.txt".
		String[] paths = client.downloadBatch(new String[] {"a.txt", "b.txt"}, tmp.getRoot() + "/more/");
		assertEquals(tmp.getRoot() + "/more/b.txt", paths[1]);
		assertEquals("B", read(paths[1]));
		// "../a.txt" would resolve to the temporary root. The call must be refused, and the check
		// at the end of this test confirms nothing was written there.
		assertThrows(StorageServiceException.class, () -> client.download("../a.txt", null));
		assertThrows(StorageServiceException.class, () -> client.download("missing.txt", null));
		assertFalse(new File(tmp.getRoot(), "a.txt").exists());
	}

	@Test
	public void deleteObjects() throws Exception {
		client.uploadBatch(new String[] {"a.txt", "b.txt"}, new String[] {file("a", "A"), file("b", "B")});
		client.deleteStorageObject("a.txt");
		// The object is deleted once through each service, by bucket-less and bucket-taking calls,
		// and the bucket must end up empty.
		admin.deleteStorageObject(bucket, "b.txt");
		assertEquals(0, client.listStorageObjects().length);
	}

	@Test
	public void copyRefusesMissingSourceAndExistingTarget() throws Exception {
		client.upload("a.txt", file("a", "A"));
		admin.copyStorageObject(bucket, "a.txt", "b.txt");
		assertEquals("A", stored("b.txt"));
		// A missing source and an existing target are both refused. The count of 2 shows the
		// failed copies left no extra object.
		assertThrows(StorageServiceException.class, () -> admin.copyStorageObject(bucket, "none.txt", "c.txt"));
		assertThrows(StorageServiceException.class, () -> admin.copyStorageObject(bucket, "a.txt", "b.txt"));
		assertEquals(2, client.listStorageObjects().length);
	}

	@Test
	public void grantOnAnUnreachableBucketIsRefused() {
		// The name with "x" appended was never created, so the grant has no bucket to reach.
		assertThrows(StorageServiceException.class, () -> admin.addGrant(bucket + "x", "a@example.com", StoragePermission.READ));
	}

	@Test
	public void onlyForceDeletesABucketWithObjects() throws Exception {
		client.upload("a.txt", file("a", "A"));
		// A plain delete refuses a bucket that still holds objects; the forced delete removes the
		// bucket's directory and its contents.
		assertThrows(StorageServiceException.class, () -> admin.deleteStorageBucket(bucket));
		admin.forceDeleteStorageBucket(bucket);
		assertFalse(Files.exists(bucketDir()));
	}

	@Test
	public void assetsAndSupportAssetsKeepTheirBytes() throws Exception {
		client.uploadAsset("7", "xml", file("a", "asset"));
		// These bytes are compared raw, both in storage and after download, so any change made in
		// transfer fails the test.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', '\r'};
		client.uploadSupportAsset("8", "png", Files.write(tmp.getRoot().toPath().resolve("s"), png).toString());
		// Stored names are the id, a dot and the extension: "7" with "xml" becomes "7.xml".
		assertEquals("asset", stored("7.xml"));
		assertArrayEquals(png, Files.readAllBytes(bucketDir().resolve("8.png")));
		assertEquals("asset", read(client.downloadAsset("7", "xml", null)));
		assertArrayEquals(png, Files.readAllBytes(new File(client.downloadSupportAsset("8", "png", null)).toPath()));
	}

	@Test
	public void latestAssetTaskVersionWins() throws Exception {
		client.uploadAssetTaskVersion("t1", "xml", file("v1", "one"));
		// The 5 ms pause makes the second upload of t1 strictly later than the first.
		Thread.sleep(5);
		client.uploadAssetTaskVersion("t1", "xml", file("v2", "two"));
		// "t10" begins with "t1" but is a different task: the bucket holds 3 objects, t1 has
		// exactly 2 versions, and the latest t1 is "two".
		client.uploadAssetTaskVersion("t10", "xml", file("v3", "other"));
		assertEquals(3, client.listStorageObjects().length);
		assertEquals("two", read(client.downloadLatestAssetTaskVersion("t1", null)));
		assertEquals(2, client.downloadAllAssetTaskVersions("t1", null).length);
		// A task with no uploaded version is refused rather than returning null.
		assertThrows(StorageServiceException.class, () -> client.downloadLatestAssetTaskVersion("t2", null));
	}

	@Test
	public void validateStorageObjectNeedsNameAndExtension() throws Exception {
		client.validateStorageObject("a.txt");
		String source = file("a", "A");
		// "txt" has no dot, ".txt" has an empty name and "a." has an empty extension. Both
		// validation and upload must refuse each one.
		for (String bad : new String[] {"txt", ".txt", "a."}) {
			assertThrows(StorageServiceException.class, () -> admin.validateStorageObject(bad));
			assertThrows(StorageServiceException.class, () -> client.upload(bad, source));
		}
	}
}
