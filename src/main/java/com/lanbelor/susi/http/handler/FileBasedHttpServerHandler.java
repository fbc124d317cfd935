/*
 * Answers each HTTP transaction with a fixed SOAP message read from a file, plus optional
 * configured headers. classLoaded() reads the file bytes from "soapFilePath" once. It also copies
 * the children of an optional "httpHeaders" resource into a map. execute() builds a SOAP 1.1 or
 * 1.2 message from those bytes, adds the headers and writes the message to the response stream.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP Handler answering with a SOAP message read from a file and optional configured headers
 */
public class FileBasedHttpServerHandler  extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
    /**
     * Read once at class load, so later changes to the file are not seen until the class is loaded
     * again.
     */
    private byte[] soapContent;
    /**
     * Stays null when no "httpHeaders" resource is configured. If two children share a key, the
     * later one wins.
     */
    private HashMap<String, String> httpHeaders = null;

    @Override
    public void classLoaded() throws CodeSystemException
    {
      super.classLoaded();

      try
      {
        this.soapContent = Files.readAllBytes(Paths.get(this.handler().getAttrVal("soapFilePath")));
      }
      catch (Exception e)
      {
        // Only a fixed message is thrown; the cause, such as a missing file path, is not attached.
        throw new CodeSystemException("An Exception happened when reading the SOAP message");
      }
      // When the resource is absent, header setup is skipped.
      SusiResource resource = this.handler().filter().resource("httpHeaders", false);
      if (resource != null)
      {
        this.httpHeaders = new HashMap<>();
        for (CodeObject child : resource.getChilds())
        {
          this.httpHeaders.put(child.getKey(), child.getValue());
        }
      }
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException
    {
      try
      {
        // Any version other than SOAP1_1 is treated as SOAP 1.2.
        boolean is1_1 = (trans.data().soapVersion() == SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_1);
        // A new message is built from the same bytes for every call, with no MIME headers passed
        // in.
        SOAPMessage soapRspMessage = MessageFactory.newInstance(is1_1 ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(null, new ByteArrayInputStream(this.soapContent));
        // The headers are added before the body: once the response is committed, headers added
        // afterwards do not reach the client.
        if (this.httpHeaders != null)
        {
          for (Map.Entry<String, String> header : this.httpHeaders.entrySet())
          {
            trans.data().httpRsp().addHeader(header.getKey(), header.getValue());
          }
        }
        soapRspMessage.writeTo(trans.data().httpRsp().getOutputStream());
      }
      catch (IOException | SOAPException e)
      {
        // IO and SOAP failures are both wrapped as an unexpected error carrying the handler's
        // configuration path.
        throw new SException(SExceptionInfoXDS.UnexpectedError, this.handler().buildCfgHierarchyInfo(), e);
      }
      return (HandlerTerminationCondition.CONTINUE);
    }
}
