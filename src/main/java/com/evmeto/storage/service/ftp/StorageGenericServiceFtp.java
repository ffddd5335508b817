package com.evmeto.storage.service.ftp;

import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

/**
 * Implementation of the {@link com.evmeto.storage.service.StorageGenericService} interface.
 *
 */

public class StorageGenericServiceFtp implements StorageGenericService {

  /**
   * The Log to which logging calls will be made.
   */
  protected final Log log = LogFactory.getLog(getClass());

  /** The user name. */
  private String publicKey;

  /** The user password. */
  private String privateKey;

  /** The root path.    e.g. somedir1/somedir2   */
  private String rootPath = "";

  /** The server address. */
  private String serverAddress;

  /**   The server Port  */
  private int serverPort = FTP.DEFAULT_PORT;
  
  protected  FTPClient ftp =null;

 
  public StorageGenericServiceFtp() {
    super();

  }

  /**
   * Set the user password.
   * 
   * @param privateKey the user password.
   */
  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  /**
   * Set the user name.
   * 
   * @param publicKey the user name.
   */
  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }
  


  public void setBucket(String bucket) {

    //e.g. FTP://192.168.95.34:21/e:/DownloadClient/out
    // remove  ftp://
    if (bucket.toLowerCase().startsWith("ftp://")) {

      bucket = bucket.substring(6);
    }

    int firstSlash = bucket.indexOf("/");
    if (firstSlash >= 0) {
      String tmpServerString = bucket.substring(0,  firstSlash);

      rootPath = bucket.substring(firstSlash + 1);

      //delete last / if exist
      if (rootPath.endsWith("/")) {
        rootPath = rootPath.substring(0, rootPath.length() -1);
      }

      //find port
      int firstPortSplit = tmpServerString.indexOf(":");

      if (firstPortSplit >= 0) {
        serverAddress = tmpServerString.substring(0, firstPortSplit);
        serverPort = Integer.parseInt(tmpServerString.substring(firstPortSplit + 1));
      } else {
        serverAddress = tmpServerString;

        serverPort = FTP.DEFAULT_PORT;
      }
    } else {


      serverAddress = bucket;
      serverPort = FTP.DEFAULT_PORT;
      rootPath = "";
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void afterPropertiesSet() throws StorageServiceException {

    // Only checks that the keys are set. An empty string passes.
    if (publicKey == null) {
      throw new StorageServiceException("Dependency exception: Public key not set.");
    }
    if (privateKey == null) {
      throw new StorageServiceException("Dependency exception: Private key not set.");
    }

  }

  /**
   * {@inheritDoc}
   */
  public String[] listStorageObjects(String storageBucket) throws StorageServiceException {

    return listStorageObjectsByPrefix(storageBucket, null);
  }

  /**
   * {@inheritDoc}
   */
  public String[] listStorageObjectsByPrefix(String storageBucket, String prefix)
      throws StorageServiceException {


    try {

      setBucket(storageBucket);
      ArrayList<String> storageObjects = new ArrayList<String>();

      //connect to FTP
      connectFTP();

      //goto rootpath
      goRoot(true);

      //list
      log.debug("Start to list remote files");
      String[] files = listRemoteFiles();
      log.debug("Number of files in dir: " + files.length);
      for (int i = 0; i < files.length; i++) {

        // A null or empty prefix means no filtering.
        if (prefix == null || prefix.equals("") || files[i].startsWith(prefix)) {
          storageObjects.add(files[i]);
        }
      }

      //close FTP
      closeFTP();

      if (storageObjects.size() == 0) {
        return new String[] {
        };
      } else {
        String[] returnObjects = new String[storageObjects.size()];

        for (int i=0; i < storageObjects.size(); i++) {
          returnObjects[i] = storageObjects.get(i);
        }
        return returnObjects;
      }

    } catch (FTPConnectionClosedException e) {
      closeFTP();
      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {
      closeFTP();
      log.debug("Error:\n" + ioe.getMessage());
      throw new StorageServiceException(ioe.getMessage());
    }

  }

  protected void connectFTP() throws StorageServiceException {

    // Opens a connection only when none is held, so connections carry over between calls until
    // closeFTP sets ftp back to null. A client that fails to connect or log in is not kept.
    if (ftp == null) {
      try {

        ftp  = new FTPClient();

        ftp.connect(serverAddress, serverPort);
        if (!ftp.login(publicKey, privateKey)) {
          ftp.disconnect();
          throw new IOException("Login failed.");
        }
        // Objects are files of any kind, so they go over unchanged rather than as text.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
      } catch (Exception e) {
        ftp = null;
        throw new StorageServiceException(e.getMessage());
      }
    }
  }
  
  protected void closeFTP() throws StorageServiceException {
    if (ftp != null) {

      try {
        ftp.logout();
        ftp.disconnect();
      } catch (FTPConnectionClosedException e) {

        throw new StorageServiceException(e.getMessage());
      } catch (IOException ioe) {
        throw new StorageServiceException(ioe.getMessage());
      } finally {
        // The client is dropped even if logout or disconnect throws, so the next call connects anew.
        ftp =null;
      }
    }
  }
  
  
  
  
  /**
   * Lists the names in the current remote directory. listNames returns null when the listing
   * fails, for example on a refused data connection, and that is refused here.
   */
  private String[] listRemoteFiles() throws IOException {
    String[] files = ftp.listNames();
    if (files == null) {
      throw new IOException("List remote files failed.");
    }
    return files;
  }

  /**
   * 
   * @param autoCreate
   * If rootpath doesn't exist,  if autoCreate is true, then will create.
   * @throws StorageServiceException
   */
  protected void goRoot(boolean autoCreate) throws StorageServiceException {

    if (ftp == null) {
      connectFTP();
    }

    try {

      // An empty root means the login directory, with no directory change at all.
      if (!rootPath.equalsIgnoreCase("")) {
        //goto root path
        if (!ftp.changeWorkingDirectory("/" + rootPath)) {
          //Dir not exist or No Rights
          if (autoCreate) {

            // makeDirectory creates one level only, so a nested root such as "a/b" is created only
            // when "a" already exists.
            if (!ftp.makeDirectory("/" + rootPath)) {
              closeFTP();
              throw new StorageServiceException("make path: [ /" + rootPath + " ] failed.");
            } else {
              //goto root path
              if (!ftp.changeWorkingDirectory("/" + rootPath)) {
                closeFTP();
                throw new StorageServiceException("CMD to: [ /" + rootPath + " ] failed.");
              }
            }

          } else {
            //Dir not exist, if autoCreate is false, then throw exception
            closeFTP();
            throw new StorageServiceException("CMD to: [ /" + rootPath + " ] failed.");
          }

        }
      }
    } catch (FTPConnectionClosedException e) {
      closeFTP();
      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {
      closeFTP();
      throw new StorageServiceException(ioe.getMessage());
    }

  }

  public void validateStorageObject(String storageObject) throws StorageServiceException {
    //validate the storage object
    if (storageObject.lastIndexOf('.') == -1) {

      throw new StorageServiceException("The name of storageObject is not valid.");
    }


    String storageObject_PureName =
        storageObject.substring(0, storageObject.lastIndexOf('.'));
    String storageObject_Ext =
        storageObject.substring(storageObject.lastIndexOf('.') + 1, storageObject.length());

    if (storageObject_PureName.length() < 1 || storageObject_Ext.length() < 1) {

      throw new StorageServiceException("The name of storageObject is not valid.");
    }


  }

  public void copyStorageObject(String storageBucket, String sourceStorageObject, String targetStorageObject) throws StorageServiceException {

    try {

      setBucket(storageBucket);
   
      connectFTP();

      //goto rootpath
      goRoot(true);

      //List all files, to check whether source and target files exist or not
      log.debug("Start to list remote files");
      String[] files = listRemoteFiles();
      log.debug("Number of files in dir: " + files.length);

      boolean isSourceFileExists = false;
      boolean isTargetFileExists = false;

      for (int i = 0; i < files.length; i++) {
        // Existence is checked case-insensitively against the root listing.
        if (files[i].compareToIgnoreCase(sourceStorageObject) == 0) {
          isSourceFileExists = true;
        }
        if (files[i].compareToIgnoreCase(targetStorageObject) == 0) {
          isTargetFileExists = true;
        }

      }

      if (!isSourceFileExists) {
        closeFTP();
        throw new StorageServiceException("Source Object:" + "[" + sourceStorageObject + "] doesn't not exist.");
      }


      if (isTargetFileExists) {
        closeFTP();
        throw new StorageServiceException("Target Object:" + "[" + targetStorageObject + "] exists already.");
      } else {

        //download/upload

        File tmpFile = File.createTempFile("CTTCore_tmp", ".suffix");
        tmpFile.deleteOnExit();
        String tmpFilePath = tmpFile.getPath();

        //download
        boolean copySuccess;
        try (OutputStream fileStreamOut = new FileOutputStream(tmpFilePath)) {
          copySuccess = ftp.retrieveFile(sourceStorageObject, fileStreamOut );
        }

        //upload
        if (copySuccess) {
          try (FileInputStream finputStream = new FileInputStream(tmpFilePath)) {
            // Upload to FTP
            copySuccess = ftp.storeFile(targetStorageObject, finputStream);
          }
        }
        tmpFile.delete();

        if (!copySuccess) {
          closeFTP();
          throw new StorageServiceException("Copy file failed.");
        }
      }

      //close FTP
      closeFTP();


    } catch (FTPConnectionClosedException e) {
      closeFTP();

      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {
      closeFTP();

      log.debug("Error:\n" + ioe.getMessage());
      throw new StorageServiceException(ioe.getMessage());
    }
  }

  
  /**
   * Delete the specified storage bucket by given path.
   * 
   * @param storageBucket the storage bucket.
   *  @param forceDelete boolean force indicator
   */
  protected void deleteStorageBucket(String storageBucket, boolean forceDelete) throws StorageServiceException {


    this.setBucket(storageBucket);

    if (ftp == null) {

      connectFTP();
    }

    try {
      String  lastFolderinPath ;
      String parentPath ;
      
      if (rootPath.equalsIgnoreCase("")) {
        
        //Refuse to delete the server root
        // An empty root would mean removing the server root or login directory, so it is refused.
        throw new StorageServiceException("Delete: [ /" + rootPath + " ] failed.");
        

      } else {

        // Get the folder name
        String[] paths = rootPath.split("/");
        // Example: rootPath "a/b/c" gives lastFolderinPath "c" and parentPath "a/b/". With "c",
        // parentPath is "", so the change goes to "/".
        lastFolderinPath = paths[paths.length-1];
        
        // Find the parent path
        parentPath = rootPath.substring(0, rootPath.length() - lastFolderinPath.length());
      }

      if (forceDelete) {

          // Delete all files in the folder
          if (!ftp.changeWorkingDirectory("/" + rootPath)) {

            throw new StorageServiceException("CMD to :" + "[/" + rootPath + "] failed.");
          }

          // Each listed name is deleted as a file. A subdirectory inside the root makes deleteFile
          // fail and aborts the delete.
          String[] files = listRemoteFiles();
          for (int i = 0; i < files.length; i++) {
            if (!ftp.deleteFile(files[i])) {

              throw new StorageServiceException("Delete file:" + "[/" + files[i] + "] failed.");
            }

          }
      }

      if (!ftp.changeWorkingDirectory("/" + parentPath)) {

        //Parent path not reachable
        throw new StorageServiceException("CMD to: [ /" + parentPath + " ] failed.");
      }

      if (!ftp.removeDirectory(lastFolderinPath)) {

        throw new StorageServiceException("Delete folder : [ " + lastFolderinPath + " ] failed.");
      }
    } catch (FTPConnectionClosedException e) {

        throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {

        throw new StorageServiceException(ioe.getMessage());
    } finally {
        closeFTP();
    }

  }
}
