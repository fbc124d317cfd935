/*
 * Serves the WSDL document produced by the inherited getWsdl, rewritten so that relative schema
 * references and the SOAP port addresses point at the server that received the request. The
 * document is serialized to the response stream, which is closed even if serialization fails. Any
 * failure becomes a ProblemsCreatingWebServicePage SException.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReturnWSDL
  extends CreateWSDLPage
{

  @Override
  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
    throws SException
  {
    try
    {
      writeWsdl(trans);
    }
    catch(Throwable e)
    {
      throw new SException(SExceptionInfoSoap.ProblemsCreatingWebServicePage,trans.data().httpRqContent().getRequestURL(),e);
    }
    return HandlerTerminationCondition.CONTINUE;
  }
  
  @Override
  public String getName()
  {
    return "ReturnWSDLHandler";
  }
  
  private void writeWsdl(SusiHttpTransactionInstance trans) throws Throwable
  {
    Document wsdl = getWsdl(trans);
    processUrlMapping(trans.data().httpRq(),wsdl,trans.data().server(),trans.service());
    OutputStream out = trans.data().httpRsp().getOutputStream();
    try
    {
      new XmlSerializer().serialize(wsdl, out);
    }
    finally
    {
      out.close();
    }
  }
   
  protected void processUrlMapping(HttpServletRequest http_request, Document xml, SusiHttpServer server,SusiHttpService target) 
    throws IOException, CodeSystemException
  {
    String url = http_request.getRequestURL().toString(); 
    URL u = new URL ( url );
    String url_base = http_request.getScheme() + "://" + u.getHost() + ":" + http_request.getLocalPort();
    Element root = xml.getDocumentElement();
    //Map the import urls.
    NodeList imports = root.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import");
    mapSchema(url,imports);
    NodeList include = root.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "include");
    mapSchema(url,include);
    NodeList ports = root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "port");
    for (int i = 0; i < ports.getLength(); i++) 
    {
      Node port = ports.item(i);
      // The address is taken to be the node right after the port's first child, which is typically
      // whitespace text, and it is cast to Element.
      Node address = port.getFirstChild().getNextSibling();
      ((Element) address).setAttribute("location", url_base + server.cfgTarget() + (target.contextPath().length() > 0 ? "/" + target.contextPath(): ""));
    }
  }
  
  private void mapSchema(String url,NodeList imports)
  {
    for(int i = 0; i < imports.getLength(); i++) 
    {
      String schemaLocation = ((Element) imports.item(i)).getAttribute("schemaLocation");
      if (!schemaLocation.startsWith("http") && schemaLocation.endsWith("xsd")) 
      {
        ((Element) imports.item(i)).setAttribute("schemaLocation", url + "?" + schemaLocation);
      }
    }
  }
}
