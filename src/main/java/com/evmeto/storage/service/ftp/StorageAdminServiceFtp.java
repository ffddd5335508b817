package com.evmeto.storage.service.ftp;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPConnectionClosedException;

/**
 * Implementation of the {@link com.evmeto.storage.service.StorageAdminService} interface.
 * <p>
 * Notes:
 * <ul>
 * <li>List stroage bucket will be failed for FTP type.
 * </ul>
 *
 */

public class StorageAdminServiceFtp extends StorageGenericServiceFtp implements StorageAdminService {

    public StorageAdminServiceFtp() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public void copyStorageObject(String storageBucket, String sourceStorageObject, String targetStorageObject) throws StorageServiceException {
        super.copyStorageObject(storageBucket, sourceStorageObject, targetStorageObject);
    }

    /**
     * {@inheritDoc}
     */
    public void createStorageBucket(String storageBucket) throws StorageServiceException {

        // Parses the bucket string into server, port and root path, connects, and creates the root
        // directory when it is missing. The connection is then closed, so that the next call, maybe
        // for another server, connects anew.
        super.setBucket(storageBucket);
        super.connectFTP();
        super.goRoot(true);
        super.closeFTP();
    }

    /**
     * {@inheritDoc}
     */
    public void deleteStorageBucket(String storageBucket) throws StorageServiceException {
        // Non-forced delete only removes the root directory, so the server refuses it when the
        // directory still holds files.
        super.deleteStorageBucket(storageBucket, false);
    }

    /**
     * {@inheritDoc}
     */
    public void forceDeleteStorageBucket(String storageBucket) throws StorageServiceException {
        // Deletes every file in the root directory first, then removes the directory itself.
        // Subdirectories are not descended into.
        super.deleteStorageBucket(storageBucket, true);
    }

    /**
     * {@inheritDoc}
     */
    public void addGrant(String storageBucket, String email, StoragePermission storagePermission) throws StorageServiceException {

        // Only checks that the root path is reachable for the current FTP user
        super.setBucket(storageBucket);
        // Only checks that the root path is reachable. The email and permission arguments are not
        // used.
        super.connectFTP();
        super.goRoot(false);
        super.closeFTP();
        //TODO : what is the method in FTP
    }

    /**
     * {@inheritDoc}
     */
    public void deleteStorageObject(String storageBucket, String storageObject) throws StorageServiceException {
        try {
            super.setBucket(storageBucket);
            super.connectFTP();
            super.goRoot(false);

            // deleteFile reports failure as false rather than as an exception, so the connection
            // is closed here before throwing.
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
     * Since there is No Serveraddress and RootPath etc info. So that always Failed.
     */
    public String[] listStorageBuckets() throws StorageServiceException {

        // A bucket here is a full server address plus path, so there is no single server to
        // enumerate buckets from.
        throw new StorageServiceException("Can't list Buckets.   No Serveraddress and RootPath etc info");
    }

    /**
     * {@inheritDoc}
     */
    public String[] listStorageObjects(String storageBucket) throws StorageServiceException {
        return super.listStorageObjects(storageBucket);
    }

    /**
     * {@inheritDoc}
     */
    public String[] listStorageObjectsByPrefix(String storageBucket, String prefix) throws StorageServiceException {
        return super.listStorageObjectsByPrefix(storageBucket, prefix);
    }

}
