/*
 * Adds SOAP handling to the HTTP service. After the code-system initialisation it loads the
 * "SoapServiceCfg" resource and can check that every configured action has a response namespace
 * and root element. Actions are found by their request action in that configuration. For SOAP
 * transactions, handleExceptions turns the first recorded exception into a SOAP fault, using a 1.1
 * or 1.2 layout to match the request, and stores it as the transaction's response message.
 * afterInitCS must run before serviceCfg or action are used, because cfg is null until then.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultCode;
import com.lanbelor.soap.fault.FaultDetail;
import com.lanbelor.soap.fault.FaultNode;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.fault.FaultRole;
import com.lanbelor.soap.fault.FaultSubcode;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapUtil;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SusiSoapService extends SusiHttpService {

	private static final long serialVersionUID = 1293834927005766195L;
	private SusiSoapServiceCfg cfg;
	
	protected boolean actionRspNsAndRootElemRequired = false; // Specifies if each action imported from serviceCfg has to have rspNSs and rspRootElems.
												// If some of them are not there an exception will be thrown during afterInitCS().
	
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		
		// Until this runs, serviceCfg() returns null and action() fails with a
		// NullPointerException.
		this.cfg = (SusiSoapServiceCfg) filter().resource("SoapServiceCfg");
		
		// The flag is read only here, so it has to be set before afterInitCS runs in order to take
		// effect.
		if( actionRspNsAndRootElemRequired )
			checkActionRspNSAndRootElemeNotNull();
	}
	
	protected void checkActionRspNSAndRootElemeNotNull() throws CodeSystemException {
		// Without an action list there is nothing to check.
		if( serviceCfg().supportedActions() == null ) return;
		
		@SuppressWarnings("unchecked")
		IteratorCOB<SusiSoapAction> it = (IteratorCOB<SusiSoapAction>) new IteratorCOBImpl(serviceCfg().supportedActions().getChilds(),
				new COBIteratorFilter[] { new COBIteratorFilterClass(SusiSoapAction.class) });

		List<SusiSoapAction> actions = it.getList();

		// Stops at the first action that lacks rspNS or rspRootElem. Response namespaces are
		// checked before root elements.
		for ( SusiSoapAction a : actions) 
		{
			if( a.rspNS() == null ) {
				throw new CodeSystemException("NO response nameSpace (rspNS) configured for action :"+a.buildCfgHierarchyInfo()+", and service :"+buildCfgHierarchyInfo());
			}
			if( a.rspRootElem() == null ) {
				throw new CodeSystemException("NO response rootElement (rspRootElem) configured for action :"+a.buildCfgHierarchyInfo()+", and service :"+buildCfgHierarchyInfo());
			}
		}
	}

	/**
	 * Hook for a service specific response message to an unsupported SOAP action.
	 * The default implementation returns NULL.
	 */
	protected SOAPMessage soapActionNotSupported( SusiSoapTransactionData trans ) throws SOAPException
	{
		return null;
	}	
	
	public SusiSoapServiceCfg serviceCfg() {
		return cfg;
	}
	
	public boolean actionSupported( String rqAction ) throws SException {
		SusiSoapAction action = action(rqAction);
		
		// An action that is missing, either because there is no action list or because no entry
		// matches, yields null and is reported as unsupported. So is an action that is present but
		// not active.
		if ( action != null && action.active())
			 return true;		
						
		return false;
	}
	
	public SusiSoapAction action(String rqAction) throws SException {
		try
		{
			// Without an action list no action is supported.
			if( serviceCfg().supportedActions() == null ) return null;
			// The entry is cast, so a configured child of another type causes a ClassCastException
			// here.
			return (SusiSoapAction)serviceCfg().supportedActions().getCI(rqAction);
		}
		catch(CodeSystemException e)
		{
			// Configuration access errors are rethrown as SException with
			// UnableToAccessConfigEntry and this service's hierarchy info.
			throw new SException(SExceptionInfo.UnableToAccessConfigEntry, e.getMessage(), buildCfgHierarchyInfo(), e);
		}
	}
	
	
	  // try to handle exceptions
	
	@Override
	public HandlerTerminationCondition handleExceptions(
			SusiTransactionInstance trans, boolean partialErrors) throws SException {

		// Transactions that are not SOAP transactions get the inherited HTTP handling.
		if ( trans instanceof SusiSoapTransactionInstance )
		{
			SusiSoapTransactionInstance tSoap = (SusiSoapTransactionInstance)trans;
			
			try{
					List<SException> liste = partialErrors ? trans.partialExceptions() : trans.exceptions(); 
					
					if ( liste.size() > 0 )
					{
						// Only the first exception becomes a fault; the others appear only in the
						// warning.
						if ( liste.size() > 1 )
							trans.stl().warn("handleExceptions - having multiple exceptions but only able to handle one with SoapFault, returning first one");
						
						tSoap.data().soapRspMessage ( 
									       createSoapFault(liste.get(0), (SusiSoapTransactionData)trans.data(), (STLSoap)trans.stl())
									);
						// With an empty list, or when building the fault throws (the failure is
						// logged above), the result is CONTINUE and no fault response is set.
						return HandlerTerminationCondition.ERROR_HANDLING_DONE;
					}
			}
			catch(Exception e)
			{
				trans.stl().error(e);
			}
			
			return HandlerTerminationCondition.CONTINUE;
		}
		
		return super.handleExceptions(trans, partialErrors);
	}
	
	/**
	 * Converts the exception to its external form. When internal info may not be returned, info
	 * marked ExternReturnable.NO is replaced by SoapProcessingFailed and the exception is rebuilt
	 * with this service's key. The custom objects are copied over, so a SoapFaultDetailElement
	 * still reaches the 1.2 fault detail.
	 */
	public SOAPMessage createSoapFault (SException exception, SusiSoapTransactionData data, STLSoap l ) throws Exception
	{
			exception = exception.toExternalException(returnInternalExceptionInfo(), getDefaultExternalableException(), l);
			
			SExceptionInfoBase eInfo = exception.getInfo(); 
			
			if ( !returnInternalExceptionInfo()) // info not allowed to be returned to external services, only return generic 'ProcessingFailed' info
			{
				if( eInfo.getExternReturnable() == SExceptionInfo.ExternalReturnable.NO ){
					l.info("The Exception Info '" +eInfo.toString()+ "' is not allowed to be returned to external services, return generic 'SoapProcessingFailed' info");
					eInfo = SExceptionInfoSoap.SoapProcessingFailed;
				}
				Map<String, Object> cm = exception.getCustomObjMap();	// keep the custom objects for the new exception
					
				exception = new SException(eInfo, getKey());
				exception.getCustomObjMap().putAll(cm);		
			}
			
		
			ArrayList<SException> list = new ArrayList<>();
			list.add(exception);
			
		return createSoapFault(list, getKey(), data, l);
	}
	
	private static SOAPMessage createSoapFault(ArrayList<SException> errorList, String service, SusiSoapTransactionData data, STLSoap l) throws Exception
	{
		// Every version other than SOAP1_2 gets a SOAP 1.1 fault.
		if( data.soapVersion() == SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_2 ){
			return createSoapFault1_2(errorList, service, data, l);
		}else{
			return createSoapFault1_1(errorList, service, data, l);
		}
	}
	
	private static SOAPMessage createSoapFault1_1(ArrayList<SException> errorList, String service, SusiSoapTransactionData data, STLSoap l) throws Exception
	{
		l.info("createSoapFault1_1 service :"+service );
		
		// createSoap needs a body document, so a placeholder is passed; its root element is
		// removed from the body right afterwards, leaving room for the fault built below.
		Document dummy = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Fault", null);		

		SoapEndpoint endpoint = new SoapEndpoint(data.httpRqContent().getRemoteAddr(), "SOAP 1.1 Protocol");
		SoapParameter soap_parameter = new SoapParameter
	 		   (endpoint, "http://www.w3.org/2005/08/addressing/soap/fault", null, null, null, null);
		
		SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, dummy);
		
		
			
		Element body = soapMsg.getSOAPBody();	
		body.removeChild(STLSoapUtil.getSingleBodyRootElem(body, false));
		
		// The fault is built in a separate DOM document and imported deeply into the message's
		// document, because DOM nodes cannot be appended across documents.
		Document fault = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Fault", null);		
		Element code = fault.createElementNS(null, "faultcode");
		// faultcode is "SOAP-ENV:" plus the info code. faultstring is the info text plus the
		// exception text in brackets when present, e.g. "Failed [timeout]".
		code.setTextContent("SOAP-ENV:"+errorList.get(0).getInfo().getCode());
		fault.getDocumentElement().appendChild(code);
		Element string = fault.createElementNS(null, "faultstring");  
		string.setTextContent(errorList.get(0).getInfo().getText() + (errorList.get(0).getText() != null?" ["+errorList.get(0).getText()+"]":""));
		fault.getDocumentElement().appendChild(string);
		Element actor = fault.createElementNS(null, "faultactor");  
		// faultactor carries the service key passed in.
		actor.setTextContent(service);
		fault.getDocumentElement().appendChild(actor);
		body.appendChild(body.getOwnerDocument().importNode(fault.getDocumentElement(), true));
		
		// Replaces a Content-Type set before on the HTTP response.
		data.httpRsp().setHeader("Content-Type", "text/xml;action=\"http://www.w3.org/2005/08/addressing/fault\";charset=utf-8");
		return soapMsg;
	}
	
	private static SOAPMessage createSoapFault1_2(ArrayList<SException> errorList, String service, SusiSoapTransactionData data, STLSoap l) throws Exception
	{
		SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint(data.httpRqContent().getRemoteAddr(), "SOAP 1.2 Protocol", (Element)null);
		// Unlike the 1.1 fault, this one carries the request's message ID and remote address.
		SoapParameter soap_parameter = new SoapParameter
	 		   (endpoint, "http://www.w3.org/2005/08/addressing/fault", null, data.soapRqContent().getMsgID(), data.httpRq().getRemoteAddr(), null);
		
		Fault fault = new Fault();
		// The code is "fault:Receiver" for server-side info and "fault:Sender" otherwise.
		FaultCode code = new FaultCode("fault"+(errorList.get(0).getInfo().getClientServer()==SExceptionInfo.ClientServerFault.SERVER?":Receiver":":Sender"));
		final CodeObject cob = errorList.get(0).getInfo().cob();
		/*
		 *  Der Node subcode wird nur übertragen wenn:
		 *  1. die @addSubCode Eigenschaft auf TRUE gesetzt ist oder nicht existiert
		 *  oder
		 *  2. kein CodeObject vorhanden ist (cob == null)
		 * */
		if( cob == null || cob.getAttrValBool("addSubCode", true) ){
			FaultSubcode subcode = new FaultSubcode(errorList.get(0).getInfo().getCode());
			code.addSubcode(subcode);
		}
		fault.addCode(code);
		fault.addReason(new FaultReason("en-US", errorList.get(0).getInfo().getText() + (errorList.get(0).getText() != null?" ["+errorList.get(0).getText()+"]":"")));
		// getLocalHost can throw UnknownHostException. It propagates to handleExceptions, which
		// logs it and continues without a fault.
		fault.addNode(new FaultNode(InetAddress.getLocalHost().getHostName()));
		fault.addRole(new FaultRole(service));
		
		// The custom object under this key must be an Element; any other type fails the cast.
		Element faultDetail = (Element) errorList.get(0).getCustomObjMap().get("SoapFaultDetailElement");
		
		if(faultDetail!=null){
			fault.addDetail(new FaultDetail(faultDetail));
		}
		
		// A multipart request gets a multipart fault response with no attachments.
		if (data.isMultipart()){
			return new SoapMessageCreator().createSoapAttachment(soap_parameter, fault.getDocument(), new SoapAttachment[0]);
		}else{
			return new SoapMessageCreator().createSoap(soap_parameter, fault.getDocument());
		}
	}
}
