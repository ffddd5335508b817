package com.evmeto.storage.service.mock;

import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageServiceException;

/**
 * Performs operations on storage buckets and objects.
 * 
 */
public class StorageClientServiceMock extends StorageGenericServiceMock implements StorageClientService {

	/**
	 * Downloads all storage objects from an asset task to the specified 
	 * target directory. All versions of an asset make up an asset
	 * task; these versions are identified with the currentTimeMillis
	 * appended to the asset task ID.
	 * 
	 * @param assetTaskId
	 * 		The ID of the asset task.
	 * @param targetDirectoryPath
	 * 		Target directory path to save object to
	 * @return
	 * 		A subset of all S3 object versions; objects that have a
	 * 		latest version with the same immutable portion of
	 * 		the storage object.
	 * @throws StorageServiceException
	 */
	public String[] downloadAllAssetTaskVersions(String assetTaskId,
			String targetDirectoryPath) 
	throws StorageServiceException {

		// Returns null rather than an empty array, so callers that iterate the result must guard
		// against null under the mock.
		log.info("MOCK: downloadAllAssetTaskVersions");
		
		return null;
	}
	
	/**
	 * Upload an asset.
	 * 
	 * @param assetId
	 * 		The unique ID of the asset which is not attached to a 
	 * 		workflow.
	 * @param fileExt
	 * 		Extension of the source file.
	 * @param sourceFilePath
	 * 		The actual path to the source file.
	 * @return
	 * 		The path of the uploaded asset.
	 * @throws StorageServiceException
	 */
	public String uploadAsset(String assetId, String fileExt,
			String sourceFilePath) 
	throws StorageServiceException {

		// Returns null; callers that use the returned path will get a NullPointerException under
		// the mock.
		log.info("MOCK: uploadAsset");
		
		return null;
	}
	
	/**
	 * Upload an asset task version that has been updated.
	 * 
	 * @param assetTaskId
	 * 		ID of the asset task.
	 * @param fileExt
	 * 		Extension of the file to upload.
	 * @param sourceFilePath
	 * 		Source file path of the updated assets for
	 * 		the workflow asset task; fileExt is appended
	 * 		to the appropriate file path. This should 
	 * 		include a file name with the supported file
	 * 		extension for the asset type.
	 * @return
	 * 		Storage object path of new version that was added to storage.
	 * @throws StorageServiceException
	 */
	public String uploadAssetTaskVersion(String assetTaskId, String fileExt,
			String sourceFilePath) 
	throws StorageServiceException {
	
		// No timestamped object name is built here, so the result is null instead of a new version
		// path.
		log.info("MOCK: uploadAssetTaskVersion");
	
		return null;
	}
	
	/**
	 * Upload an asset.
	 * 
	 * @param supportAssetId
	 * 		The unique ID of the support asset which is not attached to a 
	 * 		workflow.
	 * @param fileExt
	 * 		Extension of the source file.
	 * @param sourceFilePath
	 * 		The actual path to the source file.
	 * @return
	 * 		The path of the uploaded asset.
	 * @throws StorageServiceException
	 */
	public String uploadSupportAsset(String supportAssetId, String fileExt,
			String sourceFilePath) 
	throws StorageServiceException {
		
		// Returns null, the same as uploadAsset.
		log.info("MOCK: uploadSupportAsset");
		
		return null;
	}
	
	/**
	 * Performs download of client asset to local file system. The asset matching 
	 * the assetId and fileExt will be downloaded to the targetDirectoryPath. The 
	 * client should know the original file path where the asset were in the file 
	 * system because a correct file extension needs to be added to the targetDirectoryPath 
	 * to save the asset properly.
	 * 
	 * The targetDirectoryPath should include just the directory path. The assetId
	 * and fileExt will be used for the actual filename in the targetDirectoryPath.
	 * 
	 * @param assetId
	 * 		ID of asset to download.
	 * @param targetDirectoryPath
	 * 		Target directory path where file should be saved.  The assetId
	 * 		and fileExt will be used for the actual filename.
	 * @param fileExt
	 * 		Extension of the source file.
	 * @return
	 * 		Path to download file.
	 * @throws StorageServiceException
	 */
	public String downloadAsset(String assetId, String fileExt,
			String targetDirectoryPath) 
	throws StorageServiceException {

		// Nothing is written to disk, and the returned path is null.
		log.info("MOCK: downloadAsset");
		
		return null;
	}
	
	/**
	 * Performs download of client support asset to local file system. The support asset matching 
	 * the assetId and fileExt will be downloaded to the targetDirectoryPath. The 
	 * client should know the original file path where the asset were in the file 
	 * system because a correct file extension needs to be added to the targetDirectoryPath 
	 * to save the asset properly.
	 * 
	 * The targetDirectoryPath should include just the directory path. The supportAssetId
	 * and fileExt will be used for the actual filename in the targetDirectoryPath.
	 * 
	 * @param supportAssetId
	 * 		ID of support asset to download.
	 * @param targetDirectoryPath
	 * 		Target directory path where file should be saved.  The supportAssetId
	 * 		and fileExt will be used for the actual filename.
	 * @param fileExt
	 * 		Extension of the source file.
	 * @return
	 * 		Path to download file.
	 * @throws StorageServiceException
	 */
	public String downloadSupportAsset(String supportAssetId, String fileExt,
			String targetDirectoryPath) 
	throws StorageServiceException {
		
		// Nothing is written to disk, and the returned path is null.
		log.info("MOCK: downloadSupportAsset");
		
		return null;
	}
	
	/**
	 * Downloads the latest version of asset in an asset task to storage. 
	 * 
	 * @param assetTaskId
	 * 		ID of the asset task.
	 * @param targetDirectoryPath
	 * 		Target directory path to save object to
	 * @return
	 * 		Path of file that was downloaded.
	 * @throws StorageServiceException
	 */
	public String downloadLatestAssetTaskVersion(String assetTaskId,
			String targetDirectoryPath) 
	throws StorageServiceException {

		// No version selection takes place, and the result is null.
		log.info("MOCK: downloadLatestAssetTaskVersion");
		
		return null;
	}
	
	/**
	 * Deletes an object from storage.
	 * 
	 * @param storageObject
	 * 		Name of object to delete.
	 * @throws StorageServiceException
	 */
	public void deleteStorageObject(String storageObject)
	throws StorageServiceException {
		
		// Logs only; the configured bucket is not consulted because the mock stores no bucket.
		log.info("MOCK: deleteStorageObject");
		
	}
	
	/**
	 * Download an object from storage to this workflow file system.
	 * 
	 * @param storageObject
	 * 		The object that will be downloaded and stored on disk.
	 * @param targetDirectoryPath
	 * 		Target directory path to save object to
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connecting to S3 to download
	 * 		the file.
	 */
	public String download(String storageObject, String targetDirectoryPath)
	throws StorageServiceException {
		
		// validateStorageObject is not called, so names without an extension pass here but fail
		// against S3.
		log.info("MOCK: download");
		
		return null;

	}
	
	/**
	 * Download multiple objects from storage to this workflow file system.
	 * 
	 * @param storageObjects
	 * 		The objects that will be downloaded and stored on disk.
	 * @param targetDirectoryPath
	 * 		Target directory path to save objects to.. if null, the
	 * 		defaultLocalTargetDirectory will be used.
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connecting to S3 to download
	 * 		the file.
	 */
	public String[] downloadBatch(String[] storageObjects, String targetDirectoryPath)
	throws StorageServiceException {
		
		// Returns null rather than one entry per requested object.
		log.info("MOCK: downloadBatch");
		
		return null;

	}
	
	/**
	 * List all storage objects associated with the configured workflow storage
	 * bucket.
	 * 
	 * @return
	 *		Array of object names available in the workflow bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjects()
	throws StorageServiceException {
		
		// This no-argument listing returns null, while the inherited bucket-argument overload
		// returns three fixed names.
		log.info("MOCK: listStorageObjects");
		
		return null;
	}
	
	/**
	 * List all storage objects associated with the configured workflow storage
	 * bucket that contain a certain prefix.
	 * 
	 * @param prefix
	 *		Prefix for objects to query against.
	 * @return
	 *		Array of object names available in the workflow bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjectsByPrefix(String prefix)
	throws StorageServiceException {
		
		// Returns null, while the inherited overload that takes a bucket returns fixed names
		// regardless of the prefix.
		log.info("MOCK: listStorageObjectsByPrefix");
		
		return null;
	}
	
	/**
	 * Setter to set the default local source directory where files are read.
	 * 
	 * @param defaultLocalSourceDirectory
	 */
	public void setDefaultLocalSourceDirectory(
			String defaultLocalSourceDirectory) {

		
		// The value is discarded; the mock keeps no state.
		log.info("MOCK: setDefaultLocalSourceDirectory");
		
	}
	
	/**
	 * Setter to set the default local target directory where objects are downloaded.
	 * 
	 * @param defaultLocalTargetDirectory
	 */
	public void setDefaultLocalTargetDirectory(
			String defaultLocalTargetDirectory) {
		
		// The value is discarded; the mock keeps no state.
		log.info("MOCK: setDefaultLocalTargetDirectory");
		
	}
	
	/**
	 * Setter for the storage bucket associated with this instance.
	 * 
	 * @param storageBucket
	 */
	public void setStorageBucket(String storageBucket) {
		
		// The value is discarded, so later calls have no bucket to refer to.
		log.info("MOCK: setStorageBucket");
		
	}

	/**
	 * Indicates if the requested object exists in the configured bucket.
	 * 
	 * @param storageObject
	 * @return
	 * @throws StorageServiceException 
	 */
	public boolean storageObjectExists(String storageObject)
	throws StorageServiceException {
		
		// Always false, so code that branches on existence always takes the not-found path under
		// the mock.
		log.info("MOCK: storageObjectExists");
		
		return false;
	}
	
	
	/**
	 * Upload a file to this workflow storage.
	 * 
	 * @param storageObject
	 * 		The path that the storage object will be uploaded as.
	 * @param sourceFilePath
	 * 		The local actual file path to the object.
	 * @return
	 * 		The absolute path to the file on disk.
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connecting to S3 to upload the file.
	 */
	public String upload(String storageObject, String sourceFilePath)
	throws StorageServiceException {
		
		// The name is not validated and no file is read; the result is null.
		log.info("MOCK: upload");
		
		return null;

	}
	
	/**
	 * Upload multiple files to this workflow storage.
	 * 
	 * @param storageObjects
	 * 		The paths that the storage objects will be uploaded as.
	 * @param sourceFilePaths
	 * 		The local actual file paths to the object.
	 * @return
	 * 		The absolute paths to the files.
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connecting to S3 to upload the file.
	 */
	public String[] uploadBatch(String[] storageObjects, String[] sourceFilePaths)
	throws StorageServiceException {
		
		// Logs "upload" rather than the method name, so log lines cannot tell single uploads from
		// batch uploads.
		log.info("MOCK: upload");
		
		return null;

	}

}
