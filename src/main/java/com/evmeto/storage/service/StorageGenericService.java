/*
 * Setup shared by the admin and client services; the file system afterPropertiesSet throws until
 * setRootPath is called.
 */
package com.evmeto.storage.service;

public interface StorageGenericService {

	public void setPublicKey(String publicKey);
	public void setPrivateKey(String privateKey);
	public void afterPropertiesSet() throws StorageServiceException;
	public void validateStorageObject(String storageObject) throws StorageServiceException;

}
