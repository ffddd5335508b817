/*
 * Permission kinds passed to addGrant; the file system service ignores them.
 */
package com.evmeto.storage.model.enm;

public enum StoragePermission {
	FULL_CONTROL,
	READ,
	WRITE,
	READ_ACP,
	WRITE_ACP;

}
