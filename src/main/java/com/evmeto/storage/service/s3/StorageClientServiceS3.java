package com.evmeto.storage.service.s3;

import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.Mimetypes;

/**
 * Performs operations on storage buckets and objects.
 * 
 */
public class StorageClientServiceS3 extends StorageGenericServiceS3 implements StorageClientService {
	
	/** The S3 bucket to use for the connected workflow. */
	private String storageBucket;
	
	/** The default local source directory to read source files from. */
	private String defaultLocalSourceDirectory;
	
	/** The default local target directory to download objects to. */
	private String defaultLocalTargetDirectory;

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

		// Version objects are named "<assetTaskId>-<millis>.<ext>", which is why the listing
		// prefix ends in "-".
		String[] storageObjects;
		
		log.debug("Retrieve the storage object names.");
		// The trailing "-" stops task "12" from also matching objects of task "123".
		storageObjects = listStorageObjectsByPrefix(assetTaskId + "-");

		log.debug("Batch downloading asset task versions with prefix: " 
				+ assetTaskId +  "- to: " + targetDirectoryPath);
		// An empty listing gives an empty result array. A single failed download aborts the whole
		// batch.
		return downloadBatch(storageObjects, targetDirectoryPath);
		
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
		
		// but first, connect to S3
		if (s3Service == null) {
			// Uses the bucket configured through setStorageBucket rather than a bucket argument.
			connectToS3();
		}

		try {
			s3Service.deleteObject(storageBucket, storageObject);
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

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

		// The name is validated before any network or disk work, so a bad name fails fast.
		String downloadPath = null;

		//check the name of storageObject based on downlaod rules
		validateStorageObject(storageObject);
		
		// first verify we have a targetDirectory, if not use the default local target directory
		if (targetDirectoryPath == null || targetDirectoryPath.length() == 0) {
			// An empty string counts as missing. If the default is also unset, new File(null)
			// throws NullPointerException.
			targetDirectoryPath = defaultLocalTargetDirectory;
		}
		log.debug("Download " + storageObject + " to " + targetDirectoryPath);

		// but first, connect to S3
		S3Service s3service = super.getS3Service();
		S3Bucket s3Bucket = super.getS3Bucket(storageBucket);

		try {

			// The object is fetched before the directory is created, so a missing key leaves no
			// new directory behind.
			S3Object downloadObject = s3service.getObject(s3Bucket, storageObject);

			// make sure the targetDirectoryPath actually exists, if not, create it
			log.debug("Make sure target directory path exists: " + targetDirectoryPath);
			// mkdir creates only the last path segment, so a missing parent directory makes this
			// fail.
			if (!new File(targetDirectoryPath).exists()) {
				// create the targetDirectoryPath
				boolean success = new File(targetDirectoryPath).mkdir();
				if (!success) {
					throw new StorageServiceException("Can't create Target Directory: "
							+ targetDirectoryPath);
				}
			}

			// if targetDirectoryPath has no trailing /, append one
			if (!targetDirectoryPath.endsWith("/")) {
				// A separator is appended so the object name becomes a file inside the directory;
				// for example, "out" plus "a.txt" gives "out/a.txt".
				targetDirectoryPath = targetDirectoryPath + "/";
			}

			// generate full download path for the file on local storage. This path
			// includes the file name since this is where it's actually saved
			downloadPath = targetDirectoryPath + storageObject;
			// Object names may contain "/" or "..", so the joined path can point somewhere outside
			// the directory.
			log.debug("Target file path: " + downloadPath);

			// the file must end up inside the target directory
			if (!isWithinDirectory(new File(downloadPath), new File(targetDirectoryPath))) {
				// Both paths are canonicalised. A name like "../x.txt" is rejected here, and the
				// open S3 stream is released before the throw.
				downloadObject.closeDataInputStream();
				throw new StorageServiceException("Storage object " + storageObject
						+ " resolves outside of target directory: " + targetDirectoryPath);
			}

			// create the output stream
			try (OutputStream fileStreamOut = new FileOutputStream(downloadPath)) {

				// create  the input stream from data of source S3 object
				InputStream s3StreamIn = downloadObject.getDataInputStream();

				// Data is copied in 1 KB chunks, so large objects are never held in memory in full.
				byte[] buf = new byte[1024];
				int len;
				while ((len = s3StreamIn.read(buf)) > 0){
					fileStreamOut.write(buf, 0, len);
				}

			} finally {
				//don't forget to close the input stream, even when the file or the copy fails
				downloadObject.closeDataInputStream();
			}

		} catch (IOException e) {
			throw new StorageServiceException(e.getMessage());
		} catch (S3ServiceException s3e) {
			throw new StorageServiceException(s3e.getMessage());
		}

		// return the fully qualified file path
		return downloadPath;

	}

	private static boolean isWithinDirectory(File file, File directory) throws IOException {
		// The comparison uses canonical paths, which resolve ".." segments and symbolic links.
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			// The trailing separator stops "/data/out2/x" from passing as inside "/data/out".
			base = base + File.separator;
		}
		// The directory itself is not counted as inside, because its canonical path has no
		// trailing separator.
		return file.getCanonicalPath().startsWith(base);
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

		// first verify we have a targetDirectory, if not use the default local target directory
		if (targetDirectoryPath == null || targetDirectoryPath.length() == 0) {
			// The default is resolved once here and reused for every object in the batch.
			targetDirectoryPath = defaultLocalTargetDirectory;
		}

		// iterate through objects to download and download 
		// them individually
		String[] downloadPaths = new String[storageObjects.length];
		for (int i = 0; i < storageObjects.length; i++) {
			// A failure stops the loop. Files already downloaded stay on disk, and their paths are
			// not returned.
			downloadPaths[i] = download(storageObjects[i], targetDirectoryPath);
		}

		// return the download paths we finished downloading
		return downloadPaths;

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
		
		// getS3Bucket must establish s3Service, because it is used directly on the next lines.
		S3Bucket s3Bucket = getS3Bucket(storageBucket);

		try {

			S3Object[] s3Objects = s3Service.listObjects(s3Bucket);
			log.debug("Found " + s3Objects.length + " S3 objects.");

			// build out array for return
			String[] storageObjects = new String[s3Objects.length];
			int i = 0;
			for (S3Object s3Object: s3Objects) {
				storageObjects[i] = s3Object.getKey();
				i++;
			}

			return storageObjects;

		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}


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
		
		S3Bucket s3Bucket = getS3Bucket(storageBucket);

		try {

			// A null delimiter returns every key that starts with the prefix, including keys with
			// "/" in them.
			S3Object[] s3Objects = s3Service.listObjects(s3Bucket, prefix, null);
			log.debug("Found " + s3Objects.length + " S3 objects matching prefix: " + prefix);

			// build out array for return
			String[] storageObjects = new String[s3Objects.length];
			int i = 0;
			for (S3Object s3Object: s3Objects) {
				storageObjects[i] = s3Object.getKey();
				i++;
			}

			return storageObjects;

		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

	}
	
	/**
	 * Setter to set the default local source directory where files are read.
	 * 
	 * @param defaultLocalSourceDirectory
	 */
	public void setDefaultLocalSourceDirectory(
			String defaultLocalSourceDirectory) {
		// Used as a fallback prefix when an upload source path cannot be read.
		this.defaultLocalSourceDirectory = defaultLocalSourceDirectory;
	}		
	
	/**
	 * Setter to set the default local target directory where objects are downloaded.
	 * 
	 * @param defaultLocalTargetDirectory
	 */
	public void setDefaultLocalTargetDirectory(
			String defaultLocalTargetDirectory) {
		// Used whenever a download target directory is null or empty.
		this.defaultLocalTargetDirectory = defaultLocalTargetDirectory;
	}
	
	/**
	 * Setter for the storage bucket associated with this instance.
	 * 
	 * @param storageBucket
	 */
	public void setStorageBucket(String storageBucket) {
		// All no-argument operations in this class act on this bucket.
		this.storageBucket = storageBucket;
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
		
		S3Service s3service = super.getS3Service();
		S3Bucket s3Bucket = super.getS3Bucket(storageBucket);

		try {
			
			// The bucket is scanned in full rather than looked up by key, so the cost grows with
			// the size of the bucket.
			S3Object[] s3objects = s3service.listObjects(s3Bucket);
			
			boolean bFound = false;
			
			for (int i = 0; i < s3objects.length && !bFound; i++) {
				
				// S3 keys are case-sensitive, and so is the match.
				if (s3objects[i].getKey().equals(storageObject)) {
					bFound = true;
				}
				
			}
			
			return bFound;
			
		}catch (S3ServiceException e) {
		
			// An S3 error is no answer, so it is thrown rather than reported as "not found".
			throw new StorageServiceException(e.getMessage());
			
		}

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

		//check the name of storageObject based on download rules
		validateStorageObject(storageObject);

		try {

			log.debug("Retrieve the S3 bucket.");
			S3Bucket s3Bucket = super.getS3Bucket(storageBucket);

			log.debug("Grab the source file: " + sourceFilePath);
			File sourceFile = new File(sourceFilePath);

			log.debug("Make sure we can read the source file.");
			// A file that is missing or unreadable is retried under defaultLocalSourceDirectory.
			if (!sourceFile.exists() || !sourceFile.canRead()) {
				// try workflow storage
				String altSourceFilePath = defaultLocalSourceDirectory + sourceFilePath;
				log.debug("Unable to find source file, attempting the default path: " 
						+ altSourceFilePath);
				sourceFile = new File(altSourceFilePath);
				if (!sourceFile.exists() || !sourceFile.canRead()) {
					throw new StorageServiceException(
							"Unable to read from file. "
							+ "Make sure the sourceFilePath is correct and "
							+ "the service has rights to read from the file. "
							+ "Passed: " + sourceFilePath + " - Alternate path "
							+ "attempted: " + altSourceFilePath);
				} else {
					// switch to alternate path to use for uploading
					sourceFilePath = altSourceFilePath;
				}
			}

			log.debug("Create the S3 object.");
			S3Object s3Object = new S3Object(s3Bucket, storageObject);
			// The length is taken from whichever file actually passed the checks, primary or
			// alternate.
			s3Object.setContentLength(sourceFile.length());
			// The MIME type is guessed from the file extension of the resolved path.
			s3Object.setContentType(Mimetypes.getInstance().getMimetype(sourceFilePath));

			log.debug("Upload the file.");
			s3Object.setDataInputFile(sourceFile);
			S3Service s3service = super.getS3Service();
			s3service.putObject(s3Bucket, s3Object);

			// Returns the local path that was read, not the storage object name.
			return sourceFilePath;

		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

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

		try {

			// retrieve from S3 and upload each storage object and its
			// associated source file path
			S3Bucket s3Bucket = super.getS3Bucket(storageBucket);
			S3Service s3service = super.getS3Service();
			// The two arrays are paired by index. A shorter sourceFilePaths array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < storageObjects.length; i++) {
				
				String storageObject = storageObjects[i];
				String sourceFilePath = sourceFilePaths[i];
				
				//check the name of storageObject based on download rules
				validateStorageObject(storageObject);
				
				// validate the source file we are uploading
				File sourceFile = new File(sourceFilePath);
				if (!sourceFile.exists() || !sourceFile.canRead()) {
					// try workflow storage
					String altSourceFilePath = defaultLocalSourceDirectory + sourceFilePath;
					sourceFile = new File(altSourceFilePath);
					if (!sourceFile.exists() || !sourceFile.canRead()) {
						throw new StorageServiceException(
								"Unable to read from file. "
								+ "Make sure the sourceFilePath is correct and "
								+ "the service has rights to read from the file. "
								+ "Passed: " + sourceFilePath + " - Alternate path "
								+ "attempted: " + altSourceFilePath);
					} else {
						// switch to alternate path to use for uploading
						sourceFilePaths[i] = altSourceFilePath;
					}
				}
				// save the object to the bucket
				S3Object s3Object = new S3Object(s3Bucket, storageObject);
				s3Object.setContentLength(sourceFile.length());
				// The MIME type is taken from the original local variable, not from the alternate
				// path written to the array.
				s3Object.setContentType(Mimetypes.getInstance().getMimetype(sourceFilePath));
				s3Object.setDataInputFile(sourceFile);
				s3service.putObject(s3Bucket, s3Object);
				
			}

			// Returns the same array object that was passed in, with any alternate paths
			// substituted.
			return sourceFilePaths;

		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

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

		String storageObject;
		
		// retrieve the appropriate object to download
		log.debug("Determine the latest asset task version.");
		// Picking the newest version is left to StorageUtil.parseLatestVersion, working over the
		// "<id>-" listing.
		storageObject = StorageUtil.parseLatestVersion(
				listStorageObjectsByPrefix(assetTaskId + "-"));

		log.debug("Downloading latest asset task version: " 
				+ storageObject +  " to: " + targetDirectoryPath);
		// An empty or null target directory falls back to the default inside download.
		return download(storageObject, targetDirectoryPath);
		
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
	 * @param fileExt
	 * 		Extension of the source file.
	 * @param targetDirectoryPath
	 * 		Target directory path where file should be saved.  The assetId
	 * 		and fileExt will be used for the actual filename.
	 * @return
	 * 		Path to download file.
	 * @throws StorageServiceException
	 */
	public String downloadAsset(String assetId, String fileExt, String targetDirectoryPath) 
	throws StorageServiceException {
		// The object name is "<assetId>.<fileExt>"; for example, "42" and "pdf" give "42.pdf".
		return download(assetId + '.' + fileExt, targetDirectoryPath);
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
	 * @param fileExt
	 * 		Extension of the source file.
	 * @param targetDirectoryPath
	 * 		Target directory path where file should be saved.  The supportAssetId
	 * 		and fileExt will be used for the actual filename.
	 * @return
	 * 		Path to download file.
	 * @throws StorageServiceException
	 */
	public String downloadSupportAsset(String supportAssetId, String fileExt, String targetDirectoryPath) 
	throws StorageServiceException {
		// The support-asset naming matches downloadAsset, so both kinds share one key space in the
		// bucket.
		return download(supportAssetId + '.' + fileExt, targetDirectoryPath);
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
	public String uploadAsset(String assetId, String fileExt, String sourceFilePath) 
	throws StorageServiceException {
		// The key is built as "<assetId>.<fileExt>"; an empty fileExt fails validation inside
		// upload.
		return upload(assetId + '.' + fileExt, sourceFilePath);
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
	public String uploadAssetTaskVersion(String assetTaskId, String fileExt, String sourceFilePath) 
	throws StorageServiceException {
		
		// default storage path is a timestamped version
		String storageObject = assetTaskId + '-' + (new Date()).getTime() + '.' + fileExt;
		
		// Returns the local source path from upload, not the versioned storage name built above.
		return upload(storageObject, sourceFilePath);
		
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
	public String uploadSupportAsset(String supportAssetId, String fileExt, String sourceFilePath) 
	throws StorageServiceException {
		// Builds the same "<id>.<ext>" key as uploadAsset.
		return upload(supportAssetId + '.' + fileExt, sourceFilePath);
	}

}
