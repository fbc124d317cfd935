package com.lanbelor.susi.soap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Service configuration resource that gives named access to its attributes and to the
 * SupportedActions child.
 */
public class SusiSoapServiceCfg extends SusiResourceImpl {
	// ********************************************************************
	// member variables
	// ********************************************************************
	
	private static final long serialVersionUID = 1L;

	private SusiResource supportedActions;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		
		// Resolved once at init; it stays null if the SupportedActions resource is missing, and
		// callers check for that.
		this.supportedActions = this.filter().resource("SupportedActions");
	}
	
	/**
	 * return target namespace
	 */
	public String targetNS() {
		// Like the other getters, this returns the raw attribute value, which may be null when it
		// is not configured.
		return this.getAttrVal("targetNS");
	}
	
	/**
	 * Gives back the WSDL path if a file is attached.
	 * @return - the WSDL path if there is a file attached.
	 */
	public String wsdlPath() {
		return this.getAttrVal("wsdlPath");
	}
	
	/**
	 * Delivers the name of the wsdl file if there is one.
	 * @return - String containing the wsdl filename or null.
	 */
	public String wsdlName() {
		return this.getAttrVal("wsdlName");
	}
	
	
	/**
	 * Returns a ResourceObject containing all actions that will be handled.
	 * @return - a ResourceObject containing the actions that are supported.
	 */
	public SusiResource supportedActions() {
		return this.supportedActions;
	}
	
}
