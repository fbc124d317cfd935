package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoapUtil;

/**
 * This filter expects an event through SUSI that has an attached Soap Data Object.<br>
 * The TO value of the soap header is matched against the attribute 'soapTo' (or 'to'). The pattern can be any valid
 * regular expression supported by the standard Java class 'Pattern'.<br>
 * <br>
 * Example: <br>
 * 
 * <pre>
 * {@code
 * <susiSoapToContentInstanceFilter soapTo="CNT:TEST" key="SOAP_TO_CNT:TEST"/>
 * }
 * </pre>
 * <br>
 * Note: when there is no SOAP object available this filter returns 'false', unless 'soapTo' is not set or is one of
 * NULL, IS_NULL or NO_SOAP.
 * 
 */
public class SoapToContentInstanceFilter extends BaseSoapContentInstanceFilter {

	private static final long serialVersionUID = 1L;
	String soapTo;

	@Override
	public void afterInitCS() throws CodeSystemException{		
		super.afterInitCS();
		// 'soapTo' takes precedence; 'to' is read only when 'soapTo' is absent.
		this.soapTo = this.getAttrVal("soapTo", null);
		if (this.soapTo == null) {
			this.soapTo = this.getAttrVal("to", null);
		}
	}

	private String _getSoapTo(SusiSoapTransactionData data) throws CodeSystemException {
		try {
			// Any failure while reading the TO header is rethrown as a CodeSystemException, so the
			// filter fails instead of returning false.
			return STLSoapUtil.getSOAPHeaderTO(data.soapRqHeader(), true);
		}
		catch (Exception e) {
			throw new CodeSystemException(e.getLocalizedMessage(), e);
		}
	}

	public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException {
		boolean isTrace = l.shouldLog().trace();
		if (d instanceof SusiSoapTransactionData) {
			SusiSoapTransactionData data = (SusiSoapTransactionData)d;
			String to = this._getSoapTo(data);
			// String.matches needs the whole TO value to match the pattern, so "CNT:TEST" does not
			// match "CNT:TEST2". An invalid pattern throws here on the first SOAP transaction, not
			// at load time.
			if (this.soapTo != null && !to.matches(this.soapTo)) {
				if (isTrace) {
					l.trace("soapTo :" + to + " does NOT match :" + this.soapTo);
				}
				return false;
			}
			if (isTrace) {
				l.trace("soapTo :" + to + " does match :" + this.soapTo);
			}
			return true;
		}
		else {
			// An unset pattern and the keywords NULL, IS_NULL and NO_SOAP (any case) all pass a
			// non-SOAP transaction. Any other pattern rejects it.
			if (this.soapTo == null) {
				l.trace("NO soap transaction received - filter is  :" + this.soapTo + ", return true");
				return true;
			} else if (this.soapTo.equalsIgnoreCase("NULL")) {
				l.trace("NO soap transaction received - filter is  :" + this.soapTo + ", return true");
				return true;
			} else if (this.soapTo.equalsIgnoreCase("IS_NULL")) {
			    l.trace("NO soap transaction received - filter is  :" + this.soapTo + ", return true");
			    return true;
            } else if (this.soapTo.equalsIgnoreCase("NO_SOAP")) {
                l.trace("NO soap transaction received - filter is  :" + this.soapTo + ", return true");
                return true;
            }
			l.trace("NO soap transaction received - filter is  :" + this.soapTo + ", return false");
			return false;
		}
	}

}
