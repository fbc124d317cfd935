/*
 * Sends SOAP 1.2 requests to one configured endpoint and returns the replies, logging each
 * request, response and timing part through the STLSoap transaction log. The public processSoap
 * and processSoapMultipart methods give each request a fresh "uuid:" message ID, build the message
 * with SoapMessageCreator and pass it to handleSoapCommunication. That method picks the transport
 * from state set earlier on the instance: an attachment stream handler, a file container handler,
 * the input streaming flag, or else a plain SAAJ SOAPConnection. Each non-null response goes
 * through parseForSoapFault, which throws an SException for a SOAP 1.2 Fault; the multipart path
 * and the path for ready-made messages also require a RelatesTo header equal to the sent message
 * ID. Fields such as lastRq, the streaming stream and the boundary are overwritten by every call,
 * and the handler setters must be called before processing.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultDetail;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.susi.soap.msg.AttachmentStreamHandler;
import com.lanbelor.susi.soap.msg.FileContainerStreamHandler;
import com.lanbelor.susi.soap.msg.SOAPMessageAttachmentStreamer;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentDescriptions;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapMsgCreatorCallBack;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xml.reader.XmlReader;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import jakarta.mail.internet.ContentType;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client bound to one WSE endpoint and one STLSoap log; handler, flag and request property setters
 * change how later calls talk to the endpoint.
 */
public class SusiSoapClient
{

   /**
    * Supplies the endpoint address through url() and the configuration key through cfgKey(), which
    * every SException thrown here carries.
    */
   private WSE                url                = null;

   /**
    * Put into every SoapSecurityEndpoint the convenience overloads build; when null, the log lines
    * report "having assertion :false".
    */
   private Element[]          securityTokens     = null;
   /**
    * Filled once in the constructor with the tokens whose local name is exactly "Assertion"; stays
    * null when no tokens are given and is an empty array when none match.
    */
   private Element[]          assertions         = null;

   private final STLSoap      stl;

   /**
    * Built once when the class loads; a failure becomes a RuntimeException from class
    * initialisation, so the class cannot be used at all.
    */
   private static SOAPConnectionFactory myFct = null;
   static
   {
      try
      {
         myFct = SOAPConnectionFactory.newInstance();
      }
      catch (UnsupportedOperationException e)
      {
         throw new RuntimeException(e);
      }
      catch (SOAPException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Null unless set through soapMsgCreatorCallBack(); it is wrapped in an
    * STLSoapMsgCreatorCallBack each time a request is created.
    */
   private SoapMsgCreatorCallBack soapMsgCreatorCallBack = null;

   /**
    * Builds the URL for each call and holds request properties added through setRequestProp;
    * usedUrlConnection() reads from it.
    */
   @SuppressWarnings("resource")
   private final URLConnectionSetup   connectionSetup    = new URLConnectionSetup();
   /**
    * handleSoapCommunication checks this first, so it takes priority over fileStreamHandler and
    * the input streaming flag.
    */
   private AttachmentStreamHandler streamHandler;
   private FileContainerStreamHandler fileStreamHandler;

   /**
    * Same as the four-argument constructor with no transaction data.
    */
   public SusiSoapClient(WSE url, Element[] securityTokens, STLSoap stl) throws SException
   {
      this(url, securityTokens, stl, null);
   }

   /**
    * Rejects a null url or stl with SException; the factory check covers a factory that ended up
    * null.
    */
   public SusiSoapClient(WSE url, Element[] securityTokens, STLSoap stl, SusiTransactionData inputData ) throws SException
   {
      if( url == null )
         throw new SException(SExceptionInfoSoap.URLParameterIsNull, SusiSoapClient.class.getSimpleName());
      
      if( stl == null )
         throw new SException(SExceptionInfoSoap.STLPassedIsNull, SusiSoapClient.class.getSimpleName());
      
      if( myFct == null )
      {
         throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, "SOAPConnectionFactory is null", SusiSoapClient.class.getSimpleName());
      }
   
      this.url = url;
      // Only the default SOAPConnection path passes this to connectionSetup.
      this.inputData = inputData;

      this.securityTokens = securityTokens;
      if( securityTokens != null )
      {
         // For tokens named BinarySecurityToken, Assertion and Timestamp, assertions holds just
         // the Assertion element; the match is case-sensitive and ignores the namespace.
         assertions = Stream.of( securityTokens )
                            .filter( x -> "Assertion".equals( x.getLocalName() ) )
                            .toArray( Element[]::new );
      }
      
      this.stl = stl;
   }
   
   public STLSoap stl()
   {
      return stl;
   }
   
   public Element[] securityTokens()
   {
      return securityTokens;
   }
   
   public Element[] assertions()
   {
      return assertions;
   }
   
   public WSE url()
   {
      return url;
   }

   /**
    * Builds a SOAP 1.2 endpoint from this client's URL and tokens; with allowEmptySoapResponse
    * true, a null reply is accepted without fault parsing.
    */
   public SoapRsp processSoap( Element el, String action, boolean allowEmptySoapResponse ) throws SException
   {
      SoapParameter soapParameter = new SoapParameter( new SoapSecurityEndpoint( url.url(), SOAPConstants.SOAP_1_2_PROTOCOL, securityTokens ), action, null, null, null );
      return _processSoap( soapParameter, el, null, allowEmptySoapResponse );
   }

   /**
    * Same as the overload above, but a null reply is not accepted.
    */
   public SoapRsp processSoap( Element el, String action ) throws SException
   {
      SoapParameter soapParameter = new SoapParameter( new SoapSecurityEndpoint( url.url(), SOAPConstants.SOAP_1_2_PROTOCOL, securityTokens ), action, null, null, null );
      return _processSoap( soapParameter, el, null, false );
   }

   /**
    * Adds eInfo's code and text to the messages of any SException raised, including fault
    * exceptions.
    */
   public SoapRsp processSoap( Element el, String action, SExceptionInfoBase eInfo ) throws SException
   {
      SoapParameter soapParameter = new SoapParameter( new SoapSecurityEndpoint( url.url(), SOAPConstants.SOAP_1_2_PROTOCOL, securityTokens ), action, null, null, null );
      return _processSoap( soapParameter, el, eInfo, false );
   }

   /**
    * Uses a SoapParameter built by the caller; its message ID is replaced by a newly generated
    * one.
    */
   public SoapRsp processSoap( SoapParameter soapParameter, Element el, SExceptionInfoBase eInfo, boolean allowEmptySoapResponse ) throws SException
   {
      return _processSoap( soapParameter, el, eInfo, allowEmptySoapResponse );
   }

   public SoapRsp processSoap( SoapParameter soapParameter, Element el, SExceptionInfoBase eInfo ) throws SException
   {
      return _processSoap( soapParameter, el, eInfo, false );
   }

   /**
    * Cleared when each call starts and set again only once a request exists, so lastRq() returns
    * null after a failed request creation.
    */
   private SOAPMessage lastRq = null;
   /**
    * Creates, logs and sends the request, checks the reply for a fault and wraps it in SoapRsp.
    * The log part opened here is closed in the finally block on every exit.
    */
   private SoapRsp _processSoap( SoapParameter soapParameter, Element el, SExceptionInfoBase eInfo, boolean allowEmptySoapResponse ) throws SException
   {
      try
      {
         lastRq = null;

         // Read before startPart so the log names use the caller's active method, for example
         // "orderSoapRq" and "orderSoapRsp" for a method named order.
         final String method = stl.getActIdent().getMethodName();

         stl.startPart( getClass().getSimpleName() + ":processSoap", url.url() );

         // The ID, for example "uuid:" plus an upper-case random UUID, is set on the parameter and
         // later logged as the sub-transaction marker.
         String msgID = "uuid:" + UUID.randomUUID().toString().toUpperCase();
         stl.info("process to URL :" + url.url() + ", having assertion :" + (securityTokens != null) + ", msgID :" + msgID + ", using SOAP 1.2");
         soapParameter.setMessageID( msgID );

         SOAPMessage soapRequest = null;
         try
         {
            Document doc;
            // An element that has a parent is copied into its own document by XmlReader; a
            // detached element is used through its owner document as it stands.
            if( el.getParentNode() != null )
            {
               stl.startPart( getClass(), "elem2Document" );
               doc = new XmlReader().read( el );
               stl.stopActPart();
            }
            else
            {
               doc = el.getOwnerDocument();
            }

            soapRequest = new SoapMessageCreator( new STLSoapMsgCreatorCallBack( stl, true, soapMsgCreatorCallBack ) ).createSoap( soapParameter, doc );
            lastRq = soapRequest;
         }
         catch( Exception e )
         {
            // Any failure while building is wrapped as UnableToCreateSoapRq, adding eInfo's code
            // and text when eInfo is given.
            throw new SException( SExceptionInfoSoap.UnableToCreateSoapRq, "to '" + url.toString() + (eInfo != null ? "' for (" + eInfo.getCode() + " " + eInfo.getText() + ")" : ""),
                                  url.cfgKey(), e );
         }

         stl.addSoapRequest( soapRequest, method + "SoapRq" );
         stl.addSubTransactionMarker( msgID );

         SOAPMessage rsp;
         try
         {
            rsp = handleSoapCommunication( soapRequest, msgID );
            // A null reply is only logged when allowed, and SoapRsp then wraps null; if it is not
            // allowed, the null reply fails at getSOAPBody() and becomes UnableToProcessSoapRq
            // below.
            if (rsp == null && allowEmptySoapResponse)
            {
               stl.debug("Got Allowed empty SOAP Response (allowEmptySoapResponse)"+method + "SoapRsp" );
            }
            else
            {
               stl.addSoapResponse( rsp, method + "SoapRsp" );

               // Throws SException when a Fault is present; the catch below rethrows SException
               // unchanged so the fault's code reaches the caller.
               parseForSoapFault( rsp.getSOAPBody().getOwnerDocument(), eInfo, url, stl );
            }
         }
         catch( Exception e )
         {
            if( e instanceof SException )
               throw (SException)e;

            throw new SException( SExceptionInfoSoap.UnableToProcessSoapRq, "to '" + url.toString() + (eInfo != null ? "' for (" + eInfo.getCode() + " " + eInfo.getText() + ")" : "") + " [" +
                                                                            e.getMessage() + "]", url.cfgKey(), e );
         }

         // The second argument is false here and true on the multipart path.
         return new SoapRsp( rsp, false );
      }
      finally
      {
         stl.stopActPart();
      }
   }

   /**
    * Multipart variant built with the same SOAP 1.2 endpoint as the simple overloads.
    */
   public SoapRsp processSoapMultipart( Element el, String action, List< SoapAttachment > attachments ) throws SException
   {
      SoapParameter soapParameter = new SoapParameter( new SoapSecurityEndpoint( url.url(), SOAPConstants.SOAP_1_2_PROTOCOL, securityTokens ), action, null, null, null );
      return processSoapMultipart( soapParameter, el, attachments );
   }

   /**
    * Follows the steps of _processSoap, adds the attachments to the request, then checks
    * RelatesTo; there is no eInfo and an empty reply is not accepted.
    */
   public SoapRsp processSoapMultipart( SoapParameter soapParameter, Element el, List< SoapAttachment > attachments ) throws SException
   {
      try
      {
         lastRq = null;
         final String method = stl.getActIdent().getMethodName();

         stl.startPart( getClass().getSimpleName() + ":processMpSoap", url.url() );

         String msgID = "uuid:" + UUID.randomUUID().toString().toUpperCase();
         stl.info("processSoapMultipart to URL :" + url.url() + ", having assertion :" + (securityTokens != null) + ", msgID :" + msgID);
         soapParameter.setMessageID( msgID );

         SOAPMessage rq;
         try
         {
            Document doc;
            if( el.getParentNode() != null )
            {
               stl.startPart( getClass(), "elem2Document" );
               doc = new XmlReader().read( el );
               stl.stopActPart();
            }
            else
            {
               doc = el.getOwnerDocument();
            }

            // A null list is passed on as a null array; otherwise it is copied into an array of
            // the same size.
            rq = new SoapMessageCreator( new STLSoapMsgCreatorCallBack( stl, true, soapMsgCreatorCallBack ) ).createSoapAttachment( soapParameter, doc, attachments == null
                                                                                                                                                 ? null
                                                                                                                                                 : attachments.toArray( new SoapAttachment[attachments.size()] ) );
            lastRq = rq;
         }
         catch( Exception e )
         {
            throw new SException( SExceptionInfoSoap.UnableToCreateSoapRq, "to '" + url.toString(), url.cfgKey(), e );
         }

         stl.addSoapRequest( rq, method + "SoapMpRq" );
         stl.addSubTransactionMarker( msgID );

         SOAPMessage rsp;
         try
         {
            rsp = handleSoapCommunication( rq, msgID );
            stl.addSoapResponse( rsp, method + "SoapMpRsp" );
            parseForSoapFault( rsp.getSOAPBody().getOwnerDocument(), null, url, stl );
            // Runs after fault parsing, so a fault reply is reported as a fault even if its
            // RelatesTo is missing.
            checkRelatesTo( rsp, msgID );
         }
         catch( Exception e )
         {
            if( e instanceof SException )
               throw (SException)e;

            throw new SException( SExceptionInfoSoap.UnableToProcessSoapRq, "to '" + url.toString() + " [" + e.getMessage() + "]", url.cfgKey(), e );
         }

         return new SoapRsp( rsp, true );
      }
      finally
      {
         stl.stopActPart();
      }
   }

   /**
    * Sends a message built by the caller and returns the raw reply; the message ID is read from
    * the message's own header rather than generated.
    */
   public SOAPMessage processSoap( SOAPMessage soap ) throws SException
   {
      try
      {
         lastRq = soap;
         final String method = stl.getActIdent().getMethodName();

         stl.startPart( getClass().getSimpleName() + ":processSimpleSoap", url.url() );

         // The header ID is read twice with different flags: the value read here is logged and
         // compared with RelatesTo, and the second read becomes the sub-transaction marker.
         String msgID = STLSoapUtil.getSOAPHeaderMsgID( soap.getSOAPHeader(), false );
         stl.info("processSoap to URL :" + url.url() + ", having assertion :" + (securityTokens != null) + ", msgID :" + msgID);

         stl.addSoapRequest( soap, method + "SoapRq" );
         stl.addSubTransactionMarker( STLSoapUtil.getSOAPHeaderMsgID( soap.getSOAPHeader(), true ) );

         SOAPMessage rsp = handleSoapCommunication( soap, msgID );
         stl.addSoapResponse( rsp, method + "SoapRsp" );
         parseForSoapFault( rsp.getSOAPBody().getOwnerDocument(), null, url, stl );
         checkRelatesTo( rsp, msgID );

         return rsp;
      }
      catch( Exception e )
      {
         if( e instanceof SException )
            throw (SException)e;

         // A SoapFaultException thrown in the try block is turned into an ERROR-level SException
         // that keeps its reason and code.
         if( e instanceof SoapFaultException )
         {
            SoapFaultException se = (SoapFaultException)e;
            throw new SException( new SExceptionInfo( STLLevel.ERROR, se.getReason(), se.getCode() ), "to '" + url.toString(), url.cfgKey(), e );
         }
         throw new SException( SExceptionInfoSoap.UnableToProcessSoapRq, "to '" + url.toString() + " [" + e.getMessage() + "]", url.cfgKey(), e );
      }
      finally
      {
         stl.stopActPart();
      }
   }
   
   /**
    * Like processSoap(SOAPMessage), but a null reply is allowed, the reply is logged as string
    * content from toString(), and RelatesTo is not checked.
    */
   public void processSoapWithEmptyResponse( SOAPMessage soap ) throws SException
   {
      try
      {
         lastRq = soap;
         final String method = stl.getActIdent().getMethodName();

         stl.startPart( getClass().getSimpleName() + ":processSimpleSoap", url.url() );

         String msgID = STLSoapUtil.getSOAPHeaderMsgID( soap.getSOAPHeader(), false );
         stl.info("processSoap to URL :" + url.url() + ", having assertion :" + (securityTokens != null) + ", msgID :" + msgID);

         stl.addSoapRequest( soap, method + "SoapRq" );
         stl.addSubTransactionMarker( STLSoapUtil.getSOAPHeaderMsgID( soap.getSOAPHeader(), true ) );

         SOAPMessage rsp = handleSoapCommunication( soap, msgID );
         // Faults are parsed only when a reply arrived; a null reply just writes a debug line.
         if (rsp != null) {
            stl.addResponseContent( new STLContentString(rsp.toString(), method + "SoapRsp" ));
            parseForSoapFault( rsp.getSOAPBody().getOwnerDocument(), null, url, stl );
         } else {
            stl.debug("processSoapWithEmptyResponse: no soap received.");
         }
      }
      catch( Exception e )
      {
         if( e instanceof SException )
            throw (SException)e;

         if( e instanceof SoapFaultException )
         {
            SoapFaultException se = (SoapFaultException)e;
            throw new SException( new SExceptionInfo( STLLevel.ERROR, se.getReason(), se.getCode() ), "to '" + url.toString(), url.cfgKey(), e );
         }
         throw new SException( SExceptionInfoSoap.UnableToProcessSoapRq, "to '" + url.toString() + " [" + e.getMessage() + "]", url.cfgKey(), e );
      }
      finally
      {
         stl.stopActPart();
      }
   }

   /**
    * Passed to connectionSetup and applied when it sets up later connections.
    */
   public void setRequestProp( String key, String value )
   {
      connectionSetup.setRequestProp( key, value );
   }

   /**
    * Takes effect for requests created after this call.
    */
   public void soapMsgCreatorCallBack( SoapMsgCreatorCallBack soapMsgCreatorCallBack )
   {
      this.soapMsgCreatorCallBack = soapMsgCreatorCallBack;
   }

   /**
    * Returns whatever connection connectionSetup last recorded.
    */
   public URLConnection usedUrlConnection()
   {
      return connectionSetup.usedUrlConnection();
   }

   /**
    * Searches the whole document for Fault elements in the SOAP 1.2 envelope namespace; it returns
    * normally when there are none and otherwise always throws SException.
    */
   final static public void parseForSoapFault( final Document response, final SExceptionInfoBase eInfo, final WSE url, final STL stl ) throws SException
   {
      final NodeList list = response.getElementsByTagNameNS( "http://www.w3.org/2003/05/soap-envelope", "Fault" );
      if( list == null || list.getLength() == 0 )
      {
         stl.debug("NO SOAP fault found with NS:http://www.w3.org/2003/05/soap-envelope, and ELEMENT:Fault");
         return;
      }

      stl.debug("Found SOAP fault with NS:http://www.w3.org/2003/05/soap-envelope, and ELEMENT:Fault");
      final Fault fault = new Fault( response );
      final FaultReason reason = fault.getReason();
      String code = null;
      String message = null;
      // Fills in placeholder code and reason values when the Fault lacks them, so the exception
      // built below always has both.
      if( fault.getCode() != null )
      {
         code = fault.getCode().getValue();
      }
      else
      {
         code = "UnknownFaultCode";
      }

      if( reason != null )
      {
         message = reason.getValue();
      }
      else
      {
         message = "UnknownFaultReason";
      }

      stl.trace("SOAP fault exception code '" + code + "' and message '" + message + "'");
      SoapFaultException exception;

      final FaultDetail detail = fault.getDetail();
      if( detail != null )
      {
         // When STLSoapUtil.getFistChildElem finds an element in the detail for the pattern
         // ".*code", its text replaces the Fault's code, so a configured code can be found from
         // the detail.
         Element codeDE = STLSoapUtil.getFistChildElem( detail.getElement(), ".*code" );
         if( codeDE != null )
         {
            code = codeDE.getTextContent();
            stl.trace("SOAP fault set code from detail '" + code + "'");
         }
         exception = new SoapFaultException( code, message );
         exception.setDetail( detail.getElement() );
      }
      else
      {
         exception = new SoapFaultException( code, message );
      }
      exception.setSoapDocument( response );

      // Looks up a configured exception info for the code; an unknown code gets an ERROR-level
      // info made from the fault's reason and code, and found=false sends it to the else branch.
      SExceptionInfoBase exceptionInfo = SExceptionInfoBase.exceptionInfoForCode( exception.getCode() );
      boolean found = true;
      if( exceptionInfo == null )
      {
         found = false;
         stl.trace("SOAP fault - NOT configured cocde '" + exception.getCode() + "' found - create exceptionInfo on demand for code '" + exception.getCode() + "' and message '" + exception.getReason() + "'");
         exceptionInfo = new SExceptionInfo( STLLevel.ERROR, exception.getReason(), exception.getCode() );
      }

      // For a known code whose configured text differs from the fault reason, the thrown exception
      // keeps the configured level, prefix and flags but uses the fault's text; for example,
      // configured "Invalid input" and reason "Field missing" throw "Field missing".
      if( found && !exceptionInfo.getText().equals( exception.getReason() ) )
      {
         stl.trace("SOAP fault - configured cocde '" + exception.getCode() + "' found with different text - throw different exception text");

         SException s = new SException( new SExceptionInfo( exceptionInfo.getLevel(), exception.getReason(), exceptionInfo.getPrefix(), exception.getCode(), exceptionInfo.getClientServer(),
                                                           exceptionInfo.getExternReturnable(), exceptionInfo.protokollSpecificError(), false ), "SoapClient " + url.url() );

         stl.notice( "received fault info to throw :" + s.getInfo().toString() );
         // This exception is only logged, so the configured text still appears in the log.
         SException ex = new SException( exceptionInfo, message + " to '" + url.toString() + (eInfo != null ? "' for (" + eInfo.getCode() + " " + eInfo.getText() + ")" : ""), url.cfgKey(),
                                         exception );
         stl.notice( "configured fault info (only logged) :" + ex.toString() );
         // The detail element is stored under "SoapFaultDetailElement" so callers can read the
         // fault detail from the exception.
         if( exception.getDetail() != null )
            s.getCustomObjMap().put( "SoapFaultDetailElement", exception.getDetail() );
         throw s;
      }
      else
      {
         // Used for an unknown code, or a known code whose text equals the reason; the message
         // adds the URL and, when given, eInfo's code and text.
         SException ex = new SException( exceptionInfo, message + " to '" + url.toString() + (eInfo != null ? "' for (" + eInfo.getCode() + " " + eInfo.getText() + ")" : ""), url.cfgKey(),
                                         exception );
         if( exception.getDetail() != null )
            ex.getCustomObjMap().put( "SoapFaultDetailElement", exception.getDetail() );
         throw ex;
      }
   }

   /**
    * Reads RelatesTo from the reply header and throws unless it equals msgID exactly, with case
    * counting; a read failure, a missing value and a mismatch each have their own exception info.
    */
   private void checkRelatesTo( SOAPMessage soap, String msgID ) throws SException
   {
      String relatesTo = null;
      try
      {
         relatesTo = STLSoapUtil.getSOAPHeaderRelatesTo(soap.getSOAPHeader(), false );
      }
      catch( SOAPException e )
      {
         throw new SException( SExceptionInfoSoap.UnableToReadReleatesToFromSoapHader, "wse '" + url.toString() + " [" + e.getMessage() + "]", url.cfgKey(), e );
      }
      catch( IOException e )
      {
         throw new SException( SExceptionInfoSoap.UnableToReadReleatesToFromSoapHader, "wse '" + url.toString() + " [" + e.getMessage() + "]", url.cfgKey(), e );
      }

      // A value that is only whitespace counts as missing.
      if( relatesTo == null || relatesTo.trim().length() == 0 )
         throw new SException( SExceptionInfoSoap.ReleatesToFromSoapHaderIsNull, "wse '" + url.toString(), url.cfgKey() );

      if( !relatesTo.equals( msgID ) )
         throw new SException(SExceptionInfoSoap.ReleatesToDoesNotMatchProcessedMessageID, "wse '" + url.toString()+" releatesTo should be '"+msgID+"' but is '"+relatesTo+"'", url.cfgKey() );

      stl.trace("relatesTo is matching the messageID :"+msgID);
   }

   /**
    * Returns the same WSE as url().
    */
   public WSE wse()
   {
      return url;
   }

   /**
    * Sets the transport for every later call on this instance until it is set to null again.
    */
   public void setAttachmentStreamHandler( AttachmentStreamHandler streamHandler )
   {
      this.streamHandler = streamHandler;
   }

   /**
    * Used only when no attachment stream handler is set; it decides where the spool file and the
    * attachment file are written.
    */
   public void setFileContainerStreamHandler( FileContainerStreamHandler fileStreamHandler )
   {
      this.fileStreamHandler = fileStreamHandler;
   }

   /**
    * The shown code never resets this, so once set every later call streams unless a handler is
    * also set.
    */
   private boolean setInputstreaming = false;
   /**
    * Left open after the first MIME part is read, so the caller can read the remaining parts.
    */
   private InputStream streamingInputStream = null;

   public void setInputstreaming()
   {
      this.setInputstreaming = true;
   }

   public InputStream getStreamingInputstream()
   {
      return streamingInputStream;
   }

   /**
    * Holds the bare boundary parameter from the reply's Content-Type, without the leading "--".
    */
   private String streaminBoundary = null;

   public String getStreamingBoundary()
   {
      return streaminBoundary;
   }

   private SusiTransactionData inputData=null;
   /**
    * Opens a communication log part and picks the first applicable transport: streamHandler,
    * fileStreamHandler, the streaming flag, or else SOAPConnection. Only the last path can return
    * null.
    */
   private SOAPMessage handleSoapCommunication( SOAPMessage rq, String msgID ) throws Exception
   {
      stl.startPart( getClass().getSimpleName() + ":soapCommunication", url.url() );
      stl.getActPart().setIsCommunicationPart();
      try
      {
         stl.addProp( "messageID", msgID );

         if( streamHandler != null )
         {
           stl.trace("using Spirit/SOAPConnection/streaming - streamHandler is NOT null");
            // Unlike the default path, connection setup gets no transaction data here.
            HttpURLConnection uc = (HttpURLConnection)connectionSetup.setup( url, stl, null).openConnection();
            return new SOAPMessageAttachmentStreamer().stream( stl, rq, uc, streamHandler );
         }
         if( fileStreamHandler != null )
         {
           stl.trace("using Spirit/SOAPConnection/streaming - streamHandler is NOT null");
            HttpURLConnection connection = (HttpURLConnection)connectionSetup.setup( url, stl, null).openConnection();
            // processRequest has already sent the POST and checked for HTTP 200 before this stream
            // is read.
            InputStream result = processRequest(rq, connection, stl);
            // The whole multipart reply is first copied into "<id>.mime" in the stream directory,
            // 64 KiB at a time.
            File multipartFile = new File( fileStreamHandler.getStreamDir(), fileStreamHandler.getID() + ".mime" );

            FileOutputStream out = new FileOutputStream( multipartFile );
            byte[] buffer = new byte[65536];
            int bytes = 0;
            while ((bytes = result.read(buffer)) != -1)
            {
               out.write(buffer, 0, bytes);
            }
            out.close();
            result.close();
            
            // Only the first line is read, and it is taken as the boundary delimiter line, for
            // example "--b".
            BufferedReader br = new BufferedReader( new FileReader( multipartFile ) );

            int lineCounter = 0;
            int boundaryCounter1 = 0;
            int boundaryCounter2 = 0;
            
            String boundary = br.readLine();
            String line = null;
            
            boolean nextIsSoap = false;
            String soapMessage = null;
            
            int startLine = 0;
            int startIndex = 0;

            br.close();
            
            // Example reply lines "--b", "Content-Type: x", "", "<env/>", "--b", "Content-Type:
            // y", "", then binary data. The first empty line after the first boundary marks the
            // next line, "<env/>", as the SOAP part. The empty line after the second boundary sets
            // startLine to 8, with 42 characters counted before it.
            RandomAccessFile rafread = new RandomAccessFile( multipartFile, "rw" );
            
            // locate the SOAP part (line after the first empty line) and the start of the binary part
            while( (line = rafread.readLine()) != null )
            {
               lineCounter++;
               
               if( nextIsSoap )
               {
                  nextIsSoap = false;
                  soapMessage = line;
               }
                  
               if( boundaryCounter1 < 1 && line.equals( boundary ) )
               {
                  boundaryCounter1++;
               }
                  
               if( boundaryCounter1 == 1 && line.isEmpty() )
               {
                  nextIsSoap = true;
               }
               
               if( boundaryCounter2 < 2 && line.equals( boundary ) )
               {
                  boundaryCounter2++;
               }
               else
               if( startLine == 0 && boundaryCounter2 == 2 && line.isEmpty() )
               {   
                  startIndex += line.length();

                  startLine = lineCounter + 1; // because readLine() removes the LF sign
                  break;
               }
                  
               if( startLine == 0 )
                  startIndex += line.length();
            }
            
            rafread.close();

            stl.trace( "create SOAP" );
            SOAPMessage rsp;
            // The SOAP part must fit on one line; its bytes come from the platform default charset
            // and it is parsed without MIME headers.
            rsp = new SOAPMessageFactory1_2Impl().createMessage( null, new ByteArrayInputStream( soapMessage.getBytes() ) );
            stl.trace( "created "+soapMessage );

            // Adds two bytes per line for the CRLF; in the example, 42 + 7*2 gives 56, the byte
            // offset of the binary data.
            startIndex += (startLine-1)*2; // because readLine() does not hold the CRNL sign

            stl.trace( "startIndex "+startIndex );
            stl.trace( "endIndex "+ (multipartFile.length()-boundary.length()-4) ); //-4 because of CRNLCRNL sign behind binary part
            
            // Seeking to the start and cutting off the trailing boundary.length()+4 bytes makes
            // the copy loop read only the binary part.
            rafread = new RandomAccessFile( multipartFile, "rw" );
            rafread.seek( startIndex );
            rafread.setLength( multipartFile.length()-boundary.length()-4 );

            File attachmentFile = new File( fileStreamHandler.getStreamDir(), fileStreamHandler.getID() );
            
            // An attachment file that already exists is kept as it is; the spool file is deleted
            // in either case.
            if (attachmentFile.exists() )
            {
              stl.trace("attachment already exist dont write it again");
            } else
            {
              out = new FileOutputStream( attachmentFile);
              stl.trace("write attachment");
              buffer = new byte[65536];
              int bytes1 = 0;
              while ((bytes1 = rafread.read(buffer)) != -1)
              {
                 out.write(buffer, 0, bytes1);
              }
              stl.trace("write attachment done");
            }
            rafread.close();
            out.close();
            multipartFile.delete();
            
            return rsp;
         }
         // Reads only the first MIME part into memory and leaves the rest in streamingInputStream.
         // With boundary "abc", the bytes MyMimeBodyPartInputStream yields for "--abc" get
         // "\r\n--abc--" appended, so SAAJ can parse them as a complete multipart body under the
         // original Content-Type.
         if( setInputstreaming )
         {
           stl.trace("using Spirit/SOAPConnection/streaming - setInputstreaming is NOT null");
            HttpURLConnection connection = (HttpURLConnection)connectionSetup.setup( url, stl, null).openConnection();
            InputStream inputStream = processRequest( rq, connection, stl );
            String ct = connection.getHeaderField( "Content-Type" );
            ContentType cct = new ContentType(ct);
            streaminBoundary = cct.getParameter("boundary");
            String boundary = "--" + streaminBoundary;
            stl.info("boundary:" + boundary);
            this.streamingInputStream = new BufferedInputStream( inputStream );
            MyMimeBodyPartInputStream mbin = new MyMimeBodyPartInputStream( (BufferedInputStream)this.streamingInputStream, boundary.getBytes());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            FileSystemUtil.copyInOut(mbin, buf);
            buf.write(("\r\n" + boundary).getBytes());
            buf.write("--".getBytes()); //last boundary
            byte[] part1 = buf.toByteArray();
            ByteArrayInputStream mi = new ByteArrayInputStream( part1 );
            MimeHeaders mh = new MimeHeaders();
            mh.addHeader("Content-Type", ct);
            stl.debug("MimeHeaders: "+mh);
            
            return new SOAPMessageFactory1_2Impl().createMessage( mh, mi );
         }
         
         // if no streamHandler is set use SOAPConnectionFactory
         stl.trace("using SOAPConnectionFactory/SOAPConnection - streamHandler is null");
         // The only transport that passes inputData into connection setup.
         URL urlObj = connectionSetup.setup( url, stl, inputData);
         HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();
         
         // A new factory and connection are created for each call, and the connection is closed in
         // finally even when the call fails.
         SOAPConnectionFactory myFct = SOAPConnectionFactory.newInstance();
         SOAPConnection soapConnection = myFct.createConnection();
         SOAPMessage soapReponse = null;

         try
         {
            soapReponse = soapConnection.call( rq, urlObj );
         }
         catch (Exception e) {
           // When the SAAJ error mentions "Content-Type:text/html", the raw body is read from the
           // separately opened connection and logged as error content; the original exception is
           // rethrown either way.
           if (e.getMessage()!=null && e.getMessage().contains("Content-Type:text/html") )
           {
              InputStream in = urlConnection.getInputStream();
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              byte[] buffer = new byte[65536];
              int bytes = 0;
              while ((bytes = in.read(buffer)) != -1) 
              {
                out.write(buffer, 0, bytes);
              }
              stl.error( e.getMessage(), new STLContentString( new String( out.toByteArray() ), STLContentDescriptions.SOAP ) );
           }
           throw e;
         }
         finally
         {
            soapConnection.close();
         }
         try
         {
            if( soapReponse != null )
            {
               MimeHeaders mimeHeaders = soapReponse.getMimeHeaders();
               String[] contentEncoding = mimeHeaders.getHeader( "Content-Encoding" );
   
               // A GZIP Content-Encoding, matched without regard to case, leads to the body being
               // decompressed and parsed again.
               if( contentEncoding != null && Stream.of( contentEncoding ).anyMatch( x -> x.equalsIgnoreCase( "GZIP" ) ) )
               {
                  soapReponse = unGzip( soapReponse );
               }
               // Body and header are read here; an exception from this block is only traced, and
               // the response is still returned.
               soapReponse.getSOAPBody();
               soapReponse.getSOAPHeader();
            }
            else {
              stl.debug("handleSoapCommunication: soap response is null.");
            }
         }
         catch( Exception e )
         {
            stl.trace( new Object[]{ "java impl bug reading multipart :" + e.getMessage(), e } );
         }

         return soapReponse;
      }
      finally
      {
         stl.stopActPart();
      }
   }
   
   /**
    * Copies every MIME header of the request onto the connection, POSTs the serialised message and
    * throws when the status is not HTTP 200. The log part is closed before the response stream is
    * returned.
    */
   private InputStream processRequest( SOAPMessage request, HttpURLConnection urlConnection, STL stl) throws Exception
   {
      stl.startPart( getClass(), "processRequest" );
      try
      {
         MimeHeaders headers = request.getMimeHeaders();
         Iterator<MimeHeader> it = headers.getAllHeaders();
         while( it.hasNext() )
         {
            MimeHeader h = it.next();
            urlConnection.addRequestProperty(h.getName(), h.getValue());
         }

         urlConnection.setRequestMethod("POST");
         urlConnection.setDoOutput( true );
         urlConnection.setDoInput( true );

         OutputStream outx = urlConnection.getOutputStream();
         request.writeTo( outx );
         outx.close();

         // The exception text carries the status code and message, for example "HttpStatus
         // [500/Internal Server Error]".
         if( urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK )
         {
            String rspMsg = "HttpStatus [" + urlConnection.getResponseCode() + "/" + urlConnection.getResponseMessage() + "]";
            stl.warn( rspMsg );
            throw new Exception( rspMsg );
         }
         stl.info("urlConnection.getResponseCode() "+urlConnection.getResponseCode());
      }
      finally
      {
         stl.stopActPart();
      }
      
      return urlConnection.getInputStream();
   }

   /**
    * Applies only to calls made after this one, and only on the default SOAPConnection path.
    */
   public void setInputData( SusiTransactionData inputData )
   {
      this.inputData = inputData;
   }

   /**
    * The request of the latest call, or null when the last _processSoap or multipart call failed
    * before its request was created.
    */
   public SOAPMessage lastRq()
   {
      return lastRq;
   }
   
   /**
    * Writes the message out to bytes, reads those bytes through a GZIP decoder and parses the
    * result as SOAP 1.2 under the original MIME headers; null input gives null.
    */
   static private SOAPMessage unGzip( SOAPMessage soap ) throws IOException, SOAPException
   {
      SOAPMessage ret = null;
      
      if( soap != null )
      {
         byte[] data = null;
         try( ByteArrayOutputStream baos = new ByteArrayOutputStream() )
         {
            soap.writeTo( baos );
            data = baos.toByteArray();
         }
   
         try( ByteArrayInputStream bais = new ByteArrayInputStream( data ) ;
              GZIPInputStream gis = new GZIPInputStream( bais ) )
         {
            MessageFactory factory = MessageFactory.newInstance( SOAPConstants.SOAP_1_2_PROTOCOL );
            ret = factory.createMessage( soap.getMimeHeaders(), gis );
         }
      }
      
      return ret;
   }

   /**
    * Connects ten times in a row to a fixed address and throws on the first status that is not
    * HTTP 200; the client methods do not use it.
    */
   public static void main( String[] args ) throws Exception
   {
      for( int i = 0; i < 10; i++ )
      {
         HttpURLConnection uc = (HttpURLConnection)new URL( "http://soap-host.example:8081" ).openConnection();
         uc.connect();
         if( uc.getResponseCode() != HttpURLConnection.HTTP_OK )
            throw new Exception( "HTTP status is :" + uc.getResponseCode() + " / " + uc.getResponseMessage() );
      }
   }
}
