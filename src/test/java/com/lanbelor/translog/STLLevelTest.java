/*
 * Checks that an STLSysOut with threshold NOTICE drops debug and info entries, whether written
 * through the named methods or through log with a level, and prints notice, warn and error
 * entries, including the exception's message, to standard output. System.out is replaced by a
 * buffer for the test, commit runs while the buffer is still installed, and the original stream is
 * restored in finally.
 */
package com.lanbelor.translog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class STLLevelTest {

	@Test
	public void entriesBelowTheLevelAreNotLogged() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each print into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			STL l = new STLSysOut(new STLShouldLog(STLLevel.NOTICE));
			assertFalse(l.shouldLog().info());
			assertTrue(l.shouldLog().notice());
			assertTrue(l.shouldLog().warn());
			l.debug("debug-entry");
			l.info("info-entry");
			l.log(STLLevel.INFO, new STLContentString("info-content", "dsc"));
			l.notice("notice-entry");
			l.error("error-entry", new IllegalStateException("error-cause"));
			l.log(STLLevel.WARN, new STLContentString("warn-content", "dsc"));
			l.commit();
		} finally {
			// Restored even when an assertion fails, so later tests print to the real console.
			System.setOut(old);
		}
		String s = out.toString();
		assertFalse(s, s.contains("debug-entry") || s.contains("info-entry") || s.contains("info-content"));
		assertTrue(s, s.contains("notice-entry") && s.contains("error-entry") && s.contains("error-cause") && s.contains("warn-content"));
	}
}
