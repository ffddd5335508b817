/*
 * Checks StorageUtil.parseLatestVersion, which takes names of the form
 * "<task>-<number>.<extension>" and returns the one with the highest number. Entries not in that
 * form, or numbered 0, are skipped. Null, empty or all-invalid input throws.
 */
package com.evmeto.storage.util;

import static org.junit.Assert.*;

import com.evmeto.storage.service.StorageServiceException;

import org.junit.Test;

public class StorageUtilTest {

	@Test
	public void newestOfSeveralVersionsWins() throws Exception {
		// The numbers are compared as numbers: as strings "t1-9.xml" would sort last, but 30 beats
		// 12 and 9.
		assertEquals("t1-30.xml", StorageUtil.parseLatestVersion(
				new String[] {"t1-9.xml", "t1-30.xml", "t1-12.xml"}));
		assertEquals("7-30.xml", StorageUtil.parseLatestVersion(
				new String[] {"7-9.xml", "7-30.xml", "7-12.xml"}));
	}

	@Test
	public void badEntriesAreSkipped() throws Exception {
		// Only "t1-2.xml" is valid. The others lack an extension, a dash or a numeric part, have
		// an empty task, carry text after the extension, or have version 0.
		assertEquals("t1-2.xml", StorageUtil.parseLatestVersion(
				new String[] {"t1-99", "t1.xml", "t1-x.xml", "-9.xml", "t1-5.xml-old", "t1-2.xml", "t1-0.xml"}));
	}

	@Test
	public void noValidVersionIsRefused() {
		for (String[] versions : new String[][] {null, {}, {"t1-x.xml", "t1-0.xml"}}) {
			assertThrows(StorageServiceException.class, () -> StorageUtil.parseLatestVersion(versions));
		}
	}
}
