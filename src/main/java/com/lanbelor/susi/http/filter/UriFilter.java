/*
 * Decides whether an HTTP transaction passes by testing its request URI and request URL against
 * regular expressions read from configuration in afterInitCS. filter runs the URI check and then
 * the URL check, and both must pass. Within each check, a non-empty array of patterns replaces the
 * single pattern and passes if any one entry matches. A check with no pattern configured is
 * skipped, so an unconfigured filter lets every HTTP request through, while transaction data that
 * is not HTTP is rejected.
 */
package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

/**
 * Filters for specified uri or URL. Only the uris url parameters can be set as an array to loop over all values. If a
 * normal attribute (uri, url) was set and an array - the array has precedence!
 */
public class UriFilter extends SusiBaseInstanceFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * The single patterns and pattern arrays are set only by afterInitCS, so they stay null until
	 * it has run.
	 */
	String uri;
	String url;

	String[] uris;
	String[] urls;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();

		uri = getAttrVal("uri");
		url = getAttrVal("url");
		uris = getAttrValStrgA("uris");
		urls = getAttrValStrgA("urls");
	}

	public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException {

		if (!(d instanceof SusiHttpTransactionData data)) {

			l.warn("UriFilter - SusiTransactionData NOT instanceof SusiHttpTransactionData - unable to filter, return false");

			return false;
		}

		boolean isTrace = l.shouldLog().trace();
		STLHttpRqContent rq = data.httpRqContent();

		// A non-empty uris array takes precedence, and uri is then ignored even if it is set.
		if (uris != null && uris.length > 0) {

			if (!handleUris(uris, rq.getRequestURI(), data, obj, isTrace, l))
				return false;
		} else {
			if (uri != null && !handleUri(uri, rq.getRequestURI(), data, obj, isTrace, l))
				return false;
		}

		// The URL check runs only after the URI check has passed, and a failure in either returns
		// false at once.
		if (urls != null && urls.length > 0) {

			if (!handleUrls(urls, rq.getRequestURL(), data, obj, isTrace, l))
				return false;
		} else {

			if (url != null && !handleUrl(url, rq.getRequestURL(), data, obj, isTrace, l))
				return false;
		}

		return true;
	}

	protected boolean handleUri(String uri, String requestUri, SusiHttpTransactionData data, SusiFilterObject obj,
			boolean isTrace, STL l) {

		boolean match = false;

		// String.matches needs the whole request URI to match, so '/fhir/.*' accepts
		// '/fhir/Patient' but not '/base/fhir/Patient'.
		if (uri != null && !requestUri.matches(uri)) {

			if (isTrace)
				l.trace("HttpRqContentInstanceFilter - URI :" + requestUri + " does NOT match :" + uri);

			match = false;
		} else {
			if (isTrace)
				l.trace("HttpRqContentInstanceFilter - URI :" + requestUri + " does match :" + uri);

			match = true;
		}

		return match;
	}

	protected boolean handleUris(String[] uris, String requestUri, SusiHttpTransactionData data, SusiFilterObject obj,
			boolean isTrace, STL l) {

		boolean match = false;

		if (uris != null && uris.length > 0) {

			l.trace("checking '" + uris.length + "' uri(s)");

			// The loop stops at the first matching pattern; if none match, the false result of the
			// last pattern is returned.
			for (String currentUri : uris) {

				match = handleUri(currentUri, requestUri, data, obj, isTrace, l);

				if (match) {
					break;
				}
			}
		}

		return match;
	}

	protected boolean handleUrl(String url, String requestUrl, SusiHttpTransactionData data, SusiFilterObject obj,
			boolean isTrace, STL l) {

		boolean match = false;

		// This applies the same whole-string rule as handleUri, here to the request URL.
		if (url != null && !requestUrl.matches(url)) {

			if (isTrace)
				l.trace("HttpRqContentInstanceFilter - URL :" + requestUrl + " does NOT match :" + url);

			match = false;
		} else {
			if (isTrace)
				l.trace("HttpRqContentInstanceFilter - URL :" + requestUrl + " does match :" + url);

			match = true;
		}

		return match;
	}

	protected boolean handleUrls(String[] urls, String requestUrl, SusiHttpTransactionData data, SusiFilterObject obj,
			boolean isTrace, STL l) {

		boolean match = false;

		if (urls != null && urls.length > 0) {

			// This line is logged without the isTrace check that guards the per-pattern messages.
			l.trace("checking '" + urls.length + "' url(s)");

			for (String currentUrl : urls) {

				match = handleUrl(currentUrl, requestUrl, data, obj, isTrace, l);

				if (match) {
					break;
				}
			}
		}

		return match;
	}
}
