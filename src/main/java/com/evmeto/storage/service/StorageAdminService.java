package com.evmeto.storage.service;

import com.evmeto.storage.model.enm.StoragePermission;

/**
 * Administrative interface for remote data storage. All implementation classes
 * of this interface should be declared as stateless.
 */
public interface StorageAdminService extends StorageGenericService {

	/**
	 * Creates new remote data storage bucket
	 *
	 * @param storageBucket
	 * @throws StorageServiceException
	 */
	public void createStorageBucket(String storageBucket) throws StorageServiceException;

	/**
	 * Deletes remote data storage bucket if bucket is empty.
	 *
	 * @param storageBucket
	 * @throws StorageServiceException
	 */
	public void deleteStorageBucket(String storageBucket) throws StorageServiceException;

	/**
	 * Deletes remote data storage bucket including all storage objects in the
	 * bucket.
	 *
	 * @param storageBucket
	 * @throws StorageServiceException
	 */
	public void forceDeleteStorageBucket(String storageBucket) throws StorageServiceException;

	/**
	 * Add grant to storage object for specified user.
	 *
	 * @param storageBucket
	 * @param email
	 * @param permission
	 * @throws StorageServiceException
	 */
	public void addGrant(String storageBucket, String email, StoragePermission permission) throws StorageServiceException;

	/**
	 * Deletes remote data storage object specified in an argument.
	 *
	 * @param storageBucket
	 * @param storageObject
	 * @throws StorageServiceException
	 */
	public void deleteStorageObject(String storageBucket, String storageObject) throws StorageServiceException;

	/**
	 * Copy storage object identified by "sourceStorageObject" to a new object
	 * named "targetStorageObject". Both storage objects must be in the same
	 * storage bucket.
	 *
	 * @param storageBucket
	 * @param sourceStorageObject
	 * @param targetStorageObject
	 * @throws StorageServiceException
	 */
	public void copyStorageObject(String storageBucket, String sourceStorageObject, String targetStorageObject) throws StorageServiceException;

	/**
	 * Lists all storage buckets.
	 *
	 * @return Array of storage bucket names
	 * @throws StorageServiceException
	 */
	public String[] listStorageBuckets() throws StorageServiceException;

	/**
	 * Lists all storage objects within a storage bucket.
	 *
	 * @return Array of storage object names
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjects(String storageBucket) throws StorageServiceException;

	/**
	 * Lists all storage objects within a storage bucket that match the
	 * specified filter.
	 *
	 * @param prefix - filter for storage object names
	 * @return Array of storage object names
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjectsByPrefix(String storageBucket, String prefix) throws StorageServiceException;

}
