/*
 * Builds the SOAP view of an HTTP transaction and forwards its request to another web service
 * endpoint. The constructor resolves a logical service and action once, using fallbacks, and
 * caches both in the transaction data next to the request's SOAP action. The overridden accessors
 * cast the base objects to their SOAP subtypes. setForwardTo caches the forward action, SOAP type
 * and response action, which the shortest forwardSoapRequest overload reads back before passing
 * through to the full overload. The full overload sends the body as MTOM or plain SOAP through a
 * new SusiSoapClient and marks whether the reply is multipart.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;

import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * The overridden accessors cast, so the transaction, service and data passed in must be the SOAP
 * subtypes, or those calls throw ClassCastException.
 */
public class SusiSoapTransactionInstance
		extends SusiHttpTransactionInstance
{	
	/**
	 * Resolved once in the constructor and cached in the data under the key "logicalService".
	 */
	private final String logicalService;
	/**
	 * Stays null when neither attribute is set and the request has no SOAP content.
	 */
	private final String logicalAction;
	
	public SusiSoapTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service)
			throws SException
	{
		super(data, transaction, stl, service);
		
		// Transaction attribute first, then the service attribute, then the service key; with no
		// attribute on either, a service keyed "X" gets logical service "X".
		String logService = transaction().getAttrVal("logicalService", null);
		if (logService == null)
		{
			logService = service().getAttrVal("logicalService", null);
		}
		if (logService == null)
		{
			logService = service().getKey();
		}
		
		this.logicalService = logService;

		String logAction = transaction().getAttrVal("logicalAction", null);
		if (logAction == null)
		{
			logAction = service().getAttrVal("logicalAction", null);
		}
		// When present, the action info's display text replaces the raw SOAP action; both are
		// skipped when there is no request content.
		if (logAction == null && data().soapRqContent() != null)
		{
			logAction = data().soapRqContent().getSoapAction();
			if (data().soapRqContent().getActionInfo() != null)
			{
				logAction = data().soapRqContent().getActionInfo().getDisplay();
			}
		}
		this.logicalAction = logAction;
		// Later steps read these values back from the data by key rather than from this instance.
		data().storeCachedObject("logicalService", logicalService());
		data().storeCachedObject("logicalAction", logicalAction());
		// Only cached when request content exists, unlike the two logical values above.
		if (data().soapRqContent() != null)
		{
			data().storeCachedObject("SoapRequestAction", data().soapRqContent().getSoapAction());
		}
	}

	@Override
	public SusiSoapTransaction transaction()
	{
		return (SusiSoapTransaction)super.transaction();
	}
	
	@Override
	public STLSoap stl()
	{
		return super.stl();
	}
	
	@Override
	public SusiSoapService service()
	{
		return (SusiSoapService)super.service();
	}

	@Override
	public SusiSoapTransactionData data()
	{
		return (SusiSoapTransactionData)super.data();
	}

	public final String logicalAction()
	{
		return logicalAction;
	}
	
	public final String logicalService()
	{
		return logicalService;
	}

	/**
	 * A configuration lookup error becomes an SException with the hierarchy info. A URL with no
	 * configured endpoint falls back to the caller's client endpoint, and a null client endpoint
	 * is an error.
	 */
	public final WSE wse4Url(String url, STL stl, WSE clientWse)
			throws SException
	{
		WSE wse;
		
		try
		{
			wse = transaction().filter().wsEndoint4Url(url);
		}
		catch (CodeSystemException e)
		{
			throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, 
					"'wsEndoint4Url' " + e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
		}
		
		if (wse == null)
		{
			if (stl.shouldLog().trace() == true)
			{
				stl.trace("WSE for URL :" + url + ", NOT found via wsEndoint4Url use default "
						+ "'clientWse' configuration");
			}
			
			if (clientWse == null)
			{
				throw new SException(SExceptionInfo.ClientWSECfgIsNull, 
						"unable to create WSEWrapped for url :" + url, 
						transaction().buildCfgHierarchyInfo());
			}
			
			// Reuses the default client endpoint settings, bound to this URL.
			return new WSEWrapped(clientWse, url);
		}
		else
		{
			if (stl.shouldLog().trace() == true)
			{
				stl.trace("WSE for URL :" + url + ", FOUND via wsEndoint4Url - use it");
			}
		}

		return wse;
	}
	
	/**
	 * Checks each content-type header value for "multipart/related", ignoring case. For example
	 * "Multipart/Related; type=..." gives true, while a null message, null headers or no such
	 * header give false.
	 */
	public static final boolean isMultipartSoap(SOAPMessage soap)
	{
		if (soap != null && soap.getMimeHeaders() != null)
		{
			String[] contentType = soap.getMimeHeaders().getHeader("content-type");
			if (contentType != null)
			{
				for (String ct : contentType)
				{
					if (ct.toLowerCase().contains("multipart/related"))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The "ForwardToMtom" key holds the whole SOAP type enum, not a boolean; forwardSoapRequest
	 * compares it with MTOM.
	 */
	public final void setForwardTo(WSE wse, String forwardAction, String rspAction,
			SusiHttpTransactionData.SusiSoapType type)
					throws SException
	{
		super.setForwardTo(wse);

		data().storeCachedObject("ForwardToAction", forwardAction);
		data().storeCachedObject("ForwardToMtom", type);
		data().storeCachedObject("ForwardRspAction", rspAction);
	}
	
	/**
	 * Throws NoForardToWsePropFound instead of returning null when no endpoint is cached.
	 */
	public final WSE forwardToWseNN()
			throws SException
	{
		WSE wse = (WSE)data().getCachedObject("ForwardToWse");
		
		if (wse == null)
		{
			throw new SException(SExceptionInfoSoap.NoForardToWsePropFound, 
					transaction().buildCfgHierarchyInfo());
		}
		
		return wse;
	}
	
    /**
     * Uses the action and type cached by setForwardTo; if either comes back null, the full
     * overload falls back to the request's own action and SOAP type.
     */
    public final SoapRsp forwardSoapRequest(WSE wse, Element[] assertions)
    		throws SException
	{
		return forwardSoapRequest(wse, 
				assertions,
				(String)data().getCachedObject("ForwardToAction"),
				(SusiHttpTransactionData.SusiSoapType)data().getCachedObject("ForwardToMtom"));
	}
	
	public final SoapRsp forwardSoapRequest(WSE wse, Element[] assertions, String rqAction,
			SusiHttpTransactionData.SusiSoapType soapType)
	    throws SException
	{
		// Forwards the original request body root with no message creator callback.
		return forwardSoapRequest(wse, assertions, rqAction, soapType, data().soapRqBodyRootElem(), null);
	}
	
	public final SoapRsp forwardSoapRequest(WSE wse, Element[] assertions, String rqAction,
			SusiHttpTransactionData.SusiSoapType soapType, 
			Element bodyElem, SoapMsgCreatorCallBack soapCreationCallBack)
			    throws SException
	{
		// For example, a null rqAction makes the forward reuse the incoming request's SOAP action
		// string.
		final String usedAction = rqAction != null ? rqAction : data().soapActionRqStr();
		if (soapType == null)
		{
			soapType = data().soapType();
		}
		final boolean useMtom = soapType == SusiHttpTransactionData.SusiSoapType.MTOM;
		final SusiSoapClient client = new SusiSoapClient(wse, assertions, stl(), data());
		client.soapMsgCreatorCallBack(soapCreationCallBack);
		final SoapRsp rsp;
		// MTOM forwards take the attachments of the incoming request message along; plain forwards
		// pass whether an empty SOAP response is accepted.
		if (useMtom == true)
		{
			rsp = client.processSoapMultipart(bodyElem, usedAction, 
					data().soapAttachements(data().soapRqMessage(), stl()));
		}
		else
		{
			rsp = client.processSoap(bodyElem, usedAction, data().isEmptySoapResponse());
		}
		
		// The flag is set on the response before it is returned, so callers can check how the
		// reply was encoded.
		final boolean rspMTOM = isMultipartSoap(rsp.soap());
		rsp.isMultipart(rspMTOM);

		// A mismatch in either direction is only logged as a warning; the response is still
		// returned.
		if (useMtom == true && rspMTOM == false)
		{
			stl().warn("Forwarded multipart request and received no multipart response for"
					+ " action :" + data().soapActionRqStr() + " from WSE :" + wse);
		}
		if (useMtom == false && rspMTOM == true)
		{
			stl().warn("Forwarded simple soap request and received multipart response for"
					+ " action :" + data().soapActionRqStr() + " from WSE :" + wse);
		}
		
		return rsp;
	}
	
    /**
     * True only when the incoming request's SOAP type is MTOM.
     */
    public boolean isMultiplartRequest()
	{
		return data().soapType() == SusiHttpTransactionData.SusiSoapType.MTOM;
	}
}
