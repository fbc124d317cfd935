/*
 * Copies values out of an XML node into the transaction's cached objects, using XPath expressions
 * configured in the 'mapping' resource with one result key per expression. classLoaded loads the
 * key-to-expression table and builds the resolver. execute asks the subclass for the node,
 * extracts the values and then continues the handler chain. Expressions can use the env, saml2,
 * wsse and hl7v3 prefixes registered in the static block.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import java.util.Hashtable;

import org.w3c.dom.Node;

public abstract class ContextXPathExtractor<T extends SusiHttpTransactionInstance>
		extends SusiHandlerExecutionCallBack<T> {

	/**
	 * Shared by every instance; the prefixes are registered once, when the class loads.
	 */
	private static final XMLNamespaceResolver namespaceResolver = new XMLNamespaceResolver();

	static {
		namespaceResolver.put("env", "http://www.w3.org/2003/05/soap-envelope");
		namespaceResolver.put("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
		namespaceResolver.put("wsse",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		namespaceResolver.put("hl7v3", "urn:hl7-org:v3");
	}

	protected Hashtable<String, String> transactionXPathExtractors;
	protected XPathResolver xpathResolver;

	public ContextXPathExtractor() {

		transactionXPathExtractors = new Hashtable<String, String>();
	}

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		transactionXPathExtractors.clear();

		SusiResource mappingResource = handler().filter().resource("mapping", false);

		if (mappingResource != null) {
			for (CodeObject obj : mappingResource.getChilds()) {
				transactionXPathExtractors.put(obj.getKey(), obj.getValue());
			}
		}

		xpathResolver = new XPathResolver(namespaceResolver);
		// useSaxon defaults to false.
		xpathResolver.setUseSaxon(handler().getAttrValBool("useSaxon", false));
	}

	@Override
	public HandlerTerminationCondition execute(T trans) throws SException {

		extract(getNode(trans), trans);

		return HandlerTerminationCondition.CONTINUE;
	}

	protected abstract Node getNode(T trans) throws SException;

	protected void extract(Node node, SusiHttpTransactionInstance trans) throws SException {

		// A null node from the subclass means nothing is extracted and nothing fails.
		if (transactionXPathExtractors != null && node != null) {

			for (String key : transactionXPathExtractors.keySet()) {

				try {
					String value = xpathResolver.resolveSingleValue(node, transactionXPathExtractors.get(key));

					// An expression that yields null leaves any earlier value under that key
					// untouched.
					if (value != null) {
						trans.data().cachedObjects().put(key, value);
					}

				} catch (Exception exp) {
					// One failing expression stops the remaining ones, and keys already written in
					// this call stay in the cache.
					throw new SException(SExceptionInfo.GenericProcessingException,
							"Unable to extract the XPath Element", handler().buildCfgHierarchyInfo(), exp);
				}
			}
		}
	}
}
