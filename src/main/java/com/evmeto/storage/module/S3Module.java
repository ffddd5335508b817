package com.evmeto.storage.module;

import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.s3.StorageAdminServiceS3;
import com.evmeto.storage.service.s3.StorageClientServiceS3;
import com.google.inject.AbstractModule;

/**
 * Google guice binding module for S3 storage services. Guice binds between
 * pseudo-interfaces and implementation classes based on set of configuration
 * properties.
 */
public class S3Module extends AbstractModule {

	/**
	 * Binds both service interfaces to the S3 classes.
	 */
	@Override
	protected void configure() {
        // Install only one storage module per injector, because Guice rejects duplicate bindings
        // of the same interface.
        bind(StorageAdminService.class).to(StorageAdminServiceS3.class);
        bind(StorageClientService.class).to(StorageClientServiceS3.class);
	}

}
