/*
 * Describes one configured SOAP action. After the code-system initialisation it takes the request
 * action from its key, the response action from its value, and the request and response namespaces
 * and root elements from attributes.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Represents one action which can be accessed via SusiSoapService
 */
public class SusiSoapAction extends SusiResourceImpl {

	private static final long serialVersionUID = 1L;
	
	private String rspAction;
	private String rqAction;
	private String rspNS;
	private String rspRootElem;
	private String rqNS;
	private String rqRootElem;

	@Override
	public void afterInitCS() throws CodeSystemException {
	rqAction = getKey();
	
	// Example: the key "SQuot_urn:a_SQuot" becomes "\"urn:a\"", and the new value is written back
	// into the key attribute. Every occurrence of either marker is replaced.
	if ( rqAction.startsWith("SQuot_") )
	{
		rqAction = rqAction.replaceAll("SQuot_", "\"");	
		rqAction = rqAction.replaceAll("_SQuot", "\"");	
		
		setAttribute("key", rqAction);
	}

	rspAction = getValue();			
	
	// Attributes that are not configured leave these fields null; the NotNull getters below and
	// the service's optional check depend on that.
	rspNS = getAttrVal("rspNS", null);			
	rspRootElem = getAttrVal("rspRootElem", null);			

	rqNS = getAttrVal("rqNS", null);			
	rqRootElem = getAttrVal("rqRootElem", null);			

	}

	/**
	 * @return the rqAction
	 */
	public String rqAction() {
		return rqAction;
	}
	
	/**
	 * @return the rspAction
	 */
	public String rspAction() {
		return rspAction;
	}

	/**
	 * @return the rspNS
	 */
	public String rspNS() {
		return rspNS;
	}

	/**
	 * @return the rspRootElem
	 */
	public String rspRootElem() {
		return rspRootElem;
	}

	/**
	 * @return the rqNS
	 */
	public String rqNS() {
		return rqNS;
	}
	
	/**
	 * @return the rqRootElem
	 */
	public String rqRootElem() {
		return rqRootElem;
	}
	
	/**
	 * Throws instead of returning null; the message names the response action.
	 */
	public String rspNSNotNull() throws CodeSystemException {
		if( rspNS == null ) {
			throw new CodeSystemException("rspNS for action :"+rspAction+" is NULL");
		}
		return rspNS;
	}
	
	public String rspRootElemNotNull() throws CodeSystemException {
		if( rspRootElem == null ) {
			throw new CodeSystemException("rspRootElem for action :"+rspAction+" is NULL");
		}
		return rspRootElem;
	}

}
