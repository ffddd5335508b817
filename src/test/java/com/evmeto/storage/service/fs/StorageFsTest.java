/*
 * Runs the shared suite on the file-system services. The root path is the test's temporary folder,
 * and each bucket is an absolute directory path inside it. It also checks that a root path is
 * required and that bucket listing fails. Creating a bucket needs its parent directory to exist.
 * Names with ".." are refused on every object operation, and missing objects, buckets and sources
 * are refused too.
 */
package com.evmeto.storage.service.fs;

import static org.junit.Assert.*;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.module.FsModule;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.service.StorageServiceTestBase;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The file system services through FsModule, on temporary directories.
 */
public class StorageFsTest extends StorageServiceTestBase {

	protected Module module() {
		return new FsModule();
	}

	protected void configure(StorageGenericService service) {
		((StorageGenericServiceFs) service).setRootPath(tmp.getRoot().getPath());
	}

	protected String newBucket() {
		// The bucket name is itself the full directory path, so bucketDir uses it unchanged.
		return tmp.getRoot() + "/bucket";
	}

	protected Path bucketDir() {
		return Path.of(bucket);
	}

	@Test
	public void moduleGivesFsServicesThatNeedARootPath() {
		assertTrue(admin instanceof StorageAdminServiceFs);
		assertTrue(client instanceof StorageClientServiceFs);
		// A separate injector whose service never gets a root path, so afterPropertiesSet must
		// fail.
		StorageClientService unset = Guice.createInjector(new FsModule()).getInstance(StorageClientService.class);
		assertThrows(StorageServiceException.class, unset::afterPropertiesSet);
	}

	@Test
	public void listsNoBucketsAndChecksOnlyThatTheBucketExists() throws Exception {
		// Bucket listing throws on this back end.
		assertThrows(StorageServiceException.class, admin::listStorageBuckets);
		// The parent "no" does not exist, so creation is refused instead of building the missing
		// directories.
		assertThrows(StorageServiceException.class, () -> admin.createStorageBucket(tmp.getRoot() + "/no/bucket"));
		// A grant on an existing bucket returns without error. Deleting the bucket while it is
		// still empty removes the directory.
		admin.addGrant(bucket, "a@example.com", StoragePermission.READ);
		admin.deleteStorageBucket(bucket);
		assertFalse(new File(bucket).exists());
	}

	@Test
	public void refusesNamesThatLeaveTheBucket() throws Exception {
		String source = file("x.txt", "X");
		client.upload("a.txt", source);
		// Each "../" name points into the temporary root beside the bucket. The checks at the end
		// confirm the source is untouched and nothing was written outside the bucket.
		assertThrows(StorageServiceException.class, () -> client.upload("../y.txt", source));
		assertThrows(StorageServiceException.class, () -> client.storageObjectExists("../x.txt"));
		assertThrows(StorageServiceException.class, () -> client.deleteStorageObject("../x.txt"));
		assertThrows(StorageServiceException.class, () -> admin.deleteStorageObject(bucket, "../x.txt"));
		assertThrows(StorageServiceException.class, () -> admin.copyStorageObject(bucket, "a.txt", "../c.txt"));
		assertTrue(new File(source).exists());
		assertFalse(new File(tmp.getRoot(), "y.txt").exists());
		assertFalse(new File(tmp.getRoot(), "c.txt").exists());
	}

	@Test
	public void refusesMissingObjectsBucketsAndSources() throws Exception {
		assertThrows(StorageServiceException.class, () -> client.upload("a.txt", tmp.getRoot() + "/none"));
		assertThrows(StorageServiceException.class, () -> client.deleteStorageObject("a.txt"));
		assertThrows(StorageServiceException.class, () -> admin.deleteStorageObject(bucket, "a.txt"));
		String source = file("a", "A");
		// With the client pointed at a directory that does not exist, listing and upload are
		// refused rather than creating it.
		client.setStorageBucket(tmp.getRoot() + "/nobucket");
		assertThrows(StorageServiceException.class, client::listStorageObjects);
		assertThrows(StorageServiceException.class, () -> client.upload("a.txt", source));
		assertThrows(StorageServiceException.class, () -> admin.forceDeleteStorageBucket(tmp.getRoot() + "/nobucket"));
		assertThrows(StorageServiceException.class, () -> admin.copyStorageObject(tmp.getRoot() + "/nobucket", "a.txt", "b.txt"));
	}
}
