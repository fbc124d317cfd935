package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * A sPath filter with a preconfigured path for SAML tokens in SOAP envelopes. E.g.
 * <code>
 * &lt;env:Envelope xmlns:env="http://www.w3.org/2003/05/soap-envelope" 
 * xmlns:saml2assert="urn:oasis:names:tc:SAML:2.0:assertion" 
 * xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" &gt;
 *   &lt;env:Header&gt;
 *      &lt;saml2assert:Assertion ...
 * </code>
 * Would match with the path
 * <code>
 * //Assertion[exists(@Version)]
 * </code>
 * 
 * <code>
 * I:Filter 
 * {
 *    nodeClass:SPathFilterSAMLMatch
 *    name:SAMLMatch 
 *    {
 *       path:[@Version]/@IssueInstant
 *    }
 * }
 * </code>
 */

public class AssertionSPathMatchingInstanceFilter extends SPathMatchingInstanceFilter
{
	private static final long serialVersionUID = 1L;

	@Override
	public void afterInitCS()
			throws CodeSystemException
	{
        path = getAttrValNotNull("path");
        
        
    	String pathExt = 
    			"env:Header" +
		        "[@xmlns:env='http://www.w3.org/2003/05/soap-envelope'" +
		        " /and/ @xmlns:sec='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'" +
		        " /and/ @xmlns:ds='http://www.w3.org/2000/09/xmldsig#'" +
		        " /and/ @xmlns:xs='http://www.w3.org/2001/XMLSchema'" +
		        " /and/ @xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion'" +
		        "]" + 
		        "/sec:Security/saml2:Assertion/";

        // Must come before super.afterInitCS(), which reads "path" again and compiles that value.
        setAttribute("path", pathExt + path);
        super.afterInitCS();

	}
}
