package com.evmeto.storage.service.ftp;

import static org.junit.Assert.*;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.module.FtpModule;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.service.StorageServiceTestBase;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP services through FtpModule against Apache FtpServer, embedded on a free port.
 */
public class StorageFtpTest extends StorageServiceTestBase {

	/**
	 * A class rule, so the server's home outlives each test's own temporary folder.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static FtpServer server;
	private static Listener serverListener;
	private static int port;
	private static int buckets;

	@BeforeClass
	public static void startServer() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read once the server has
		// started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(home.getRoot().getPath());
		// Write permission lets the user create directories and upload, copy and delete files.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		// The listener is fetched after start so that its bound port, and later its active
		// sessions, can be read.
		serverListener = factory.getListener("default");
		port = serverListener.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	protected Module module() {
		return new FtpModule();
	}

	protected void configure(StorageGenericService service) {
		service.setPublicKey("user");
		service.setPrivateKey("pass");
	}

	protected String newBucket() {
		// The pre-increment gives "bucket1" on the first call; the counter is static and never
		// reset between tests.
		return "ftp://localhost:" + port + "/bucket" + (++buckets);
	}

	protected Path bucketDir() {
		return home.getRoot().toPath().resolve(bucket.substring(bucket.lastIndexOf('/') + 1));
	}

	@Test
	public void moduleGivesFtpServicesThatNeedBothKeys() {
		assertTrue(admin instanceof StorageAdminServiceFtp);
		assertTrue(client instanceof StorageClientServiceFtp);
		StorageAdminService unset = Guice.createInjector(new FtpModule()).getInstance(StorageAdminService.class);
		unset.setPrivateKey("pass");
		// Only the private key is set, so validation must fail and its message must name the
		// public key.
		assertTrue(assertThrows(StorageServiceException.class, unset::afterPropertiesSet).getMessage().contains("Public key"));
	}

	@Test
	public void listsNoBucketsAndChecksOnlyThatTheBucketIsReachable() throws Exception {
		assertThrows(StorageServiceException.class, admin::listStorageBuckets);
		admin.addGrant(bucket, "a@example.com", StoragePermission.READ);
		admin.deleteStorageBucket(bucket);
		// Deleting the empty bucket removes its directory on the server.
		assertFalse(bucketDir().toFile().exists());
	}

	@Test
	public void uploadFallsBackToTheDefaultSourceDirectory() throws Exception {
		uploadFromTheDefaultSourceDirectory();
	}

	@Test
	public void copyOfASourceTheServerDoesNotGiveIsRefused() throws Exception {
		client.upload("a.txt", file("a", "A"));
		// The listing matches "A.txt" without regard to case; the server has only "a.txt".
		assertThrows(StorageServiceException.class, () -> admin.copyStorageObject(bucket, "A.txt", "c.txt"));
		assertFalse(client.storageObjectExists("c.txt"));
	}

	@Test
	public void eachCallConnectsToItsOwnServer() throws Exception {
		// Nothing listens on port 1: neither the connection that createStorageBucket or a failed
		// addGrant opened nor the client that failed to connect is reused.
		assertThrows(StorageServiceException.class, () -> admin.listStorageObjects("ftp://localhost:1/bucket"));
		// A new, empty bucket lists zero objects rather than null.
		assertEquals(0, admin.listStorageObjects(bucket).length);
		assertThrows(StorageServiceException.class, () -> admin.addGrant(bucket + "x", "a@example.com", StoragePermission.READ));
		assertThrows(StorageServiceException.class, () -> admin.listStorageObjects("ftp://localhost:1/bucket"));
		// Nor is a connection that the server dropped, as on an idle timeout; the listing sets the
		// client's server.
		StorageGenericServiceFtp service = (StorageGenericServiceFtp) client;
		client.listStorageObjects();
		service.connectFTP();
		// Closes every server-side session and waits for each, so the client's open connection is
		// dropped from the server's end.
		for (FtpIoSession session : serverListener.getActiveSessions()) {
			session.closeNow().awaitUninterruptibly();
		}
		// Closing the dropped connection throws, yet the next listing still succeeds with a new
		// connection.
		assertThrows(StorageServiceException.class, service::closeFTP);
		assertEquals(0, client.listStorageObjects().length);
	}

	@Test
	public void deleteOfAMissingObjectIsRefused() {
		// Deleting an object that was never uploaded is refused by both services.
		assertThrows(StorageServiceException.class, () -> client.deleteStorageObject("a.txt"));
		assertThrows(StorageServiceException.class, () -> admin.deleteStorageObject(bucket, "a.txt"));
	}
}
