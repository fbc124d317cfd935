/*
 * Checks that an SException built from an info constant shows that constant's bracketed code in
 * toString.
 */
package com.lanbelor.exception;

import static org.junit.Assert.assertTrue;

import com.lanbelor.exception.info.SExceptionInfo;

import org.junit.Test;

public class SExceptionTest {

	@Test
	public void toStringCarriesBracketedCode() {
		String service = new SException(SExceptionInfo.UnableToLocateUniqueService, "no service", "urlNotKnown", new Exception()).toString();
		assertTrue(service, service.contains("[susi:001:2:00008]"));
	}
}
