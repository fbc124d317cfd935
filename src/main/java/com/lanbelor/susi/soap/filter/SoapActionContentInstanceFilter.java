package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * A filter implementation that takes the SOAP action into account.
 * 
 * The soapAction filter-value is used to check the SOAPAction of the transaction; it is
 * used as a regExpr. For transactions without SOAP, the filter matches only if no soapAction
 * is set or it is one of the special values "NULL", "IS_NULL" and "NO_SOAP".
 */
public class SoapActionContentInstanceFilter extends BaseSoapContentInstanceFilter{
	private static final long serialVersionUID = 1L;

	/**
	 * The `soapAction` filter value, or the `action` attribute when `soapAction` is absent; null
	 * means no filter is set.
	 */
	String soapAction;
	
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		// `soapAction` wins when both attributes are set; `action` is read only as a fallback.
		soapAction = getAttrVal("soapAction", null);
		if (soapAction == null) {
			// if soapAction is not set, fall back to the action attribute
			soapAction = getAttrVal("action", null);
		}
	}

	@Override
	public boolean filter(SusiTransactionData d, SusiFilterObject obj,
			STL l) throws CodeSystemException {
		boolean isTrace = l.shouldLog().trace();
		
		if (d instanceof SusiSoapTransactionData) {
			SusiSoapTransactionData t = (SusiSoapTransactionData)d;
			if (soapAction != null) {
				// String.matches must match the whole SOAPAction, not a substring, and recompiles
				// the pattern on every call.
				if (!t.soapActionRqStr().matches(soapAction)) {
					// SOAP-ACTION does not match filter, return false
					if (isTrace) l.trace("soapAction :"+t.soapActionRqStr()+" does NOT match :"+soapAction);
					return false;
				}
			}
			
			// Also reached when no filter is set, so then every SOAP transaction matches.
			if (isTrace) l.trace("soapAction :"+t.soapActionRqStr()+" does match :"+soapAction);
			return true;
			
		} else {
			// we are a transaction without SOAP - only matching if soapAction is null or one of the NULL/IS_NULL/NO_SOAP values
			if (soapAction != null && !soapAction.equalsIgnoreCase("NULL") && !soapAction.equalsIgnoreCase("IS_NULL") && !soapAction.equalsIgnoreCase("NO_SOAP") ) {
				// non SOAP-ACTION filter, test failed
				l.trace("NO soap transaction received - filter is  :"+soapAction+", return false");
				return false;
			}

			// Accepted when the filter is unset or is NULL, IS_NULL or NO_SOAP, compared ignoring
			// case.
			l.trace("NO soap transaction received - filter is  :"+soapAction+", return true");
			return true;
		}
		
	}

}
