package com.evmeto.storage.service.ftp;

import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPConnectionClosedException;

/**
 * Implementation of the {@link com.evmeto.storage.service.StorageClientService} interface.
 *
 */

public class StorageClientServiceFtp extends StorageGenericServiceFtp implements
        StorageClientService {

  /** The storage bucket. */
  private String storageBucket;

  /** The default local directory for sources. */
  private String defaultLocalSourceDirectory;

  /** The default local directory for targets. */
  private String defaultLocalTargetDirectory;

  public StorageClientServiceFtp() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  public String[] downloadAllAssetTaskVersions(String assetTaskId, String targetDirectoryPath)
      throws StorageServiceException {
    log.debug("Retrieve the storage object names.");
    // The trailing "-" keeps "12" from matching versions of "123", since version names are
    // "<id>-<millis>.<ext>".
    String[] storageObjects = this.listStorageObjectsByPrefix(assetTaskId + "-");

    // Download all versions carrying the asset task prefix.
    log.debug("Batch downloading asset task versions with prefix: " + assetTaskId + "- to: "
        + targetDirectoryPath);
    return this.downloadBatch(storageObjects, targetDirectoryPath);
  }

  /**
   * {@inheritDoc}
   */
  public String uploadAsset(String assetId, String fileExt, String sourceFilePath)
      throws StorageServiceException {

    // Construct the new object name based on the Asset ID and file ext.
    return upload(assetId + "." + fileExt, sourceFilePath);
  }

  /**
   * {@inheritDoc}
   */
  public String uploadAssetTaskVersion(String assetTaskId, String fileExt, String sourceFilePath)
      throws StorageServiceException {

    // Construct object name with the Asset Task ID, the current millis since the epoch and the
    // extension.
    String storageObject = assetTaskId + "-" + new Date().getTime() + "." + fileExt;
    // Two uploads in the same millisecond for one task get the same name, and the second
    // overwrites the first.
    return upload(storageObject, sourceFilePath);
  }

  
  /**
   * {@inheritDoc}
   */
  public String uploadSupportAsset(String supportAssetId, String fileExt, String sourceFilePath) 
      throws StorageServiceException {
    
    // Construct the new object name based on the suppot Asset ID and file ext.
    return upload(supportAssetId + "." + fileExt, sourceFilePath);
  }

  
  /**
   * {@inheritDoc}
   */
  public String downloadAsset(String assetId, String fileExt, String targetDirectoryPath)
      throws StorageServiceException {

    // Construct the object name based on the Asset ID and file ext.
    return download(assetId + "." + fileExt, targetDirectoryPath);
  }

  public String downloadSupportAsset(String supportAssetId, String fileExt, String targetDirectoryPath)
      throws StorageServiceException {

    // Construct the object name based on the Support Asset ID and file ext.
    return download(supportAssetId + "." + fileExt, targetDirectoryPath);
  }
  
  /**
   * {@inheritDoc}
   */
  public String downloadLatestAssetTaskVersion(String assetTaskId, String targetDirectoryPath)
      throws StorageServiceException {

    // Determine the latest asset version.
    log.debug("Determine the latest asset task version.");
    String[] assetTaskVersions = this.listStorageObjectsByPrefix(assetTaskId + "-");
    // Picks the latest of the listed names. The listing connects and closes on its own, so the
    // download opens a fresh connection.
    String storageObject = StorageUtil.parseLatestVersion(assetTaskVersions);

    // Download the latest version.
    log.debug("Downloading latest asset task version: " + storageObject + " to: "
        + targetDirectoryPath);
    return download(storageObject, targetDirectoryPath);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteStorageObject(String storageObject) throws StorageServiceException {

    try {

      // The storageBucket field must already be set through setStorageBucket; setBucket reads from
      // it and fails on null.
      super.setBucket(storageBucket);
      super.connectFTP();
      super.goRoot(false);
      if (!ftp.deleteFile(storageObject)) {

        super.closeFTP();
        throw new StorageServiceException("deleteStorageObject Failed.");
      }

      super.closeFTP();

    } catch (FTPConnectionClosedException e) {
      super.closeFTP();
      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {
      super.closeFTP();
      throw new StorageServiceException(ioe.getMessage());
    }
  }

  /**
   * {@inheritDoc}
   */
  public String download(String storageObject, String targetDirectoryPath)
      throws StorageServiceException {

    String downloadPath = null;
    // validate the storage object.
    validateStorageObject(storageObject);

    // Use the given target directory if specified, otherwise use the default.
    if (targetDirectoryPath == null || targetDirectoryPath.length() == 0) {
      // Falls back to the default directory when the argument is null or empty. If the default is
      // also unset, the later File calls fail.
      targetDirectoryPath = this.defaultLocalTargetDirectory;
    }

    try {
      // Connect to FTP
      super.setBucket(storageBucket);
      super.connectFTP();
      super.goRoot(false);

      // Create the target directory if needed.
      if (!new File(targetDirectoryPath).exists()) {

        // mkdir creates only the last path element, so a target whose parent does not exist fails
        // here.
        boolean success = new File(targetDirectoryPath).mkdir();

        if (!success) {

          // Directory creation failed
          throw new StorageServiceException("Can't create Target Directory");

        }

      }

      // Download file
      if (targetDirectoryPath.endsWith("/")) {
        downloadPath = targetDirectoryPath + storageObject;
      } else {
        downloadPath = targetDirectoryPath + "/" + storageObject;
      }

      // The name comes from the server or the caller. A name such as "../x.txt" would resolve
      // outside the target directory, so it is rejected before any local file is written.
      if (!isWithinDirectory(targetDirectoryPath, downloadPath)) {
        throw new StorageServiceException("The name of storageObject is not valid.");
      }

      // The file is created, or truncated, before the transfer. It stays on disk when retrieveFile
      // fails.
      boolean downloadSuccess;
      try (OutputStream fileStreamOut = new FileOutputStream(downloadPath)) {
        downloadSuccess = ftp.retrieveFile(storageObject, fileStreamOut);
      }

      if (!downloadSuccess) {
        // create file error...

        throw new StorageServiceException("Download file failed.");
      }

    } catch (FTPConnectionClosedException e) {

      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {

      throw new StorageServiceException(ioe.getMessage());
    } finally {
      // However the download ends, the connection is not left open for the next call.
      super.closeFTP();
    }

    return downloadPath;
  }

  /**
   * {@inheritDoc}
   */
  public String[] downloadBatch(String[] storageObjects, String targetDirectoryPath)
      throws StorageServiceException {

    // Slots after a failing object stay null, but the method throws in that case, so a returned
    // array is always full.
    String[] downloadPaths = new String[storageObjects.length];

    // Use the given target directory if specified, otherwise use the default.
    if (targetDirectoryPath == null || targetDirectoryPath.length() == 0) {
      targetDirectoryPath = this.defaultLocalTargetDirectory;

    }

    try {
      // Connect to FTP
      super.setBucket(storageBucket);
      super.connectFTP();
      super.goRoot(false);

      // Create the target directory if needed.
      if (!new File(targetDirectoryPath).exists()) {

        boolean success = new File(targetDirectoryPath).mkdir();

        if (!success) {

          // Directory creation failed
          throw new StorageServiceException("Can't create Target Directory");

        }

      }

      // Loop over the storage objects.
      for (int i = 0; i < storageObjects.length; i++) {

        String storageObject = storageObjects[i];

        // validate the storage object.
        validateStorageObject(storageObject);

        String downloadPath = null;
        // Download file.
        if (targetDirectoryPath.endsWith("/")) {
          downloadPath = targetDirectoryPath + storageObject;
        } else {
          downloadPath = targetDirectoryPath + "/" + storageObject;
        }

        // Each name is checked separately. One bad name aborts the batch, but files already
        // written stay in place.
        if (!isWithinDirectory(targetDirectoryPath, downloadPath)) {
          throw new StorageServiceException("The name of storageObject is not valid.");
        }

        boolean downloadSuccess;
        try (OutputStream fileStreamOut = new FileOutputStream(downloadPath)) {
          downloadSuccess = ftp.retrieveFile(storageObject, fileStreamOut);
        }

        if (!downloadSuccess) {
          // create file error...

          throw new StorageServiceException("Download file failed.");
        }

        // Store the result path.
        downloadPaths[i] = downloadPath;

      }

    } catch (FTPConnectionClosedException e) {

      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {

      throw new StorageServiceException(ioe.getMessage());
    } finally {
      super.closeFTP();
    }

    return downloadPaths;
  }

  /**
   * {@inheritDoc}
   */
  public String[] listStorageObjects() throws StorageServiceException {

    return super.listStorageObjects(storageBucket);
  }

  /**
   * {@inheritDoc}
   */
  public String[] listStorageObjectsByPrefix(String prefix) throws StorageServiceException {

    return super.listStorageObjectsByPrefix(storageBucket, prefix);
  }

  /**
   * {@inheritDoc}
   */
  public void setDefaultLocalSourceDirectory(String defaultLocalSourceDirectory) {

    this.defaultLocalSourceDirectory = defaultLocalSourceDirectory;
  }

  /**
   * {@inheritDoc}
   */
  public void setDefaultLocalTargetDirectory(String defaultLocalTargetDirectory) {

    this.defaultLocalTargetDirectory = defaultLocalTargetDirectory;
  }

  /**
   * Set the storage Bucket.
   * 
   * @param storageBucket the storage bucket.
   */

  public void setStorageBucket(String storageBucket) {
    this.storageBucket = storageBucket;
  }

  /**
   * Both paths are made canonical, so "..", "." and symbolic links are resolved before comparing.
   * The trailing separator stops "/out" from also matching "/outside".
   */
  private boolean isWithinDirectory(String directoryPath, String filePath) throws IOException {
    String basePath = new File(directoryPath).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    String canonicalFilePath = new File(filePath).getCanonicalPath();
    return canonicalFilePath.startsWith(basePath);
  }

  public boolean storageObjectExists(String storageObject) throws StorageServiceException {

    super.setBucket(storageBucket);

    // The match is case-insensitive. A name that differs only in case counts as present even on a
    // case-sensitive server.
    String[] listObjects = super.listStorageObjects(storageBucket);

    boolean findResult = false;
    for (int i = 0; i < listObjects.length && !findResult; i++) {

      if (storageObject.equalsIgnoreCase(listObjects[i])) {

        findResult = true;

      }
    }

    return findResult;

  }

  
  /**
   * {@inheritDoc}
   */
  public String upload(String storageObject, String sourceFilePath) throws StorageServiceException {

    // validate the storage object.
    validateStorageObject(storageObject);

    try {
      // Connect to FTP
      super.setBucket(storageBucket);
      super.connectFTP();
      super.goRoot(true);

      // Validate the source file path...
      File sourceFile = new File(sourceFilePath);

      // First check the passed in path, then check the default path.
      if (!sourceFile.exists() || !sourceFile.canRead()) {

        // The fallback is plain string concatenation, so the default source directory needs its
        // own trailing separator. For example, "/data" plus "a.txt" gives "/dataa.txt".
        String altSourceFilePath = this.defaultLocalSourceDirectory + sourceFilePath;
        sourceFile = new File(altSourceFilePath);

        if (!sourceFile.exists() || !sourceFile.canRead()) {

          throw new StorageServiceException("Unable to read from file. "
              + "Make sure the sourceFilePath is correct and the service has rights to read from the file." + " Passed: "
              + sourceFilePath + " - Alternate path attempted: " + altSourceFilePath);
        } else {
          // Must have found the source file in an alternate path,
          sourceFilePath = altSourceFilePath;
        }

      }

      boolean uploadSuccess;
      try (FileInputStream finputStream = new FileInputStream(sourceFile)) {
        // Upload to FTP
        uploadSuccess = ftp.storeFile(storageObject, finputStream);
      }
      if (!uploadSuccess) {
        // create file error...

        throw new StorageServiceException("Upload file failed.");
      }

    } catch (FTPConnectionClosedException e) {

      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {

      throw new StorageServiceException(ioe.getMessage());
    } finally {
      super.closeFTP();
    }
    // Returns the local path actually read, which may be the fallback path, not the remote object
    // name.
    return sourceFilePath;
  }

  /**
   * {@inheritDoc}
   */
  public String[] uploadBatch(String[] storageObjects, String[] sourceFilePaths)
      throws StorageServiceException {

    try {
      // Connect to FTP
      super.setBucket(storageBucket);
      super.connectFTP();
      super.goRoot(true);

      // Upload the files
      for (int i = 0; i < storageObjects.length; i++) {

        String storageObject = storageObjects[i];
        String sourceFilePath = sourceFilePaths[i];

        // validate the storage object.
        validateStorageObject(storageObject);

        // Validate the source file path...
        File sourceFile = new File(sourceFilePath);

        // First check the passed in path, then check the default path.
        if (!sourceFile.exists() || !sourceFile.canRead()) {

          // Same concatenation rule as upload: the default directory must end with a separator.
          String altSourceFilePath = this.defaultLocalSourceDirectory + sourceFilePath;
          sourceFile = new File(altSourceFilePath);

          if (sourceFile.exists() && sourceFile.canRead()) {
            // Must have found the source file in an alternate path,
            sourceFilePaths[i] = altSourceFilePath;
          } else {

            throw new StorageServiceException("Unable to read from file. "
                + "Make sure the sourceFilePath is correct and the service has rights to read from the file."
                + " Passed: " + sourceFilePath + " - Alternate path attempted: " + altSourceFilePath);
          }

        }

        // The caller's sourceFilePaths array is changed in place to the resolved paths and also
        // returned.
        boolean uploadSuccess;
        try (FileInputStream finputStream = new FileInputStream(sourceFile)) {
          // Upload to FTP
          uploadSuccess = ftp.storeFile(storageObject, finputStream);
        }
        if (!uploadSuccess) {
          // create file error...

          throw new StorageServiceException("Upload file failed.");
        }

      }

    } catch (FTPConnectionClosedException e) {

      throw new StorageServiceException(e.getMessage());
    } catch (IOException ioe) {

      throw new StorageServiceException(ioe.getMessage());
    } finally {
      super.closeFTP();
    }

    return sourceFilePaths;
  }

}
