package com.evmeto.storage.service.fs;

import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Paths are built as storageBucket + "/" + name, so setStorageBucket must be called before any
 * object operation.
 */
public class StorageClientServiceFs extends StorageGenericServiceFs implements StorageClientService {

	private String storageBucket;
	private String defaultLocalSourceDirectory;
	private String defaultLocalTargetDirectory;

  public String[] downloadAllAssetTaskVersions(String assetTaskId, String targetDirectoryPath) throws StorageServiceException {
    String[] storageObjects;
    
    log.debug("Retrieve the storage object names.");    
    // The trailing dash keeps "t1" from also matching the versions of "t10".
    storageObjects = listStorageObjectsByPrefix(assetTaskId + "-");
    
    log.debug("Batch downloading asset task versions with prefix: " + assetTaskId + "- to: " + targetDirectoryPath);        
    return downloadBatch(storageObjects, targetDirectoryPath);
  }
  
  public String uploadAsset(String assetId, String fileExt, String sourceFilePath) throws StorageServiceException {
    // An existing object with the same name is overwritten.
    return upload(assetId + "." + fileExt, sourceFilePath);
  }
  
  public String uploadAssetTaskVersion(String assetTaskId, String fileExt, String sourceFilePath) throws StorageServiceException {
    // For example, "t1", "xml" gives "t1-<millis>.xml". Two uploads in the same millisecond
    // produce the same name, and the second overwrites the first.
    String storageObject = assetTaskId + "-" + new Date().getTime() + "." + fileExt;
    return upload(storageObject, sourceFilePath);
  }

  public String uploadSupportAsset(String supportAssetId, String fileExt, String sourceFilePath) throws StorageServiceException {
    return upload(supportAssetId + "." + fileExt, sourceFilePath);
  }

  public String downloadAsset(String assetId, String fileExt, String targetDirectoryPath) throws StorageServiceException {
    return download(assetId + "." + fileExt, targetDirectoryPath);
  }

  public String downloadSupportAsset(String supportAssetId, String fileExt, String targetDirectoryPath) throws StorageServiceException {
    return download(supportAssetId + "." + fileExt, targetDirectoryPath);
  }

  public String downloadLatestAssetTaskVersion(String assetTaskId, String targetDirectoryPath) throws StorageServiceException {
    String storageObject;
    
    log.debug("Determine the latest asset task version.");    
    // The candidates are all stored versions of this task.
    storageObject = StorageUtil.parseLatestVersion(listStorageObjectsByPrefix(assetTaskId + "-"));
    
    log.debug("Downloading latest asset task version: " + storageObject + " to: " + targetDirectoryPath);    
    return download(storageObject, targetDirectoryPath);
  }
  
  /**
   * Deletes remote data storage object specified in the argument.
   *
   * @param storageObject
   * @throws StorageServiceException
   */
  public void deleteStorageObject(String storageObject) throws StorageServiceException {

  	File fileObject;
  	// Containment is checked before existence, so names outside the bucket fail even if such a
  	// file exists.
  	checkWithinDirectory(storageBucket, storageBucket + "/"+storageObject);
    try{
    	fileObject = new File(storageBucket + "/"+storageObject);
    	if (!fileObject.exists()) {
        throw new StorageServiceException("Access StorageObject :["+storageBucket+"/"+storageObject+"] failed." );
      }
    	if (!fileObject.delete()){
        throw new StorageServiceException("Delete StorageObject :["+storageBucket+"/"+storageObject+"] failed." );  
      }    			
    }catch (Exception e){
      throw new StorageServiceException(e.getMessage());
    }
  }

  /**
   * Downloads a storage object to a local file. If target directory path is
   * not specified, the default target path set in the class is used.
   *
   * @param storageObject
   * @param targetDirectoryPath
   * @return String - path to local downloaded file
   * @throws StorageServiceException
   */
  public String download(String storageObject, String targetDirectoryPath) throws StorageServiceException {
    String downloadPath = null;
    // The name must have a non-empty base and a non-empty extension.
    validateStorageObject(storageObject);
		
		// A null or empty target falls back to the configured default.
		if (targetDirectoryPath==null || targetDirectoryPath.length()==0){
      targetDirectoryPath = defaultLocalTargetDirectory;
		}

    try{
      if (!(new File(targetDirectoryPath).exists())){
    	  // mkdir creates only one level, so the parent of the target directory must already
    	  // exist.
    	  boolean success = (new File(targetDirectoryPath)).mkdir();
		  if (!success){
            throw new StorageServiceException("Can't create Target Directory: "+ targetDirectoryPath);
	  	  }	
      }    		
    	
      String sourcePath = storageBucket + "/"+storageObject;
      checkWithinDirectory(storageBucket, sourcePath);
      // This avoids a doubled slash when the target already ends with one.
      if(targetDirectoryPath.endsWith("/"))
        downloadPath = targetDirectoryPath + storageObject;
      else
    	  downloadPath = targetDirectoryPath +"/"+ storageObject;
      // validateStorageObject allows "../", so this check keeps the download inside the target
      // directory.
      checkWithinDirectory(targetDirectoryPath, downloadPath);
      try (FileInputStream fis = new FileInputStream(sourcePath);
          FileOutputStream fos = new FileOutputStream(downloadPath)) {
        byte[] buf = new byte[1024];
        int i = 0;
        while ( (i = fis.read(buf)) != -1){
          fos.write(buf, 0, i);
        }
      }
    }catch(IOException ioe){
      throw new StorageServiceException(ioe.getMessage());
    }
    // Returns the local file path, not the storage path.
    return downloadPath;
  }

  /**
   * Downloads multiple storage objects to local files. If target directory
   * path is not specified, the default target path set in the class is used.
   *
   * @param storageObjects
   * @param targetDirectoryPath
   * @return Array of paths to local downloaded files
   * @throws StorageServiceException
   */
  public String[] downloadBatch(String[] storageObjects, String targetDirectoryPath) throws StorageServiceException {
    
    // An empty input yields an empty result. The first failure stops the batch, and earlier files
    // stay downloaded.
    String[] downloadPaths = new String[storageObjects.length];
    
    if (targetDirectoryPath==null || targetDirectoryPath.length()==0){
    	targetDirectoryPath = defaultLocalTargetDirectory;
    }
  
    for (int i=0; i<storageObjects.length; i++){
      downloadPaths[i] = download(storageObjects[i], targetDirectoryPath);
    } 

    return downloadPaths;
  }

  /**
   * Lists all storage objects within the storage bucket.
   *
   * @return Array of storage object names
   * @throws StorageServiceException
   */
  public String[] listStorageObjects() throws StorageServiceException {
    return super.listStorageObjects(storageBucket);
  }
	
  /**
   * Lists all storage objects within a storage bucket that match the
   * specified filter.
   *
   * @param prefix
   *            - filter for storage object names
   * @return Array of storage object names
   * @throws StorageServiceException
   */
  public String[] listStorageObjectsByPrefix(String prefix) throws StorageServiceException {
    return super.listStorageObjectsByPrefix(storageBucket, prefix);
  }

  /**
   * Set the default local source directory to use if not otherwise specified
   * in an operation.
   */
  public void setDefaultLocalSourceDirectory(String srcDir) {
    this.defaultLocalSourceDirectory = srcDir;
  }

  /**
   * Set the default local target directory to use if not otherwise specified
   * in an operation.
   */
  public void setDefaultLocalTargetDirectory(String targetDir) {
    this.defaultLocalTargetDirectory = targetDir;
  }

  /**
   * Set the storage bucket for use in later storage bucket service operations.
   */
  public void setStorageBucket(String storageBucket) {
    this.storageBucket = storageBucket;
  }
  
  public boolean storageObjectExists(String storageObject) throws StorageServiceException {
	  File fileObject;
	  boolean result = false;
	    try{
	    	String storageObjectPath = storageBucket + "/" + storageObject;
	    	// Checked before exists, so a name outside the bucket throws instead of returning
	    	// false.
	    	checkWithinDirectory(storageBucket, storageObjectPath);
	    	fileObject = new File(storageObjectPath);
	    	result = fileObject.exists();
	    }catch (Exception e){
	      throw new StorageServiceException(e.getMessage());
	    }
	  return result;  
  }

  /**
   * Uploads file to a storage object.
   *
   * @param storageObject
   * @param sourceFilePath
   * @return String - path of the uploaded source file
   * @throws StorageServiceException
   */
  public String upload(String storageObject, String sourceFilePath) throws StorageServiceException {

    // Validation runs before the streams are opened. FileOutputStream truncates an existing object
    // of the same name.
    validateStorageObject(storageObject);
    checkWithinDirectory(storageBucket, storageBucket + "/"+storageObject);
    
    try (FileInputStream fis = new FileInputStream(sourceFilePath);
        FileOutputStream fos = new FileOutputStream(storageBucket + "/"+storageObject)) {
      
      byte[] buf = new byte[1024];
      int i = 0;
      while ( (i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
    }catch(IOException ioe){
      throw new StorageServiceException(ioe.getMessage());
    }
    // Returns the source path, not the stored object's path.
    return sourceFilePath;
  }

  /**
   * Uploads multiple local files to storage objects.
   *
   * @param storageObjects
   * @param sourceFilepaths
   * @return Array of paths of the uploaded source files
   * @throws StorageServiceException
   */
  public String[] uploadBatch(String[] storageObjects, String[] sourceFilepaths) throws StorageServiceException {
    // The arrays are paired by index. sourceFilepaths must be at least as long as storageObjects,
    // and any extra entries are ignored. The first failure stops the batch, and earlier uploads
    // stay.
    for(int i=0; i<storageObjects.length; i++){
      String storageObject = storageObjects[i];
      String sourceFilePath = sourceFilepaths[i];
      this.upload(storageObject, sourceFilePath);
    }    
    return sourceFilepaths;
  }

  /**
   * Canonical paths resolve ".." and symbolic links. The separator is appended so that base "/d/b"
   * does not accept "/d/bx/f.txt".
   */
  private void checkWithinDirectory(String directory, String path) throws StorageServiceException {
    try{
      String base = new File(directory + "/").getCanonicalPath();
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      if (!new File(path).getCanonicalPath().startsWith(base))
        throw new StorageServiceException("The name of storageObject is not valid.");
    }catch(IOException ioe){
      throw new StorageServiceException(ioe.getMessage());
    }
  }
  
}
