/*
 * Extracts string values from the SOAP request by evaluating a configured XPath expression against
 * the envelope root. It returns either a single value or a list, each passed through the base
 * class's mapValue. afterInitCS must run before either resolve method, because it builds the
 * Saxon-backed XPathResolver with the configured namespace prefixes and optional variables.
 * Evaluation failures become an SException carrying UNABLE_TO_EXTRACT_XPATH_VALUE and the
 * configuration hierarchy info. main performs the required order by hand: set attributes, call
 * afterInitCS, then resolve against a message loaded from a file.
 */
package com.lanbelor.susi.soap.resolver;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class XPathValueResolver extends ValueResolverBase<Object>
{
	/**
	 * Marks a failed extraction as an ERROR-level client fault that may be returned externally in
	 * a protocol-specific form.
	 */
	public static final SExceptionInfo UNABLE_TO_EXTRACT_XPATH_VALUE = new SExceptionInfo(
			STLLevel.ERROR,
			"Unable to extract value using XPATH",
			ExceptionPrefix.SOAP, "UNABLE_TO_EXTRACT_XPATH_VALUE",
			SExceptionInfo.ClientServerFault.CLIENT, SExceptionInfo.ExternalReturnable.YES, SExceptionInfo.ProtocolSpecificError.YES);

	private static final long serialVersionUID = 1L;

	private String xpath;

	private XPathResolver xPathResolver;

	/**
	 * Stays null unless a "variables" item is configured; null is then passed to setVariables.
	 */
	private ConcurrentHashMap<String, String> variables = null;
	
	@Override
   public void afterInitCS() throws CodeSystemException
   {
		super.afterInitCS();

		XMLNamespaceResolver namespaceResolver = new XMLNamespaceResolver();
		xPathResolver = new XPathResolver(namespaceResolver);
		xPathResolver.setUseSaxon(true);

		// Only the "xpath" attribute is read with the not-null accessor; namespaces and variables
		// are optional.
		xpath = getAttrValNotNull("xpath");

		CodeItem cob = getCI("namespaces");
		if (cob != null)
			cob.getChilds().forEach(x -> namespaceResolver.put(x.getKey(), x.getValue()));

		CodeItem variablesResource = getCI("variables");
		if (variablesResource != null)
		{
			variables = new ConcurrentHashMap<>();
			variablesResource.getChilds().forEach(x -> variables.put(x.getKey(), x.getValue()));
		}

		xPathResolver.setVariables(variables);
   }

	@Override
	public String resolveValue(SusiTransactionData data, Object instanceMap, STL stl) throws SException
	{
		SusiSoapTransactionData soapData = (SusiSoapTransactionData) data;

		String value = null;

		try
		{
			// Only the request message is read here; unlike XPathSoapFilter, there is no option to
			// evaluate against the response.
			value = xPathResolver.resolveSingleValue(soapData.soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement(), xpath);

		}
		catch (Exception e)
		{
			// Any failure, including one from a missing body, is reported with the cause's message
			// and the configuration path. The cast above sits outside the try and is not wrapped.
			throw new SException(UNABLE_TO_EXTRACT_XPATH_VALUE, e.getMessage(), buildCfgHierarchyInfo(), e);
		}

		return mapValue(value, stl);
	}

	/**
	 * Same steps as resolveValue, but asks the resolver for every match and passes the list to the
	 * list overload of mapValue.
	 */
	public List<String> resolveValueList(SusiTransactionData data, Object instanceMap, STL stl) throws SException
	{
		SusiSoapTransactionData soapData = (SusiSoapTransactionData) data;

		List<String> values = null;

		try
		{
			values = xPathResolver.resolveValues(soapData.soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement(), xpath);

		}
		catch (Exception e)
		{
			throw new SException(UNABLE_TO_EXTRACT_XPATH_VALUE, e.getMessage(), buildCfgHierarchyInfo(), e);
		}

		return mapValue(values, stl);
	}

	public SusiValuesResolver.ValuesResolverType type()
	{
		return SusiValuesResolver.ValuesResolverType.XML;
	}

	/**
	 * Attributes must be set before afterInitCS, since afterInitCS reads "xpath" from them. The
	 * example expression uses the *:name wildcard-namespace form from XPath 2.0, which relies on
	 * the Saxon setting, and string() makes the result a single string.
	 */
	public static void main(String[] args)
	{
		try
		{
			SOAPMessage soap = getMessage("/Users/jdoe/Documents/workspaces/SVN-TRUNCK/SusiSecurity/unsigned.xml");
			
			SusiTransactionData data = new SusiSoapTransactionData(SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_2, SusiHttpTransactionData.SusiSoapSyncAsync.SYNC, null, null, "something", null, soap, null);
			
			XPathValueResolver resolver = new XPathValueResolver();
			
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("key", "something");
			attributes.put("xpath", "string(//*:RequestSecurityToken/*:Claims/*:ClaimType[@name='urn:tiani-spirit:sts:2016:xt-claims:username']/*:ClaimValue/text())");
			

			resolver.setAttributes(attributes);
			
			resolver.afterInitCS();

			// Passing null for instanceMap works because resolveValue never reads that argument;
			// STLSysOut is used as the logger.
			String value = resolver.resolveValue(data, null, new STLSysOut());
			
			System.out.println("value:" + value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static SOAPMessage getMessage(String path) throws Exception
	{
		// "SOAP 1.2 Protocol" selects the SOAP 1.2 message factory. The whole file is read into
		// memory and parsed with empty MIME headers, as a bare envelope.
		MessageFactory factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
		return factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
	}
}
