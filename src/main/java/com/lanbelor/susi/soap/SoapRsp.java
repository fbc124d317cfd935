/*
 * Holds a SOAP response message with two flags: shouldBeMultipart is fixed at construction, while
 * isMutlipart starts false and is changed only through isMultipart(boolean).
 */
package com.lanbelor.susi.soap;

import jakarta.xml.soap.SOAPMessage;

public class SoapRsp {
	
	private SOAPMessage soap = null;
	private boolean isMutlipart = false;
	private boolean shouldBeMultipart = false;
	
	public SoapRsp(SOAPMessage soap, boolean shouldBeMultipart)
	{
		this.shouldBeMultipart = shouldBeMultipart;
		this.soap = soap;
	}
	
	
	public SOAPMessage soap() {
		return soap;
	}
	
	public boolean isMutlipart() {
		return isMutlipart;
	}
    
    public boolean shouldBeMultipart() {
		return shouldBeMultipart;
	}
    
    public void isMultipart(boolean b){
    	isMutlipart = b;
    }
}
