package com.evmeto.storage.service.mock;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

/**
 * Responsible for managing storage grants and permissions.
 * 
 *
 */
public class StorageAdminServiceMock extends StorageGenericServiceMock implements StorageAdminService {

	/**
	 * Adds a grant to this storage bucket. Only users with an {@link Permission#PERMISSION_FULL_CONTROL}
	 * grant can manage storage operations on the bucket.
	 * 
	 * @param email
	 * 		Email of user to add grant to
	 * @param storagePermission
	 * 		S3 permission level
	 * @throws StorageServiceException
	 */
	public void addGrant(String storageBucket, String email, StoragePermission storagePermission) 
	throws StorageServiceException {

		// The mock only logs; no grant is recorded, so tests cannot observe a permission change
		// through this class.
		log.info("MOCK: addGrant");
		
	}
	
	/**
	 * Create a new storage bucket.
	 * 
	 * @param storageBucket
	 * 		The name of the bucket to create.
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connection 
	 * 		to S3 to create the new bucket.
	 */
	public void createStorageBucket(String storageBucket) 
	throws StorageServiceException {
		
		// Nothing is created, so a later listStorageBuckets call still returns the fixed three
		// test names.
		log.info("MOCK: createStorageBucket");
	}
	
	/**
	 * Deletes a storage bucket.
	 * 
	 * @param storageBucket
	 * 		Storage bucket to delete
	 * @throws StorageServiceException
	 */
	public void deleteStorageBucket(String storageBucket) 
	throws StorageServiceException {
		
		// Logs only; the bucket name is ignored and no exception is ever thrown, even for an
		// unknown bucket.
		log.info("MOCK: deleteStorageBucket");
		
	}
	
	/**
	 * Deletes an object from storage.
	 * 
	 * @param storageBucket
	 * 		Storage bucket
	 * @param storageObject
	 * 		Name of object to delete.
	 * @throws StorageServiceException
	 */
	public void deleteStorageObject(String storageBucket, String storageObject)
	throws StorageServiceException {
		
		// Logs only; deleting a name that was never listed succeeds silently.
		log.info("MOCK: deleteStorageObject");
		
	}
	
	/**
	 * Deletes a storage bucket along with all of its objects.
	 * 
	 * @param storageBucket
	 * 		Storage bucket to delete along with objects
	 * @throws StorageServiceException
	 */
	public void forceDeleteStorageBucket(String storageBucket) 
	throws StorageServiceException {
		
		// Unlike the S3 version, no per-object deletes happen here, so a caller counting
		// deleteStorageObject calls sees none.
		log.info("MOCK: forceDeleteStorageBucket");
		
	}

	/**
	 * Copy a storage object to another storage object.
	 * 
	 * @param sourceStorageObject
	 * 		Source object that already exists in storage.
	 * @param targetStorageObject
	 * 		The name of the object that will be saved.
	 * @throws StorageServiceException
	 */
	public void copyStorageObject(String storageBucket, String sourceStorageObject,
			String targetStorageObject) 
	throws StorageServiceException {
		
		// No existence checks are made, so copying onto an existing target does not fail as it
		// does against S3.
		log.info("MOCK: copyStorageObject");
		
	}

}
