package com.evmeto.storage.module;

import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.ftp.StorageAdminServiceFtp;
import com.evmeto.storage.service.ftp.StorageClientServiceFtp;
import com.google.inject.AbstractModule;

/**
 * Google guice binding module for FTP storage services. Guice binds between
 * pseudo-interfaces and implementation classes based on set of configuration
 * properties.
 */
public class FtpModule extends AbstractModule {

	/**
	 * Binds both service interfaces to the FTP classes.
	 */
	@Override
	protected void configure() {
        // Install only one storage module per injector, because Guice rejects duplicate bindings
        // of the same interface.
        bind(StorageAdminService.class).to(StorageAdminServiceFtp.class);
        bind(StorageClientService.class).to(StorageClientServiceFtp.class);
	}

}
