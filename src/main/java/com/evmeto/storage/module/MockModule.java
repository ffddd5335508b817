package com.evmeto.storage.module;

import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.mock.StorageAdminServiceMock;
import com.evmeto.storage.service.mock.StorageClientServiceMock;
import com.google.inject.AbstractModule;

/**
 * Google guice binding module for mock storage services. Guice binds between
 * pseudo-interfaces and implementation classes based on set of configuration
 * properties.
 */
public class MockModule extends AbstractModule {

	/**
	 * Binds both service interfaces to the mock classes, for use without real storage.
	 */
	@Override
	protected void configure() {
        // Install only one storage module per injector, because Guice rejects duplicate bindings
        // of the same interface.
        bind(StorageAdminService.class).to(StorageAdminServiceMock.class);
        bind(StorageClientService.class).to(StorageClientServiceMock.class);
	}

}
