/*
 * Checks that MockModule binds the mock admin and client services and that they give fixed
 * answers. afterPropertiesSet passes with no keys, root path or bucket set. A bucket listing
 * returns three fixed names and a prefix listing returns three entries. Uploads, client listings
 * and downloads return null, and existence checks return false.
 */
package com.evmeto.storage.module;

import static org.junit.Assert.*;

import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.mock.StorageAdminServiceMock;
import com.evmeto.storage.service.mock.StorageClientServiceMock;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;

public class MockModuleTest {

	@Test
	public void mockServicesOnlyLogAndGiveFixedAnswers() throws Exception {
		Injector injector = Guice.createInjector(new MockModule());
		StorageAdminService admin = injector.getInstance(StorageAdminService.class);
		StorageClientService client = injector.getInstance(StorageClientService.class);
		assertTrue(admin instanceof StorageAdminServiceMock);
		assertTrue(client instanceof StorageClientServiceMock);
		// Unlike the fs, ftp and s3 services, these pass afterPropertiesSet with nothing
		// configured.
		admin.afterPropertiesSet();
		client.afterPropertiesSet();
		admin.createStorageBucket("b");
		assertArrayEquals(new String[] {"test-bucket1", "test-bucket2", "test-bucket3"}, admin.listStorageBuckets());
		assertEquals(3, admin.listStorageObjectsByPrefix("b", "x").length);
		// The source "/none" is never created, yet the upload returns null instead of throwing.
		assertNull(client.upload("a.txt", "/none"));
		assertNull(client.listStorageObjects());
		assertFalse(client.storageObjectExists("a.txt"));
		assertNull(client.downloadLatestAssetTaskVersion("t1", null));
	}
}
