package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.translog.soap.contents.STLSoapBaseContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transaction log of HTTP and SOAP traffic. The received request, the SOAP messages and responses are kept as
 * contents at DEBUG; messages with attachments go to the processors as multipart contents.
 */
public class STLSoap extends STL
{
  public STLSoap(STLMainType mainType, STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action)
  {
    super(mainType, type, device, actor, actorInstance, action);
  }

  protected STLSoap(STLShouldLog shouldLog, boolean sysOut)
  {
    super(shouldLog, sysOut);
  }

  /**
   * Logs the received request. Its headers become the property "HttpInputHeader" (name to first value), and the
   * hosts it passed (the x-forwarded-for entries, then the remote address) become the init hosts.
   */
  public STLHttpRqContent addHttpRequest(HttpServletRequest rq, String description)
  {
    STLHttpRqContent content = new STLHttpRqContent(rq, description != null ? description : "HttpRequest");
    Map<String, String> headers = new LinkedHashMap<>();
    for (String name : Collections.list(rq.getHeaderNames()))
      headers.put(name, rq.getHeader(name));
    addProp("HttpInputHeader", headers);
    getInitHosts().clear();
    String forwarded = rq.getHeader("x-forwarded-for");
    if (forwarded != null)
      for (String host : forwarded.split(","))
        if (!host.isBlank())
          getInitHosts().add(new STLInitHost(host.trim()));
    getInitHosts().add(new STLInitHost(rq.getRemoteAddr()));
    addContent(STLLevel.DEBUG, content);
    return content;
  }

  public STLSoapBaseContent addSoapRequest(SOAPMessage msg, String description)
  {
    return addSoap(new STLSoapBaseContent(msg, description), msg);
  }

  public STLSoapBaseContent addSoapRequest(SOAPMessage msg, String soapAction, String description)
  {
    return addSoap(new STLSoapBaseContent(msg, soapAction, description), msg);
  }

  /** Logs a response; a null message is ignored. */
  public void addSoapResponse(SOAPMessage msg, String description)
  {
    if (msg != null)
      addSoap(new STLSoapBaseContent(msg, description), msg);
  }

  public void addResponseContent(STLContent<?> content)
  {
    addContent(STLLevel.DEBUG, content);
  }

  private STLSoapBaseContent addSoap(STLSoapBaseContent content, SOAPMessage msg)
  {
    addContent(STLLevel.DEBUG, content, msg.countAttachments() > 0);
    return content;
  }
}
