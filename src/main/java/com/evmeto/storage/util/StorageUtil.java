package com.evmeto.storage.util;

import java.util.Arrays;

import com.evmeto.storage.service.StorageServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageUtil {
    private static final Log log = 
        LogFactory.getLog(StorageUtil.class);
    
    /**
     * Parse out the latest version from an array of String versionNames
     * @param versions
     * @return the name of the latest version (String)
     */
    public static String parseLatestVersion(String[] versions)
        throws StorageServiceException {

        long latestVersion = 0;
        long tempVersion = 0;
        String latestVersionName = null;
        
        if (versions == null || versions.length == 0) {
            //Ensure that the array was initialized and not empty
            throw new StorageServiceException("Versions array passed was null or empty.");
        }
        
        // Parse all the storage objects, extract the version number
        for (String version : versions) {
            log.debug("Validating: " + version);

            // A valid version is <name>-<number>.<ext>
            if (version.indexOf(".") <= 1) {
                log.debug("Bad version, no extension.");
                continue;
            }
        
            // The last hyphen must also come after index 0, so a name of at least one character
            // precedes it, and before the last dot, so that a number lies between them.
            if (version.lastIndexOf("-") <= 0 || version.lastIndexOf("-") > version.lastIndexOf(".")) {
                log.debug("Bad version, no seperator.");
                continue;
            }
            
            try {
                // The number lies between the last hyphen and the last dot, so "doc-12.xml" gives
                // 12.
                tempVersion = Long.parseLong(version.substring(
                        version.lastIndexOf("-") + 1,
                        version.lastIndexOf(".")));
            
                log.debug("Found: " + version + " | Suffix: " + tempVersion);
                
                // The comparison is strict, so a version of 0 is never chosen, and among equal
                // numbers the first one in the array wins.
                if (tempVersion > latestVersion) {
                    latestVersion = tempVersion;
                    latestVersionName = version;
                }
            } catch (NumberFormatException e) {
                // An entry with a non-numeric suffix is logged and skipped; the other entries are
                // still checked.
                log.error("Unable to parse the version number.");
            }
            
        }
        
        // Check if a version has been found
        if (latestVersionName == null || latestVersionName.length() == 0) {
            // This is reached when no entry had a positive numeric suffix.
            throw new StorageServiceException("Unable to retrieve the latest "
                                    + "version from: " + Arrays.toString(versions));
        }
        
        return latestVersionName;
    }
}
