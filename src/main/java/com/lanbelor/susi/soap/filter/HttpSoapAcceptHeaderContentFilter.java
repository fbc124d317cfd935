/*
 * Decides whether a transaction passes this content filter by comparing the Accept header of the
 * SOAP request with the configured 'accept' attribute. afterInitCS must run before filter, because
 * it loads the attribute into the field that filter reads. When the attribute is unset, every
 * transaction passes.
 */
package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.Arrays;
import java.util.List;

/**
 * This class matches the 'Accept' field in the HTTP request header against the 'accept' attribute of a SUSI content
 * filter in the Susi Configuration.<br>
 * When no SOAP transaction is received, the filter only passes if 'accept' is not set or is one of NULL, IS_NULL or
 * NO_ACCEPT.
 */
public class HttpSoapAcceptHeaderContentFilter extends BaseSoapContentInstanceFilter {

	private static final long serialVersionUID = 1L;
	/**
	 * This is the configured value, and null means no restriction; it is compared by exact,
	 * case-sensitive equality with each header value, not as a regular expression.
	 */
	String accept;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		this.accept = this.getAttrVal("accept", null);
	}

	private String _asPrint(String[] s) {
		StringBuffer sb = new StringBuffer();
		// A null header array prints as an empty string, and each value is followed by a space, so
		// ["text/xml"] prints as "text/xml ".
		List<String> t = Arrays.asList(s != null ? s : new String[0]);
		t.forEach(item -> sb.append(item + " "));
		return sb.toString();
	}

	private String[] _getAcceptHeader(SusiSoapTransactionData data) {
		return data.soapRqMessage().getMimeHeaders().getHeader("Accept");
	}

	private boolean _containsAcceptHeader(String[] accept, String pattern) {
		// A missing or empty header never matches, so a configured 'accept' rejects requests that
		// send no Accept header.
		if (accept == null || accept.length == 0) {
			return false;
		}
		List<String> t = Arrays.asList(accept);
		return t.contains(pattern);
	}

	public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException {
		boolean isTrace = l.shouldLog().trace();
		if (d instanceof SusiSoapTransactionData) {
			SusiSoapTransactionData data = (SusiSoapTransactionData) d;
			String[] acceptHeader =  this._getAcceptHeader(data);
			if (this.accept != null && !this._containsAcceptHeader(acceptHeader, this.accept)) {
				if (isTrace) {
					l.trace("accept :" + this._asPrint(acceptHeader) + " does NOT match :" + this.accept);
				}
				return false;
			}
			if (isTrace) {
				l.trace("accept :" + this._asPrint(acceptHeader) + " does match :" + this.accept);
			}
			return true;
		}
		else {
			if (this.accept != null) {
				// Without a SOAP transaction, the values NULL, IS_NULL and NO_ACCEPT in any letter
				// case let the transaction pass; any other configured value fails it.
				if (!this.accept.equalsIgnoreCase("NULL") && !this.accept.equalsIgnoreCase("IS_NULL") && !this.accept
						.equalsIgnoreCase("NO_ACCEPT")) {
					l.trace("NO soap transaction received - filter is  :" + this.accept + ", return false");
					return false;
				}
			}
			l.trace("NO soap transaction received - filter is  :" + this.accept + ", return true");
			return true;
		}
	}

}
