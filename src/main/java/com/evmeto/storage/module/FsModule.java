package com.evmeto.storage.module;

import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.fs.StorageAdminServiceFs;
import com.evmeto.storage.service.fs.StorageClientServiceFs;
import com.google.inject.AbstractModule;

/**
 * Google guice binding module for file system storage services. Guice binds between
 * pseudo-interfaces and implementation classes based on set of configuration
 * properties.
 */
public class FsModule extends AbstractModule {

	/**
	 * Binds both service interfaces to the file system classes.
	 */
	@Override
	protected void configure() {
        // Install only one storage module per injector, because Guice rejects duplicate bindings
        // of the same interface.
        bind(StorageAdminService.class).to(StorageAdminServiceFs.class);
        bind(StorageClientService.class).to(StorageClientServiceFs.class);
	}

}
