/*
 * Builds transactions that each hold one AcceptFilter, whose accept attribute fixes whether that
 * transaction matches, then calls uniqueTransaction with different lists and flags. The fourth
 * argument, errorIfNotFound, turns no match into an SException. The fifth, stopMatchFilter, lets
 * the first match win instead of failing on two. Both errors carry the bracketed code checked in
 * assertNotUnique.
 */
package com.lanbelor.susi.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * uniqueTransaction selects the one transaction whose filters accept the data.
 */
public class SusiInstanceDataFilterTest {

	/** Accepts the data when its attribute "accept" is true. */
	public static class AcceptFilter extends SusiBaseInstanceFilter {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) {
			// Ignores the data and the filter object; only the attribute decides.
			return getAttrValBool("accept", false);
		}
	}

	/**
	 * The anonymous subclass just provides an instance; the filters never read it.
	 */
	private final SusiTransactionData data = new SusiTransactionDataImpl() {
	};
	private final STL l = new STLSysOut();

	private static SusiTransaction trans(String key, boolean accept) {
		SusiTransactionImpl t = new SusiTransactionImpl();
		t.setAttribute("key", key);
		AcceptFilter f = new AcceptFilter();
		// Stored as "true" or "false" and parsed back by getAttrValBool.
		f.setAttribute("accept", "" + accept);
		// List.of is immutable, so it is copied into an ArrayList.
		t.setChilds(new ArrayList<CodeObject>(List.of(f)));
		return t;
	}

	private void assertNotUnique(List<SusiTransaction> trans, boolean errorIfNotFound) throws Exception {
		try {
			new SusiInstanceDataFilter().uniqueTransaction(trans, data, l, errorIfNotFound, false);
			fail("SException expected");
		} catch (SException e) {
			assertTrue(e.toString(), e.toString().contains("[susi:001:2:00009]"));
		}
	}

	@Test
	public void testNoMatch() throws Exception {
		List<SusiTransaction> trans = List.of(trans("a", false), trans("b", false));
		// No match with errorIfNotFound false gives null instead of an error.
		assertNull(new SusiInstanceDataFilter().uniqueTransaction(trans, data, l, false, false));
		assertNotUnique(trans, true);
	}

	@Test
	public void testTwoMatches() throws Exception {
		// a rejects, so b and c both match.
		List<SusiTransaction> trans = List.of(trans("a", false), trans("b", true), trans("c", true));
		// ambiguous
		assertNotUnique(trans, false);
		// stopMatchFilter: the first match wins
		assertEquals("b", new SusiInstanceDataFilter().uniqueTransaction(trans, data, l, true, true).getKey());
	}
}
