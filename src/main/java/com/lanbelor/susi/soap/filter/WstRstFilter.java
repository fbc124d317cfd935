/*
 * Decides whether a SOAP transaction passes by comparing the request body's ws-trust TokenType and
 * RequestType text with configured values. afterInitCS must run first: it turns blank attributes
 * into null and prefixes requestType with the namespace. filter then checks each configured value
 * in turn and passes only if all of them match.
 */
package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoapUtil;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;

import java.io.IOException;

/**
 * Filter for SUSI transactions that contain WST RST (Request Token). Note: The extracting is Namespace sensitive.
 * 
 * The following attributes are recognized:
 * <ul>
 * <li>tokenType - compared with the wst:TokenType element of the request.</li>
 * <li>requestType - appended to the wst namespace http://docs.oasis-open.org/ws-sx/ws-trust/200512/ and compared with the wst:RequestType element of the request.</li>
 * </ul>  
 */
public class WstRstFilter extends BaseSoapContentInstanceFilter {
	
	private static final long serialVersionUID = 1L;
	private static final String NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	private String tokenType;
	private String requestType;
	
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();

		// an empty value is treated the same as "not set"
		tokenType = getAttrVal("tokenType", null);
		// trim() means a value made only of spaces also counts as unset.
		if (tokenType != null && tokenType.trim().length() == 0) {
			tokenType = null;
		}
		requestType = getAttrVal("requestType", null);
		if (requestType != null && requestType.trim().length() == 0) {
			requestType = null;
		} else if (requestType != null) {
			// A configured "Issue" becomes NS + "/Issue", so it is compared with the full
			// RequestType URI found in the request.
			requestType = NS + "/" + requestType;
		}
	}

	
	@Override
	public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l)
			throws CodeSystemException {
		
		l.debug(buildCfgHierarchyInfo()+" start to filter RST request");
		// Starts true so that a filter with neither attribute set passes every transaction; a
		// failed check clears it, and the later check still runs and logs.
		boolean matching = true;

		SusiSoapTransactionData data = (SusiSoapTransactionData)d;
		try{
			SOAPBody body = data.soapRqBody();
			if (tokenType != null) {
				String rstTokenType = STLSoapUtil.getSingleElemTextContent(NS, "TokenType", body, true, true);
				// Comparison is exact and case-sensitive, and a null result from the lookup never
				// equals the configured value.
				if (tokenType.equals(rstTokenType)) {
					if (l.shouldLog().trace()) l.trace("RST_TokenType is matching ["+rstTokenType+"]"); 
				} else {
					if (l.shouldLog().trace()) l.trace("RST_TokenType ["+rstTokenType+"] is NOT matching ["+tokenType+"]");
					matching = false;
				}
			} else {
				if (l.shouldLog().trace()) l.trace("tokenType filter is not set");
			}
			if (requestType != null) {
				String rstRequestType = STLSoapUtil.getSingleElemTextContent(NS, "RequestType", body, true, true);
				if (requestType.equals(rstRequestType)) {
					if (l.shouldLog().trace()) l.trace("RST_RequestType is matching ["+rstRequestType+"]"); 
				} else {
					if (l.shouldLog().trace()) l.trace("RST_RequestType ["+rstRequestType+"] is NOT matching ["+requestType+"]");
					matching = false;
				}
			} else {
				if (l.shouldLog().trace()) l.trace("requestType filter is not set");
			}
		}catch(SOAPException e){
			throw new CodeSystemException(e);
		}catch(IOException e){
			throw new CodeSystemException(e);
		} catch (SException e) {
			throw new CodeSystemException(e);
		}
		l.trace("RST_TokenType return "+matching);
		return matching;
	}

}
