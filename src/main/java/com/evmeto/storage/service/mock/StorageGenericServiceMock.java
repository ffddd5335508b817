package com.evmeto.storage.service.mock;

import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs common operations for storage.
 *
 */
public class StorageGenericServiceMock implements StorageGenericService {

	/**
	 * getClass() names the logger after the runtime subclass, so the admin and client mocks log
	 * under their own names.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	public StorageGenericServiceMock() {
		
	}

	/**
	 * Method required to set the S3 private key.
	 * 
	 * @param privateKey
	 */
	public void setPrivateKey(String privateKey) {
		// The key value itself is never logged.
		log.info("MOCK: setPrivateKey");
	}

	/**
	 * Method required to set the S3 public key.
	 * 
	 * @param publicKey
	 */
	public void setPublicKey(String publicKey) {
		log.info("MOCK: setPublicKey");
	}
	

	/**
	 * Method required to set the S3 server address.
	 * 
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress) {
	}
	

	/**
	 * Setter method to set the workflow path. This is actually
	 * the bucket name where the workflow files should be saved.
	 * This is optional and only used for file system storage service.
	 * 
	 * @param rootPath
	 */
	public void setRootPath(String rootPath) {
	}
	
	/**
	 * Method that is called right after all the properties are set.
	 * Performs operations required to prepare this bean.
	 * 
	 * @throws StorageServiceException
	 */
	public void afterPropertiesSet() 
	throws StorageServiceException {
		// Logs only; no connection or setup happens, so the mock is usable without credentials.
		log.info("MOCK: afterPropertiesSet");
	}

	/**
	 * List all storage buckets associated with storage.
	 * 
	 * @return
	 * 		Array of storage buckets available to the storage account.
	 * @throws StorageServiceException
	 */
	public String[] listStorageBuckets() 
	throws StorageServiceException {

		log.info("MOCK: listStorageBuckets");
		
		// Fixed sample names, returned regardless of any earlier create or delete call.
		return new String[] { "test-bucket1", "test-bucket2", "test-bucket3" };

	}
	
	
	/**
	 * List all storage objects associated with a storage bucket.
	 * 
	 * @return
	 *		Array of object names available in a bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjects(String storageBucket)
	throws StorageServiceException {
		
		log.info("MOCK: listStorageObjects");

		// The same three names are returned for every bucket argument.
		return new String[] { "test-object1", "test-object2", "test-object3" };

	}
	
	
	/**
	 * List all storage objects associated with a storage bucket with a
	 * certain prefix.
	 * 
	 * @param storageBucket
	 * @param prefix
	 * 		Prefix for objects to query results against.
	 * @return
	 *		Array of object names available in the workflow bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjectsByPrefix(String storageBucket, String prefix)
	throws StorageServiceException {

		log.info("MOCK: listStorageObjectsByPrefix");
		
		// The prefix is ignored; all three sample names come back even if none of them match.
		return new String[] { "test-object1", "test-object2", "test-object3" };

	}


	/**
	 * 
	 * Validates storage object name
	 *
	 * @param storageObject the storage object name you want to validate
	 *  throw an exception if the storage object name is invalid.
	 * @throws StorageServiceException
	 * 
	 */
	public void validateStorageObject(String storageObject) throws StorageServiceException {
		
		// A name with no dot at all is rejected; for example, "report" fails.
		if (storageObject.lastIndexOf('.') == -1) {
			throw new StorageServiceException("The name of storageObject is not valid.");
		}
		
		// The split happens at the last dot, so "a.b.txt" gives the name "a.b" and the extension
		// "txt".
		String storageObject_PureName = storageObject.substring(0, storageObject.lastIndexOf('.'));
		String storageObject_Ext = storageObject.substring(storageObject.lastIndexOf('.') + 1, storageObject.length());
		
		// This rejects ".txt", with an empty name, and "file.", with an empty extension. A null
		// name throws NullPointerException at the earlier lastIndexOf call.
		if (storageObject_PureName.length() < 1 || storageObject_Ext.length() < 1) {
			throw new StorageServiceException("The name of storageObject is not valid.");
		}
		
	}

}
