package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * a SPathNotMatchingInstanceFilter with a preconfigured path for SAML tokens in SOAP envelopes. E.g.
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
 * <code>
 * I:Filter 
 * {
 *    nodeClass:SPathFilterSAMLNoMatch
 *    name:fncPullNoRawFormatCheck 
 *    {
 *        path:...
 *    }
 * }
 * </code>
 */
public class AssertionSPathNotMatchingInstanceFilter extends SPathNotMatchingInstanceFilter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Same prefixing as the matching SAML filter, but the inherited filter result is inverted. It
	 * is true only when no node is found under the Assertion.
	 */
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

        // The attribute is overwritten before the parent reads it back. If this ran a second time,
        // the prefix would be applied twice.
        setAttribute("path", pathExt + path);
        super.afterInitCS();
	}
}
