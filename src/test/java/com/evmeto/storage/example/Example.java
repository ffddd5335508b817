/*
 * Command-line driver that picks a storage back end by its first argument, builds the admin and
 * client services through that back end's Guice module, and runs one round trip. The services must
 * be configured before afterPropertiesSet, and afterPropertiesSet must run before any storage
 * call. The admin service then creates the bucket, the client uploads the local file as a version
 * of task "example", the admin lists the bucket, and the client downloads the newest version.
 */
package com.evmeto.storage.example;

import com.evmeto.storage.module.FsModule;
import com.evmeto.storage.module.FtpModule;
import com.evmeto.storage.module.MockModule;
import com.evmeto.storage.module.S3Module;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageClientService;
import com.evmeto.storage.service.StorageGenericService;
import com.evmeto.storage.service.fs.StorageGenericServiceFs;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.File;
import java.util.Arrays;

/**
 * Uploads a local file to a bucket as an asset task version, lists the bucket and downloads the
 * latest version to target/example-download.
 * Arguments: fs|ftp|s3|mock bucket localFile [publicKey privateKey]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With fewer than three arguments it prints the usage and exits with status 2 before it
		// builds anything.
		if (args.length < 3) {
			System.err.println("Arguments: fs|ftp|s3|mock bucket localFile [publicKey privateKey]");
			System.exit(2);
		}
		// An unknown back end name throws here, before any injector exists.
		Module module = switch (args[0]) {
			case "fs" -> new FsModule();
			case "ftp" -> new FtpModule();
			case "s3" -> new S3Module();
			case "mock" -> new MockModule();
			default -> throw new IllegalArgumentException("Unknown back end: " + args[0]);
		};
		Injector injector = Guice.createInjector(module);
		StorageAdminService admin = injector.getInstance(StorageAdminService.class);
		StorageClientService client = injector.getInstance(StorageClientService.class);
		for (StorageGenericService service : new StorageGenericService[] {admin, client}) {
			// Keys are set only when both are given, that is, with five or more arguments; with
			// exactly four, the fourth is ignored.
			if (args.length > 4) {
				service.setPublicKey(args[3]);
				service.setPrivateKey(args[4]);
			}
			// The file-system root becomes the parent directory of the bucket's absolute path,
			// resolved against the working directory: bucket "data/b1" run from /home/u gives root
			// /home/u/data.
			if (service instanceof StorageGenericServiceFs) {
				((StorageGenericServiceFs) service).setRootPath(new File(args[1]).getAbsoluteFile().getParent());
			}
		}
		// Only the client holds a bucket; every admin call below takes the bucket name as an
		// argument.
		client.setStorageBucket(args[1]);
		client.setDefaultLocalTargetDirectory("target/example-download");
		admin.afterPropertiesSet();
		client.afterPropertiesSet();

		admin.createStorageBucket(args[1]);
		System.out.println("createStorageBucket: done");
		// The extension is the text after the last dot, so "report.pdf" gives "pdf"; with no dot,
		// lastIndexOf returns -1 and the whole name is used, so "README" gives "README".
		String extension = args[2].substring(args[2].lastIndexOf('.') + 1);
		System.out.println("uploadAssetTaskVersion: " + client.uploadAssetTaskVersion("example", extension, args[2]));
		System.out.println("listStorageObjects: " + Arrays.toString(admin.listStorageObjects(args[1])));
		System.out.println("downloadLatestAssetTaskVersion: " + client.downloadLatestAssetTaskVersion("example", null));
	}
}
