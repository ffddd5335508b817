package com.evmeto.storage.service;

/**
 * Client interface for remote data storage.
 */
public interface StorageClientService extends StorageGenericService {

	/**
	 * Deletes remote data storage object specified in the argument.
	 *
	 * @param storageObject
	 * @throws StorageServiceException
	 */
	public void deleteStorageObject(String storageObject) throws StorageServiceException;

	/**
	 * Downloads a storage object to a local file.
	 *
	 * @param storageObject
	 * @param targetDirectoryPath
	 * @return String - path to local downloaded file
	 * @throws StorageServiceException
	 */
	public String download(String storageObject, String targetDirectoryPath) throws StorageServiceException;

	/**
	 * Downloads multiple storage objects to local files.
	 *
	 * @param storageObjects
	 * @param targetDirectoryPath
	 * @return Array of paths to local downloaded files
	 * @throws StorageServiceException
	 */
	public String[] downloadBatch(String[] storageObjects, String targetDirectoryPath) throws StorageServiceException;

	/**
	 * Lists all storage objects managed by the storage bucket.
	 *
	 * @return Array of storage object names managed by the bucket
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjects() throws StorageServiceException;

	/**
	 * Lists all storage objects that match the specified filter.
	 *
	 * @param prefix - filter for storage object names managed by the bucket
	 * @return Array of storage object names
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjectsByPrefix(String prefix) throws StorageServiceException;

	/**
	 * Set the default local source directory to use if not otherwise specified in
	 * an operation.
	 * @param srcDir
	 */
	public void setDefaultLocalSourceDirectory(String srcDir);

	/**
	 * Set the default local target directory to use if not otherwise specified in
	 * an operation.
	 * @param targetDir
	 */
	public void setDefaultLocalTargetDirectory(String targetDir);

	/**
	 * Set the storage bucket for use in later storage bucket service operations.
	 * @param storageBucket
	 */
	public void setStorageBucket(String storageBucket);

	/**
	 * Checks whether a storage object exists in the storage bucket.
	 *
	 * @param storageObject
	 * @return true if the storage object exists
	 * @throws StorageServiceException
	 */
	public boolean storageObjectExists(String storageObject) throws StorageServiceException;

	/**
	 * Uploads file to a storage object.
	 *
	 * @param storageObject
	 * @param sourceFilePath
	 * @return String - path to uploaded storage object
	 * @throws StorageServiceException
	 */
	public String upload(String storageObject, String sourceFilePath) throws StorageServiceException;

	/**
	 * Uploads multiple local files to storage objects.
	 *
	 * @param storageObjects
	 * @param sourceFilepaths
	 * @return Array of paths to uploaded files
	 * @throws StorageServiceException
	 */
	public String[] uploadBatch(String[] storageObjects, String[] sourceFilepaths) throws StorageServiceException;

	// HELPER METHODS

	public String downloadLatestAssetTaskVersion(String assetTaskId, String targetDirectoryPath) throws StorageServiceException;
	/**
	 * Stores the file as a new version. The file system implementation names it assetTaskId + "-"
	 * + epoch millis + "." + fileExt, e.g. "t1-<millis>.xml". Earlier versions are kept.
	 */
	public String uploadAssetTaskVersion(String assetTaskId, String fileExt, String sourceFilePath) throws StorageServiceException;
	/**
	 * Reads the object named assetId + "." + fileExt. No version suffix is involved, so there is
	 * only ever one object per asset and extension.
	 */
	public String downloadAsset(String assetId, String fileExt, String targetDirectoryPath) throws StorageServiceException;
	/**
	 * Writes to assetId + "." + fileExt. An existing object with that name is replaced.
	 */
	public String uploadAsset(String assetId, String fileExt, String sourceFilePath) throws StorageServiceException;
	/**
	 * Uses the same naming as downloadAsset: supportAssetId + "." + fileExt.
	 */
	public String downloadSupportAsset(String supportAssetId, String fileExt, String targetDirectoryPath) throws StorageServiceException;
	/**
	 * Uses the same naming as uploadAsset. An existing object with that name is replaced.
	 */
	public String uploadSupportAsset(String supportAssetId, String fileExt, String sourceFilePath) throws StorageServiceException;
	/**
	 * Fetches every object whose name starts with assetTaskId + "-". The trailing dash keeps "t1"
	 * from also matching the versions of "t10".
	 */
	public String[] downloadAllAssetTaskVersions(String assetTaskId, String targetDirectoryPath) throws StorageServiceException;
	
}
