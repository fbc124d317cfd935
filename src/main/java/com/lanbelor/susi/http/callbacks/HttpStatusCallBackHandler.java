/*
 * Writes a plain-text status page for the current service to the HTTP response. The page has a
 * header line with the service's configuration path, the local host name and its status, then a
 * service info dump, then an alive check followed by an XML status report. The output stream is
 * closed once writing ends, whatever happens, and the handler returns CONTINUE unless an exception
 * is raised.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLHost;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.io.IOException;

import org.w3c.dom.Element;

public class HttpStatusCallBackHandler
  extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
  



  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException
  {
    try
    {
      String rsp =  trans.service().buildCfgHierarchyInfo() + " on host '" + STLHost.localHostName() + "' status :" +trans.service().status() + "\n";
      // The "transaction" and "class" request parameters turn on extra detail only when they are
      // exactly "true"; a missing parameter concatenates to "null" and so counts as false.
      rsp = rsp + trans.service().toServiceInfoString(("" + trans.data().httpRq().getParameter("transaction")).equals("true"),("" + trans.data().httpRq().getParameter("class")).equals("true"));
      trans.data().httpRsp().getOutputStream().write(rsp.getBytes());
      trans.data().httpRsp().getOutputStream().write("\n\n".getBytes());
      // Failures in the alive check or the status report are only logged, so the header and info
      // text already written still reach the client.
      try
      {
        trans.service().alive(trans.stl(),trans.service());
        trans.data().httpRsp().getOutputStream().write(("Service :" + trans.service().buildCfgHierarchyInfo() + ", Transaction :" + trans.transaction().buildCfgHierarchyInfo() + " => S t a t u s - R e p o r t\n").getBytes());
        trans.data().httpRsp().getOutputStream().write(XmlDumpUtil.elemToByteA((Element)trans.service().statusReport(trans.stl(),SusiBaseServiceImpl.StatusAliveFormat.XML)));
        trans.data().httpRsp().getOutputStream().write("\n\n".getBytes());
      }
      catch(Throwable e)
      {
        trans.stl().error("error handling status report",e);
      }
    }
    catch(Throwable t)
    {
      throw new SException(SExceptionInfoSoap.UnableToWriteToServletOutPutStream,trans.data().httpRqContent().getRequestURL() + "/" + getName(),t);
    }
    finally
    {
      // A failure to close is only logged as a warning, so it does not hide an exception thrown
      // above.
      try
      {
        trans.data().httpRsp().getOutputStream().close();
      }
      catch(IOException e)
      {
        trans.stl().warn("Unable to close servlet output stream", e);
      }
    }
    return HandlerTerminationCondition.CONTINUE;
  }
  
  public String getName()
  {
    return "HttpStatusHandler";
  }
}
