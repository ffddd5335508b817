/*
 * Checked storage failure; file system code passes on only the wrapped error's message.
 */
package com.evmeto.storage.service;

public class StorageServiceException extends Exception {

	public StorageServiceException() {
		super();
	}

	public StorageServiceException(String msg) {
		super(msg);
	}

}
