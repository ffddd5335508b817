package com.evmeto.storage.service.s3;

import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.StorageServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;

public class StorageGenericServiceS3 implements StorageGenericService {

    /** Logging implementation */
    protected final Log log = LogFactory.getLog(getClass());

    /** Handle to the jets3t implementation **/
    protected S3Service s3Service = null;

    /** Public and Private keys used by S3 **/
    private String publicKey;
    private String privateKey;
    
    /**
     * Set the Amazon S3 public key.
     * @param publicKey
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
    
    /**
     * Set the Amazon S3 private key.
     * @param privateKey
     */
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
    
    /**
     * Check dependencies of StorageGenericServiceS3
     * @throws StorageServiceException
     */
    public void afterPropertiesSet() throws StorageServiceException {
        // Both keys must be set before the first connection, because connectToS3 builds the
        // credentials from them as they stand.
        if (this.publicKey == null) {
            throw new StorageServiceException(
                    "Dependency exception: Public key not set.");
        }

        if (this.privateKey == null) {
            throw new StorageServiceException(
                    "Dependency exception: Private key not set.");
        }
    }
    
    /**
     * Connect to S3.
     * @throws StorageServiceException
     */
    protected void connectToS3() throws StorageServiceException {
        log.debug("Connecting to S3.");
        AWSCredentials awsCredentials = new AWSCredentials(
                publicKey, privateKey);
        try {
            // Building the REST service here opens the handle that getS3Service returns and later
            // calls reuse.
            this.s3Service = new RestS3Service(awsCredentials);
            log.debug("S3 REST Service created.");
        } catch (S3ServiceException e) {
            throw new StorageServiceException(e.getMessage());
        }
    }
    
    /**
     * Get an initialized S3Service object.
     * @return the S3Service, connecting first if needed
     * @throws StorageServiceException
     */
    protected S3Service getS3Service() throws StorageServiceException {
        // The first call connects; later calls return the same handle.
        if (this.s3Service == null) {
            this.connectToS3();
        }
        return this.s3Service;
    }
    
    /**
     * Get a corresponding S3Bucket object.
     * @param storageBucket
     * @return the S3Bucket for the given name
     * @throws StorageServiceException
     */
    protected S3Bucket getS3Bucket(String storageBucket) throws StorageServiceException {
        // The connection is opened lazily on first use and then reused for later buckets.
        if (this.s3Service == null) {
            this.connectToS3();
        }
        try {
            // The bucket's accessibility is checked before building the S3Bucket, so callers never
            // get a bucket the credentials cannot reach.
            if (s3Service.isBucketAccessible(storageBucket)) {
                // Validate the storage bucket...
                log.debug("S3 storage bucket found: " + storageBucket);
            } else {
                throw new StorageServiceException(
                        "Unable to access the S3 storage bucket: " + storageBucket);
            }
        } catch (S3ServiceException e) {
            // Only the message is carried over; the jets3t exception itself is not attached.
            throw new StorageServiceException(e.getMessage());
        }

        // This S3Bucket is built from the name alone and not from bucket data returned by S3.
        return new S3Bucket(storageBucket);
    }
    
    /**
     * Validates the name of the storageObject.
     * @param storageObject
     */
    public void validateStorageObject(String storageObject) 
        throws StorageServiceException {
        
        //storageObject should be in the form <pureName>.<extension>
        String storageObject_PureName;
        String storageObject_Ext;
        
        // Only the last dot splits the name, so "report.v2.xml" gives the pure name "report.v2"
        // and the extension "xml".
        if (storageObject.lastIndexOf('.') == -1) {
            throw new StorageServiceException(
                    "The name of storageObject is not valid.");
        }
        
        storageObject_PureName = 
            storageObject.substring(0, storageObject.lastIndexOf('.'));
        storageObject_Ext = 
            storageObject.substring(storageObject.lastIndexOf('.') + 1,
                                    storageObject.length());
        
        // A leading or trailing dot leaves one side empty, so ".xml" and "report." are both
        // rejected.
        if ((storageObject_PureName.length() < 1) ||
            (storageObject_Ext.length() < 1))
        {
            throw new StorageServiceException(
                    "The name of storageObject is not valid.");
        }
    }

}
