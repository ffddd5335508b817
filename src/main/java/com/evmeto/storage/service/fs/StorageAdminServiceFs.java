package com.evmeto.storage.service.fs;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system implementation of the administrative storage service. Storage
 * buckets are directories and storage objects are files in them.
 */
public class StorageAdminServiceFs extends StorageGenericServiceFs implements StorageAdminService {

  /**
   * Copy storage object identified by "sourceStorageObject" to a new object
   * named "targetStorageObject".  Both storage objects must be in the same
   * storage bucket.
   *
   * @param storageBucket
   * @param sourceStorageObject
   * @param targetStorageObject
   * @throws StorageServiceException
   */
  public void copyStorageObject(String storageBucket, String sourceStorageObject, String targetStorageObject) throws StorageServiceException {

	 //Check source object 
   File bucketDir;  
  	// The bucket must be an existing directory; listFiles returns null otherwise, which is refused.
  	boolean isSourceFileExists = false;//source object exists
  	boolean isTargetFileExists = false;//target object exists
  	String sourceFilePath = null;
  	String targetFilePath = null;
  	bucketDir = new File(storageBucket);
    File[] files = bucketDir.listFiles();
    if (files == null){
      throw new StorageServiceException("Access StorageBucket :["+storageBucket+"] failed." );
    }
    for (int i=0; i<files.length; i++){
    	// Names are matched without regard to case. A target that differs from an existing file
    	// only in case is therefore treated as already existing.
    	if(files[i].getName().compareToIgnoreCase(sourceStorageObject)==0){
    		isSourceFileExists = true;
    		sourceFilePath = files[i].getPath();
    		// Swaps the trailing source name for the target name. For example, "b/a.txt" with
    		// source "a.txt" and target "c.txt" gives "b/c.txt". The lengths agree because the
    		// name matched the source.
    		targetFilePath = sourceFilePath.substring(0, sourceFilePath.length()-sourceStorageObject.length())+targetStorageObject;
    	}
    	if(files[i].getName().compareToIgnoreCase(targetStorageObject)==0){
    		isTargetFileExists = true;
    	}    		
    }
    
    if (!isSourceFileExists){
      throw new StorageServiceException("Source Object:["+sourceStorageObject+"] doesn't not exist.");
    }
    
    //is target file exists?
    if (isTargetFileExists){
      throw new StorageServiceException("Target Object:["+targetStorageObject+"] exists already." );
    }

    // Rejects targets such as "../x.txt" that would resolve outside the bucket. It runs only after
    // the target path has been derived from the found source.
    checkWithinDirectory(storageBucket, targetFilePath);
        
    	File f_source = new File(sourceFilePath);
    	File f_target = new File(targetFilePath);
    try (InputStream in = new FileInputStream(f_source);
        OutputStream out = new FileOutputStream(f_target)) {

        // A read with a non-empty buffer returns -1 at end of stream, never 0, so "> 0" ends the
        // loop correctly.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

    }catch(IOException e){
    	throw new StorageServiceException(e.getMessage());
    }
	  
  }

  /**
   * Creates new remote data storage bucket
   *
   * @param storageBucket
   * @throws StorageServiceException
   */
  public void createStorageBucket(String storageBucket) throws StorageServiceException {
	File bucketDir;
    try{
      bucketDir = new File(storageBucket);
      // An existing bucket is not an error. mkdir creates only the last directory level, so the
      // parent must already exist.
      if (!bucketDir.exists()) {
        if (!bucketDir.mkdir()) {
          throw new StorageServiceException("Create StorageBucket:[" + storageBucket +"] failed." );
        }        
      }
    }catch(Exception e){
      throw new StorageServiceException(e.getMessage());
    }
    
  }

  /**
   * Deletes remote data storage bucket if bucket is empty.
   *
   * @param storageBucket
   * @throws StorageServiceException
   */
  public void deleteStorageBucket(String storageBucket) throws StorageServiceException {
	 File bucketDir;
	 try{
      bucketDir = new File(storageBucket);
	  // File.delete fails on a non-empty directory, which is what makes this delete only empty
	  // buckets.
	  if (!bucketDir.delete()) {
	    throw new StorageServiceException("Delete StorageBucket:["+storageBucket+"] failed." );
	  }
	 }catch (Exception e){
	   throw new StorageServiceException(e.getMessage());
	 }
  }

  /**
   * Deletes remote data storage bucket including all storage objects in the
   * bucket.
   *
   * @param storageBucket
   * @throws StorageServiceException
   */
  public void forceDeleteStorageBucket(String storageBucket) throws StorageServiceException {
    File bucketDir;
	try{
      bucketDir = new File(storageBucket);
      // Only direct entries are deleted. A non-empty subdirectory fails, and deletion stops there;
      // files already removed stay removed.
      File[] files = bucketDir.listFiles();
      for (int i=0; i<files.length; i++){
        if(!files[i].delete()){
          throw new StorageServiceException("Delete StorageObject:["+files[i].getPath()+"] failed." );
        }        
      }
      if(!bucketDir.delete()){
        throw new StorageServiceException("Delete StorageBucket:["+storageBucket+"] failed." );
      }
    }catch (Exception e){
      throw new StorageServiceException(e.getMessage());
    }
  }

  /**
   * Add grant to storage object for specified user.
   *
   * @param storageBucket
   * @param email
   * @param permission
   * @throws StorageServiceException
   */
  public void addGrant(String storageBucket, String email, StoragePermission permission) throws StorageServiceException {
	File bucketDir;
	try{
	  //Note: because file system environment has no account concept, so email and permission will not be used.
		
	  bucketDir = new File(storageBucket);
	  if (!bucketDir.exists()) {
	    throw new StorageServiceException("Access StorageBucket :["+storageBucket+"] failed." );
	  }	
	}catch (Exception e){
	  throw new StorageServiceException(e.getMessage());
	}
	
  }

  /**
   * Deletes remote data storage object specified in an argument.
   *
   * @param storageBucket
   * @param storageObject
   * @throws StorageServiceException
   */
  public void deleteStorageObject(String storageBucket, String storageObject) throws StorageServiceException {
	File fileObject;
	// Containment is checked before any file is touched, so names like "../x.txt" are rejected.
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
   * Lists all storage buckets. Not supported, as no root path is known.
   *
   * @return Array of storage bucket names
   * @throws StorageServiceException
   */
  public String[] listStorageBuckets() throws StorageServiceException {
    // Always fails, because this service has no root path to list buckets from.
    throw new StorageServiceException ("Can't list Buckets.  No rootPath Info." );

  }

  /**
   * Lists all storage objects within a storage bucket.
   *
   * @param storageBucket
   * @return Array of storage object names
   * @throws StorageServiceException
   */
  public String[] listStorageObjects(String storageBucket) throws StorageServiceException {
    return super.listStorageObjects(storageBucket);
  }

  /**
   * Lists all storage objects within a storage bucket that match the
   * specified filter.
   *
   * @param storageBucket
   *            storage bucket
   * @param prefix
   *            - filter for storage object names
   * @return Array of storage object names
   * @throws StorageServiceException
   */
  public String[] listStorageObjectsByPrefix(String storageBucket, String prefix) throws StorageServiceException{
    return super.listStorageObjectsByPrefix(storageBucket, prefix);
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended so
   * that base "/d/b" does not accept "/d/bx/f.txt".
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
