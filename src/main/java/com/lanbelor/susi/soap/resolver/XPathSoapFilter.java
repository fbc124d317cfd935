/*
 * Decides whether a SOAP transaction passes by evaluating a configured XPath expression as a
 * boolean against the whole envelope of either the request or the response. afterInitCS must run
 * first. It reads the xpath, optional namespace prefixes, the filterResponse flag and optional
 * variables from configuration. It then builds the Saxon-backed resolver that filter reuses on
 * every call. Any failure during evaluation is rethrown as CodeSystemException.
 */
package com.lanbelor.susi.soap.resolver;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiInstanceFilter;
import com.lanbelor.susi.core.filter.ValueValidator;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

public class XPathSoapFilter extends ValueValidator implements SusiInstanceFilter
{
	private static final long serialVersionUID = 7089794736272140888L;

	private String xpath;

	private XPathResolver xPathResolver;

	private boolean filterResponse = false;

	private ConcurrentHashMap<String, String> variables = null;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();

		// This same namespace resolver object is filled with the configured prefixes below, after
		// it has been passed to the XPathResolver.
		XMLNamespaceResolver namespaceResolver = new XMLNamespaceResolver();
		xPathResolver = new XPathResolver(namespaceResolver);
		xPathResolver.setUseSaxon(true);

		xpath = getAttrValNotNull("xpath");

		CodeItem cob = getCI("namespaces");
		if (cob != null)
			cob.getChilds().forEach(x -> namespaceResolver.put(x.getKey(), x.getValue()));

		filterResponse = getAttrValBool("filterResponse", false);

		// When no "variables" item is configured, the map stays null and null is what setVariables
		// receives.
		CodeItem variablesResource = getCI("variables");
		if (variablesResource != null)
		{
			variables = new ConcurrentHashMap<>();
			variablesResource.getChilds().forEach(x -> variables.put(x.getKey(), x.getValue()));
		}

		xPathResolver.setVariables(variables);

	}

	public boolean filter(SusiTransactionData data, SusiFilterObject obj, STL l) throws CodeSystemException
	{
		SusiSoapTransactionData soapData = (SusiSoapTransactionData) data;
		boolean ret = false;

		try
		{
			l.info("Filtering based on XPathSoapFilter with xpath: " + xpath);

			// Going from the body to its owner document's root element means the expression is
			// evaluated against the Envelope, not the Body. With filterResponse false (the
			// default), the request message is used.
			Node node = (filterResponse ? soapData.soapRspMessage() : soapData.soapRqMessage()).getSOAPBody().getOwnerDocument().getDocumentElement();

			// The Boolean result is unboxed into ret. A null result would throw
			// NullPointerException here, which the catch below wraps.
			ret = xPathResolver.resolveSingleValue(node, xpath, Boolean.class);

			l.info("Filtering based on XPathSoapFilter with xpath result was: " + ret);
		}
		catch (Exception e)
		{
			// The cast at the top of filter is outside the try, so a non-SOAP transaction fails
			// with a plain ClassCastException rather than this wrapped exception.
			throw new CodeSystemException("Could not evaluate the xpath expression against the input document", e);
		}

		return ret;
	}

}
