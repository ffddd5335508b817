package com.evmeto.storage.service.fs;

import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared base for the file system services. The keys are ignored because plain files have no
 * accounts.
 */
public class StorageGenericServiceFs implements StorageGenericService {
	
	protected final Log log = LogFactory.getLog(getClass());
	
	private String rootPath;
	
	//The constructor
	public StorageGenericServiceFs(){
		
	}
	
	public void setPrivateKey(String privateKey){
	
	}
	
	public void setPublicKey(String publicKey){
		
	}
	
	public void setRootPath(String rootPath){
		this.rootPath = rootPath;
	}
	
	/**
	 * Only rootPath is checked here, not buckets or local directories.
	 */
	public void afterPropertiesSet() throws StorageServiceException{
		if(rootPath==null){
			throw new StorageServiceException("Dependency exception: rootPath not set.");
		}
	}
	
	  /**
	   * Lists all storage objects within a bucket.
	   *
	   * @param storageBucket
	   *            root directory of the bucket
	   * @return Array of storage object names
	   * @throws StorageServiceException
	   */
	   protected String[] listStorageObjects(String storageBucket) throws StorageServiceException {
		   return listStorageObjectsByPrefix(storageBucket, null);
	   }
	
	
	  /**
	   * Lists all storage objects within a storage bucket that match the
	   * specified filter.
	   *
	   * @param storageBucket
	   *            root directory of the bucket
	   * @param prefix
	   *            - filter for storage object names
	   * @return Array of storage object names
	   * @throws StorageServiceException
	   */
	  protected String[] listStorageObjectsByPrefix(String storageBucket, String prefix) throws StorageServiceException {
	    
	    try{
	      ArrayList<String> storageObjects = new ArrayList<String>() ;
	      File bucketDir = new File(storageBucket);
	      FileFilter fileFilter = new FileFilter() {          
	            public boolean accept(File file) {
	                return file.isFile();
	            }
	      };
	      
	      // The filter keeps regular files only, so subdirectories are never listed as objects.
	      File[] files = bucketDir.listFiles(fileFilter);      
	      
	      for (int i=0; i<files.length; i++){
	        // A null or empty prefix lists everything. Prefix matching is case-sensitive, unlike
	        // the name matching in copyStorageObject.
	        if (prefix==null || prefix.equals("")){
	          storageObjects.add(files[i].getName());
	        }else if (files[i].getName().startsWith(prefix)){
	          storageObjects.add(files[i].getName());
	        }        
	      }
	      
	      // An empty bucket gives a zero-length array, never null. For a missing directory,
	      // listFiles returns null, and the resulting exception is caught and rewrapped.
	      if (storageObjects.size()==0)
	        return new String[0];        
	      
	      String[] returnObjects = new String[storageObjects.size()];
	      for (int j=0; j<storageObjects.size(); j++)
	        returnObjects[j] = storageObjects.get(j);
	      
	    return returnObjects;  
	      
	    }catch(Exception ioe){
	       log.debug("Error:\n" + ioe.getMessage());
	       throw new StorageServiceException(ioe.getMessage());  
	    }
	  }
	  
	  
	  //checks that the storageObject name is valid
	  //storageObject name format: filename + "." + extension
	  public void validateStorageObject(String storageObject) throws StorageServiceException{
		 // "a.txt" passes, and "a.b.c" splits at the last dot into "a.b" and "c". "txt", ".txt"
		 // and "a." are all rejected.
		 if (storageObject.lastIndexOf('.')==-1)
		   throw new StorageServiceException ("The name of storageObject is not valid.");
		 String storageObject_PureName = storageObject.substring(0, storageObject.lastIndexOf('.'));
		 String storageObject_Ext = storageObject.substring(storageObject.lastIndexOf('.')+1, storageObject.length());
		 if ((storageObject_PureName.length()<1) ||(storageObject_Ext.length()<1)){
		   throw new StorageServiceException ("The name of storageObject is not valid.");
		 }		 
	  	}	
	  
	  
 }
