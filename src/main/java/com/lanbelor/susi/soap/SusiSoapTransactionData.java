/*
 * Holds the SOAP side of one HTTP transaction on top of the HTTP data kept by the superclass: the
 * request and response messages, the raw action string, the resolved SusiSoapAction, the logged
 * request content and cached body root elements. A transaction is built either by the static
 * factory from raw SOAP 1.2 bytes or by the full constructor, which first checks that the action
 * is a URI. Body root lookups use the namespace and element name of the resolved action when one
 * is set, else the body's root element. They are cached until the matching message is replaced.
 * Responses are built from a DOM element as a plain or multipart message, which needs soapAction
 * and soapRqContent set first.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.http.InternalHttpRq;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.translog.soap.SoapSerializer_12;
import com.lanbelor.translog.soap.contents.STLSoapBaseContent;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This Class holds all data which are used during one http soap transaction<br>
 * the HttpServletRequest and the HttpServletResponse are held by the superclass<br>
 * 
 */
public class SusiSoapTransactionData extends SusiHttpTransactionData {	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	SOAPMessage soapRq;
	/**
	 * Response message; stays null until soapRspMessage(SOAPMessage) or createSetSoapRsp stores
	 * one.
	 */
	SOAPMessage soapRsp;	
	String replyTo;
	String rqSoapActionStr;
	/**
	 * Resolved action; while null, the root lookups fall back to the plain body root, and building
	 * a response without a cached forward action fails, because createSoapRsp then dereferences
	 * it.
	 */
	SusiSoapAction soapAction;
	/**
	 * Source of the message ID that soapRqMsgID returns and createSoapRsp passes into the response
	 * parameters; must be set before either is called.
	 */
	STLSoapBaseContent soapRqContent;	
    /**
     * Cached request body root, filled lazily or by domAdoptionWorkaround(STL).
     */
    Element rqBodyRoot;
    Element rspBoodyRoot;
    /**
     * Message ID handed to the constructor; it is kept apart from the ID held in soapRqContent.
     */
    private String msgID;
	//////////////////////////////////////////////////////////////////////////////////
	public SusiSoapTransactionData(){
		// Every field stays null here, so the message and root accessors return null until the
		// setters are used.
		super(null, null, null, null);
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public static SusiSoapTransactionData createSusiSoapTransactionData(byte[] spiritSoapMsg, InternalHttpRq rq, STLSoap stl) throws SException{
		SoapSerializer_12 ser = new SoapSerializer_12(stl);
		SOAPMessage soapRq;
		String soapAction;
		try {
			soapRq = ser.deserialize(spiritSoapMsg);
			soapAction = STLSoapUtil.getSOAPHeaderAction(soapRq.getSOAPHeader(), false);
		} catch (SOAPException | IOException e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateSoapRq, e.getMessage(), "SusiSoapTransactionData", e);
		}
		if(soapAction==null) throw new SException(SExceptionInfoSoap.InvalideSOAPAction, "no SOAP action found in header", "SusiSoapTransactionData");
		String msgID = SusiSoapServer.getSoapMsgId(soapRq, stl);
		// Always SOAP 1.2 and synchronous, with no servlet response and the fixed anonymous
		// replyTo address; the InternalHttpRq serves as the HttpServletRequest.
		return new SusiSoapTransactionData(SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_2, SusiHttpTransactionData.SusiSoapSyncAsync.SYNC, rq, null, soapAction, "http://www.w3.org/2005/08/addressing/anonymous", soapRq, msgID);
	}
	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	public SusiSoapTransactionData(SusiHttpTransactionData.SusiHttpSoapVersion soapVersion, SusiHttpTransactionData.SusiSoapSyncAsync syncAsync, HttpServletRequest httpRq, HttpServletResponse httpRsp, String action, String replyTo, SOAPMessage soapRq, String msgID) throws SException {
		super(soapVersion, syncAsync, httpRq, httpRsp);
		try {
			// the action (without quotes) has to be a valid URI
			new URI(action.replace("\"", ""));
		} catch (URISyntaxException e) {
			throw new SException(SExceptionInfoSoap.InvalideSOAPAction, action, "SusiSoapTransactionData", e);
		}
		this.replyTo=replyTo;
		this.soapRq=soapRq;
		this.rqSoapActionStr=action;
		this.msgID = msgID;
	}
	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	private boolean forceRspSaveChanges = false;
	/**
	 * Makes domAdoptionWorkaround(STL) run at most once per transaction; nothing shown resets it.
	 */
	private boolean nodeAdoptionWrkAroundDone = false;
	private boolean emptySoapResponse = false;
	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	public boolean isEmptySoapResponse(){
	    return this.emptySoapResponse;
	}
	public void setEmptySoapResponse(boolean emptySoapResponse){
	    this.emptySoapResponse=emptySoapResponse;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	public  String replyTo(){
		return this.replyTo;
	}
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	public SOAPMessage soapRqMessage(){
		return this.soapRq;
	}
	public SOAPHeader soapRqHeader() throws SException{
		if(this.soapRq==null) return null;
		try {
			return this.soapRq.getSOAPHeader();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapHeaderFromRqMessage, super.location(), e);
		}
	}
	public SOAPBody soapRqBody() throws SException{
		if(soapRq==null) return null;
		try {
			return soapRq.getSOAPBody();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapBodyFromRqMessage, super.location(), e);
		}
	}
	public SOAPBody soapBody(SOAPMessage soap) throws SException{
	    if(soap==null) return null;
	    try {
            return soap.getSOAPBody();
        } catch (SOAPException e) {
            throw new SException(SExceptionInfoSoap.UnableToGetSoapBodyFromRqMessage, super.location(), e);
        }
	}
	/**
	 * Swaps the request body root for a copy of newBody read into its own document and returns the
	 * detached old root. The old root is removed before the copy is added, so if reading or adding
	 * fails the body is left without it. Clearing the cache makes the next lookup find the new
	 * root.
	 */
	public Element soapRqBodyRootElem(Element newBody) throws SException{
	    SOAPBody body = soapRqBody();
	    Element oldElem = soapRqBodyRootElem();
	    body.removeChild(oldElem);
	    try {
            body.addDocument(new XmlReader().read(newBody));
            this.rqBodyRoot=null;
            return oldElem;
        } catch (Exception e) {
            throw new SException(SExceptionInfoSoap.UnableToSwitchSoapBodyRootElem, e.getMessage(), super.location(), e);
        }
	}
	public Element soapRqBodyRootElem() throws SException{
		if(this.soapRq==null) return null;
		// The root is looked up lazily and cached; the replace method above and
		// soapRqMessage(SOAPMessage) clear the cache.
		if(this.rqBodyRoot==null)this.rqBodyRoot=this.soapBodyRootElemRq(this.soapRq);
		return this.rqBodyRoot;
	}
	public Element soapRspBodyRootElem() throws SException{
		if(this.soapRsp==null) return null;
		// Cached like the request root; soapRspMessage(SOAPMessage) clears the cache.
		if(this.rspBoodyRoot==null)this.rspBoodyRoot=this.soapBodyRootElemRsp(this.soapRsp);
		return this.rspBoodyRoot;
	}
	/**
	 * With both ns and rootElem given, the single matching element in the body is returned. If
	 * either is null, the body's root element is returned. Both IOException and SOAPException
	 * become UnableToGetSoapRootElementFromBody with the namespace and name in the message.
	 */
	public Element soapBodyRootElem(SOAPMessage soap, String ns, String rootElem) throws SException{
	    if(soap==null) throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromBody, "passed SoapMessage is null", super.location());
	        try {
	            if (ns!=null&&rootElem!=null)
	                return STLSoapUtil.getSingleElem(ns, rootElem, soap.getSOAPBody(), true, true);
	            else
	                return STLSoapUtil.getBodyRootElem(soap);
            } catch (IOException e) {
                throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromBody,"for NS:" + ns + ", and Elem:" + rootElem, super.location(), e);
            } catch (SOAPException e) {
                throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromBody,"for NS:" + ns + ", and Elem:" + rootElem, super.location(), e);
            }
	}
	/**
	 * Uses the response namespace and root name of the resolved action, or null for both when no
	 * action is set, which selects the plain body root.
	 */
	public Element soapBodyRootElemRsp(SOAPMessage soap) throws SException{
	    if(soap==null) throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromRspBody, "passed SoapMessage is null", super.location());
	    return this.soapBodyRootElem(soap, this.soapAction!=null ? this.soapAction().rspNS() : null, this.soapAction!=null ? this.soapAction().rspRootElem() : null);
	}
	/**
	 * Same as the response variant, but with the request namespace and root name of the action.
	 */
	public Element soapBodyRootElemRq(SOAPMessage soap) throws SException{
	    if(soap==null) throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromRqBody, "passed SoapMessage is null", super.location());
	    return this.soapBodyRootElem(soap, this.soapAction!=null ? this.soapAction().rqNS() : null, this.soapAction!=null ? this.soapAction().rqRootElem() : null);
	}
	public SOAPMessage soapRspMessage(){
		return this.soapRsp;
	}
	/**
	 * Clears the cached response root so the next soapRspBodyRootElem() reads it from the new
	 * message.
	 */
	public void soapRspMessage(SOAPMessage soapRsp){
		this.soapRsp=soapRsp;
		this.rspBoodyRoot=null;
	}
	public SOAPHeader soapRspHeader() throws SException{
		if(this.soapRsp==null) return null;
		try {
			return this.soapRsp.getSOAPHeader();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapHeaderFromRspMessage, super.location(), e);
		}
	}
	public SOAPBody soapRspBody() throws SException{
		if(this.soapRsp==null) return null;
		try {
			return this.soapRsp.getSOAPBody();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapHeaderFromRqMessage, super.location(), e);
		}
	}
	public String soapActionRqStr(){
		return this.rqSoapActionStr;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	public void soapAction(SusiSoapAction action){
		this.soapAction=action;
	}
	public SusiSoapAction soapAction(){
		return this.soapAction;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	public String soapRqMsgID(){
		// Throws NullPointerException if soapRqContent(STLSoapBaseContent) has not been called.
		return this.soapRqContent.getMsgID();
	}
	public void soapRqContent(STLSoapBaseContent soapRqContent){
		this.soapRqContent=soapRqContent;
	}
	public STLSoapBaseContent soapRqContent(){
		return this.soapRqContent;
	}
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public void createSetSoapRsp(Element elem, STL stl) throws SException{
		this.soapRspMessage(this.createSoapRsp(elem, stl));
	}
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public void createSetSoapRsp(Element elem, STL stl, List<SoapAttachment> attachments) throws SException{
		this.soapRspMessage(this.createSoapRsp(elem, stl, attachments));
	}
	///////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	public ByteBuffer serializeElement(Element elem) throws SException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();		
		try {
			new XmlSerializer().serialize(elem, out);
		} catch (IOException e) {
			throw new SException(SExceptionInfoSoap.UnableToSerializeXMLElementToByteArray, e.getMessage(), super.location());
		}
		return ByteBuffer.wrap(out.toByteArray());
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public Document readXml(ByteBuffer xml) throws SException{
		try {
			return new XmlReader().read(xml.array());
		} catch (SAXException e) {
		    throw new SException(SExceptionInfoSoap.UnableToCreateXmlOutOfPassedDataStream, e.getMessage(), super.location());
		} catch (ParserConfigurationException e) {
		    throw new SException(SExceptionInfoSoap.UnableToCreateXmlOutOfPassedDataStream, e.getMessage(), super.location());
		} catch (IOException e) {
		    throw new SException(SExceptionInfoSoap.UnableToCreateXmlOutOfPassedDataStream, e.getMessage(), super.location());
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public SOAPMessage createSoapRsp(Element elem, STL stl) throws SException{
		return this.createSoapRsp(elem, stl, null);
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public SOAPMessage createSoapRsp(Element elem, STL stl, List<SoapAttachment> attachments) throws SException{		
		// Checked before startPart, so this early failure leaves no log part open; once the part
		// is started, the finally block always closes it.
		if(elem==null) throw new SException(SExceptionInfoSoap.RootElementToCreateSoapRspIsNull, this.location());
		stl.startPart(this.getClass(), "createSoapRsp");
		try{
			// A response action cached under "ForwardRspAction" overrides the action's rspAction.
			// It is removed at once, so it applies to one response only.
			String usedRspAction = (String) this.getCachedObject("ForwardRspAction");
			if(usedRspAction!=null){
				removeCachedObject("ForwardRspAction");
				stl.debug("create SOAP response - having FORWARD_RSP_ACTION :"+usedRspAction);
			}			
			// Reuse the element's own document only when the element is its root; any other
			// element is re-read into a new document, so building the response never takes it
			// out of its current tree.
			Document doc = elem==elem.getOwnerDocument().getDocumentElement() ? elem.getOwnerDocument() : new XmlReader().read(elem);			
			// The plain path is taken only when the transaction is not multipart and there are no
			// attachments. Example: not multipart with an empty list gives a plain message, while
			// not multipart with one attachment takes the multipart path.
			if(!this.isMultipart() && (attachments==null || attachments.size()<=0)){				
				// This debug line reads soapAction() even when a forward action is cached, so the
				// plain path always needs a resolved action.
				stl.debug("create SOAP response (SIMPLE) for action :"+this.soapAction().rspAction());				
				// The endpoint only carries the protocol string picked from the transaction's SOAP
				// version; the request's message ID goes into the parameters.
				return new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint("noTo", this.soapVersion()==SusiHttpSoapVersion.SOAP1_2 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol" ),
						usedRspAction!=null ? usedRspAction : this.soapAction().rspAction(), 
						null, this.soapRqContent().getMsgID(), null, null), doc);			
			} else {
				int attachCnt = 0;
				// A null list counts as zero attachments and is passed below as an empty array.
				if(attachments!=null)	attachCnt=attachments.size();
				stl.debug("create SOAP response (MULTIPART) for action :"+(usedRspAction!=null ? usedRspAction : this.soapAction().rspAction())+" - attachment count :"+attachCnt);
				return new SoapMessageCreator().createSoapAttachment(new SoapParameter(new SoapEndpoint("noTo", this.soapVersion()==SusiHttpSoapVersion.SOAP1_2 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol"), 
										 usedRspAction!=null ? usedRspAction : this.soapAction().rspAction(), 
										                       null, this.soapRqContent().getMsgID(), null, null), doc, 
										                       attachments!=null ? attachments.toArray(new SoapAttachment[attachments.size()]) : new SoapAttachment[0]);				
			}
		}catch(Exception e){
			throw new SException(SExceptionInfoSoap.UnableToCreateSoapRsp, this.location(), e);
		}finally{
			stl.stopActPart();
		}		
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void domAdoptionWorkaround(STL stl) throws SException{
	    if(this.nodeAdoptionWrkAroundDone) return;
	    try {
            this.rqBodyRoot=STLSoapUtil.getSingleBodyRootElem(domAdoptionWorkaround(stl, this.soapRqBody().getOwnerDocument().getDocumentElement(), "SoapBodyRoot"), true);
        } catch (SOAPException e) {
            throw new SException(SExceptionInfo.NodeAdoptionWorkaroundFailed, "SusiSoapTransactionData", e);
        }
	    this.nodeAdoptionWrkAroundDone=true;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static Element domAdoptionToNewDocument(STL stl, Element oldElem, String name) throws SException{
        stl.debug("domAdoptionToNewDocument - start to copy element to new document");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Node n =oldElem.cloneNode(true);
            Element elem = (Element) doc.importNode(n, true);
            doc.appendChild(elem);
            doc.normalizeDocument();
            stl.debug("domAdoptionToNewDocument - finished");
            stl.trace(new STLXmlElemContent(elem, "domAdoption_"+oldElem.getNodeName()));
            return elem;
        } catch (ParserConfigurationException e) {
            throw new SException(SExceptionInfo.NodeAdoptionWorkaroundFailed, "SusiSoapTransactionData", e);
        }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
    //////// !!!!!  THIS IS A DOCUMENT ADOPTION WORKAROUND!!!!     ////////////////////////////////
    // the element is serialized and parsed again with the XmlReader, so the returned element
    // belongs to a new document created by the XmlReader's XML implementation
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static Element domAdoptionWorkaround(STL stl, Element oldElem, String name) throws SException{
	    // The name is used only in the log part name and the debug text. The output format sets
	    // indent 0, so no indentation is written before the bytes are parsed again.
	    stl.startPart(SusiSoapTransactionData.class, "domAdoptionWorkaround"+name);
	    stl.debug("reCreate the rq "+name+" to have correct xml implementation ");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlSerializer ser = new XmlSerializer();
        OutputFormat format = new OutputFormat();
        format.setIndent(0);
        Element newElem;
        try {
            ser.serialize(oldElem, baos, format);
            ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
            newElem = new XmlReader().read(is).getDocumentElement();            
        } catch (ParserConfigurationException e) {
            throw new SException(SExceptionInfo.NodeAdoptionWorkaroundFailed, "SusiSoapTransactionData", e);
        } catch (SAXException e) {
            throw new SException(SExceptionInfo.NodeAdoptionWorkaroundFailed, "SusiSoapTransactionData", e);
        } catch (IOException e) {
            throw new SException(SExceptionInfo.NodeAdoptionWorkaroundFailed, "SusiSoapTransactionData", e);
        }	    
	    stl.stopActPart();
	    return newElem;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////
	public List<SoapAttachment> soapAttachements(SOAPMessage soap, STL stl) throws SException{
		ArrayList<SoapAttachment> attachments = new ArrayList<SoapAttachment>();
		Iterator<AttachmentPart> it = soap.getAttachments();
		try {
			while(it.hasNext()){
				AttachmentPart attachPart = it.next();
				String cid = attachPart.getContentId();
				// An attachment without a Content-Id aborts the whole conversion, so no partial
				// list is returned.
				if(cid==null) throw new SException(SExceptionInfoSoap.UnableToParseAttachementsOfSoapMessage, "attachment without Content-Id", stl.getActIdent().toString());
				// Wraps the ID in angle brackets, adding only the missing side. Example: "abc"
				// becomes "<abc>", "<abc" becomes "<abc>", and "<abc>" is unchanged.
				if(!cid.startsWith("<")) cid="<"+cid;
                if(!cid.endsWith(">")) cid+=">";
				stl.debug("SusiSoapTransaction found attachment - contentType :"+attachPart.getContentType()+", ContentId :"+cid+", size :"+attachPart.getSize());
				attachments.add(new SoapAttachment(attachPart.getDataHandler(), attachPart.getContentType(), cid));
			}
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToParseAttachementsOfSoapMessage, e.getMessage(), stl.getActIdent().toString());
		}
		return attachments;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////
    public void soapRqMessage(SOAPMessage newRq) {
        // Clears the cached request root so the next soapRqBodyRootElem() reads it from the new
        // message.
        this.soapRq=newRq;
        this.rqBodyRoot=null;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    public void forceRspSaveChanges(boolean b){
        this.forceRspSaveChanges=b;
    }
    public boolean forceRspSaveChanges(){
        return this.forceRspSaveChanges;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public String msgID(){
    	// Returns the ID given to the constructor, which the factory obtains from
    	// SusiSoapServer.getSoapMsgId.
    	return this.msgID;
    }
}
