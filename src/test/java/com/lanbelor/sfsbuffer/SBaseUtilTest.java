/*
 * Checks conversion between size strings and byte counts. Units B, KB, MB and GB step by 1024,
 * case and surrounding spaces are ignored, fractions are allowed and a bare number counts as
 * bytes. Malformed text throws NumberFormatException, and formatting picks the largest unit, so a
 * formatted value parses back to the same count.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SBaseUtilTest {

	@Test
	public void parsesUnitsAndPlainBytes() {
		assertEquals(10L * 1024 * 1024, SBaseUtil.fromSizeUnit2Bytes("10MB"));
		assertEquals(512L * 1024, SBaseUtil.fromSizeUnit2Bytes("512KB"));
		assertEquals(512L * 1024, SBaseUtil.fromSizeUnit2Bytes(" 512 kb "));
		assertEquals(2L * 1024 * 1024 * 1024, SBaseUtil.fromSizeUnit2Bytes("2GB"));
		// 1.5 × 1024 = 1536.
		assertEquals(1536L, SBaseUtil.fromSizeUnit2Bytes("1.5KB"));
		assertEquals(100L, SBaseUtil.fromSizeUnit2Bytes("100B"));
		assertEquals(2048L, SBaseUtil.fromSizeUnit2Bytes("2048"));
		// "-1" is the configured default and means no limit
		assertEquals(-1L, SBaseUtil.fromSizeUnit2Bytes("-1"));
	}

	@Test
	public void rejectsBadValues() {
		// An unknown unit, a unit without a number, a word and an empty string each must throw.
		for (String bad : new String[] { "10XB", "MB", "ten", "" }) {
			try {
				SBaseUtil.fromSizeUnit2Bytes(bad);
				fail("accepted '" + bad + "'");
			} catch (NumberFormatException e) {
				// expected
			}
		}
	}

	@Test
	public void formatsInLargestUnitAndParsesBack() {
		assertEquals("512B", SBaseUtil.toSizeUnitString(512));
		// 1536 bytes become 1.5KB, not 1536B, since KB is the largest unit that keeps the value at
		// 1 or more.
		assertEquals("1.5KB", SBaseUtil.toSizeUnitString(1536));
		assertEquals("10MB", SBaseUtil.toSizeUnitString(10L * 1024 * 1024));
		assertEquals(10L * 1024 * 1024, SBaseUtil.fromSizeUnit2Bytes(SBaseUtil.toSizeUnitString(10L * 1024 * 1024)));
	}
}
