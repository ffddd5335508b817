package com.evmeto.storage.service.s3;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.EmailAddressGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

/**
 * Responsible for managing storage grants and permissions.
 * 
 *
 */
public class StorageAdminServiceS3 extends StorageGenericServiceS3 implements StorageAdminService {


	/**
	 * Adds a grant to this storage bucket. Only users with an {@link Permission#PERMISSION_FULL_CONTROL}
	 * grant can manage storage operations on the bucket.
	 * 
	 * @param email
	 * 		Email of user to add grant to
	 * @param storagePermission
	 * 		S3 permission level
	 * @throws StorageServiceException
	 */
	public void addGrant(String storageBucket, String email, StoragePermission storagePermission) 
	throws StorageServiceException {
		
		// Fetches the bucket object that will carry the updated ACL.
		S3Bucket s3Bucket = super.getS3Bucket(storageBucket); 
		
		try {
			
			log.debug("Adding email grant for " + email + " on " + storageBucket + " with permission " + storagePermission);
			
			// need to get existing grants so we don't wipe anything out
			EmailAddressGrantee emailAddressGrantee = new EmailAddressGrantee(email);			
			// The current ACL is read and extended, so grants that already exist are kept when it
			// is written back.
			AccessControlList bucketAcl = s3Service.getBucketAcl(storageBucket);
			// The enum constant's name is handed to jets3t's permission parser, so
			// StoragePermission names must match names that parser accepts.
			bucketAcl.grantPermission(emailAddressGrantee, Permission.parsePermission(storagePermission.name()) );
			// The bucket is sent with the merged ACL attached, and putBucketAcl writes it back in
			// a single call.
			s3Bucket.setAcl(bucketAcl);
			s3Service.putBucketAcl(s3Bucket);
			
			
		} catch (S3ServiceException e) {
			// Only the message is carried over; the S3 cause and stack trace are dropped.
			throw new StorageServiceException(e.getMessage());
		}

	}
	
	
	/**
	 * Create a new storage bucket.
	 * 
	 * @param storageBucket
	 * 		The name of the bucket to create.
	 * @throws StorageServiceException
	 * 		Thrown if any error occurs when connection 
	 * 		to S3 to create the new bucket.
	 */
	public void createStorageBucket(String storageBucket) 
	throws StorageServiceException {

		// but first, connect to S3
		if (s3Service == null) {
			// Connects lazily, so a first call with no live service still works.
			connectToS3();
		}

		try {
			
			// new bucket?
			log.debug("Check to see if the storage bucket exists and is accessible.");
			// If the bucket is already accessible, creation is skipped, which makes repeated calls
			// harmless.
			if (!s3Service.isBucketAccessible(storageBucket)) {

				// doesn't look like it... create new bucket
				log.debug("Unable to find an existing storage bucket. Creating a new one.");
				s3Service.createBucket(storageBucket);
	
				log.debug("S3 storage bucket created: " + storageBucket);
				
			}  
			
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

	}
	
	
	/**
	 * Deletes a storage bucket.
	 * 
	 * @param storageBucket
	 * 		Storage bucket to delete
	 * @throws StorageServiceException
	 */
	public void deleteStorageBucket(String storageBucket) 
	throws StorageServiceException {

		// but first, connect to S3
		if (s3Service == null) {
			connectToS3();
		}

		try {
			
			// bucket exists?
			if (s3Service.isBucketAccessible(storageBucket)) {

				// A bucket that is not accessible is skipped without an error. S3 refuses to
				// delete a bucket that is not empty, so use forceDeleteStorageBucket for that
				// case.
				s3Service.deleteBucket(storageBucket);

			}  
			
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

	}
	
	
	/**
	 * Deletes a storage bucket along with all of its objects.
	 * 
	 * @param storageBucket
	 * 		Storage bucket to delete along with objects
	 * @throws StorageServiceException
	 */
	public void forceDeleteStorageBucket(String storageBucket) 
	throws StorageServiceException {
		
		// first delete all the objects
		String[] objects = listStorageObjects(storageBucket);
		// Every object must be removed before the bucket can be deleted, which is why this loop
		// runs first. If any single delete fails, the loop stops and the bucket is left partly
		// emptied.
		for (int i = 0; i < objects.length; i++) {
			deleteStorageObject(storageBucket, objects[i]);
		}
	
		// then the bucket
		deleteStorageBucket(storageBucket);
		
	}

	
	/**
	 * Deletes an object from storage.
	 * 
	 * @param storageBucket
	 * 		Storage bucket
	 * @param storageObject
	 * 		Name of object to delete.
	 * @throws StorageServiceException
	 */
	public void deleteStorageObject(String storageBucket, String storageObject)
	throws StorageServiceException {
		
		// but first, connect to S3
		if (s3Service == null) {
			connectToS3();
		}

		try {
			// The bucket is passed by name, so no bucket lookup is needed first.
			s3Service.deleteObject(storageBucket, storageObject);
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}

	}
	
	
	/**
	 * List all storage buckets associated with storage.
	 * 
	 * @return
	 * 		Array of storage buckets available to the storage account.
	 * @throws StorageServiceException
	 */
	public String[] listStorageBuckets() 
	throws StorageServiceException {

		if (s3Service == null) {
			connectToS3();
		}
		
		try {
			
			log.debug("Retrieve the list of buckets.");
			// Lists every bucket the account can see, not only the ones this service created.
			S3Bucket[] s3Buckets = s3Service.listAllBuckets();
			log.debug("Found " + s3Buckets.length + " S3 buckets.");

			// build out array for return
			String[] storageBuckets = new String[s3Buckets.length];
			// The keys are copied into a plain String array so that callers do not depend on
			// jets3t types.
			int i = 0;
			for (S3Bucket s3Bucket: s3Buckets) {
				storageBuckets[i] = s3Bucket.getName();
				i++;
			}

			return storageBuckets;
			
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}
		
	}
	
	
	/**
	 * List all storage objects associated with a storage bucket.
	 * 
	 * @return
	 *		Array of object names available in the workflow bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjects(String storageBucket)
	throws StorageServiceException {
		
		// getS3Bucket is relied on to connect, since s3Service is used directly below without a
		// null check.
		S3Bucket s3Bucket = getS3Bucket(storageBucket);
		
		try {
			
			S3Object[] s3Objects = s3Service.listObjects(s3Bucket);
			log.debug("Found " + s3Objects.length + " S3 objects.");

			// build out array for return
			String[] storageObjects = new String[s3Objects.length];
			int i = 0;
			for (S3Object s3Object: s3Objects) {
				// The key is the full object name, including any prefix such as "task-".
				storageObjects[i] = s3Object.getKey();
				i++;
			}
			
			return storageObjects;
			
		} catch (S3ServiceException e) {
			throw new StorageServiceException(e.getMessage());
		}
		
	}

	
	/**
	 * List all storage objects associated with a storage bucket that contain a certain prefix.
	 * 
	 * @param storageBucket
	 * @param prefix
	 * 		Prefix for objects to query against.
	 * @return
	 *		Array of object names available in the workflow bucket.
	 * @throws StorageServiceException
	 */
	public String[] listStorageObjectsByPrefix(String storageBucket, String prefix)
	throws StorageServiceException {
		
		S3Bucket s3Bucket = getS3Bucket(storageBucket);
		
		try {
			
			// A null delimiter means keys are not grouped by "/"; all matching keys are returned
			// flat.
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
	 * Copy a storage object to another storage object.
	 * 
	 * @param sourceStorageObject
	 * 		Source object that already exists in storage.
	 * @param targetStorageObject
	 * 		The name of the object that will be saved.
	 * @throws StorageServiceException
	 */
	public void copyStorageObject(String storageBucket, String sourceStorageObject,
			String targetStorageObject) 
	throws StorageServiceException {
		
		S3Service s3service = super.getS3Service();
		S3Bucket s3Bucket = super.getS3Bucket(storageBucket);
		boolean isSourceFileExists = false;
		boolean isTargetFileExists = false;

		try {
			
			// The full bucket listing is fetched to check both names in one pass, so the cost
			// grows with the size of the bucket.
			S3Object[] existingS3Objects = s3service.listObjects(s3Bucket);
			
			for (S3Object s3Object : existingS3Objects) {
				
				// The comparison ignores case, but S3 keys are case-sensitive. As a result,
				// "A.txt" counts as a clash with "a.txt".
				if (s3Object.getKey().compareToIgnoreCase(sourceStorageObject) == 0) {
					isSourceFileExists = true;
				}
				if (s3Object.getKey().compareToIgnoreCase(targetStorageObject) == 0) {
					isTargetFileExists = true;
				}
				
			}

			// Both checks run before any data moves, so a rejected copy leaves the bucket
			// unchanged.
			if (!isSourceFileExists) {
				throw new StorageServiceException("Source Object:[" + sourceStorageObject + "] doesn't not exist." );
			}
			if (isTargetFileExists) {
				throw new StorageServiceException("Target Object:[" + targetStorageObject + "] exists already." );
			}
			
			// The source's data stream is used as the upload body; nothing is buffered on local
			// disk.
			S3Object sourceS3Object = s3service.getObject(s3Bucket, sourceStorageObject);
			S3Object targetS3Object = new S3Object(targetStorageObject);

			//create  the input stream from data of source S3 object
			InputStream s3StreamIn = sourceS3Object.getDataInputStream();
			
			// The source's metadata and ACL are copied, so the target keeps the same content type
			// and access rights.
			targetS3Object.addAllMetadata(sourceS3Object.getMetadataMap());
			targetS3Object.setAcl(sourceS3Object.getAcl());
			targetS3Object.setDataInputStream(s3StreamIn);
			try {
				s3service.putObject(s3Bucket, targetS3Object);
			} finally {
				//don't forget to close the input stream, even when the upload fails
				targetS3Object.closeDataInputStream();
				sourceS3Object.closeDataInputStream();
			}
			
		} catch (IOException e) {
			// The specific catch blocks sit above the generic ones, so the StorageServiceException
			// thrown above is passed through unchanged.
			throw new StorageServiceException(e.getMessage());
		} catch (S3ServiceException s3e) {
			throw new StorageServiceException(s3e.getMessage());
		}
	
	}
	
}
