/*
 * Runs main with "-t" while capturing System.out, then checks that the text names the project,
 * version, build number and SSusiSoap.
 */
package com.lanbelor.releaseinfo.ssusisoap;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void textOptionPrintsProjectAndVersion() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			// Restored in finally, so a failing main doesn't leave later tests writing into the
			// buffer.
			System.setOut(old);
		}
		String text = out.toString();
		AppReleaseInfo info = new AppReleaseInfo();
		assertTrue(text, text.contains(info.getProject()) && text.contains(info.getVersion()));
		assertTrue(text, text.contains("SSusiSoap") && text.contains(info.getBuildNumber()));
	}
}
