/*
 * Sends a transaction log's contents, exceptions and closing metadata as JSON resources to a
 * remote endpoint through a FHIRRestClient. initProcessor reads the settings once. initLog then
 * creates a fresh client for each log and, when bufferContents is set, opens a batch. Each
 * addContent or addException call becomes an STLContent resource whose partOf is the log's ID, and
 * commit adds an STLMetadata resource and submits the batch. The client, logBuffer and contents
 * are instance fields shared by every call, so initLog must run before any content is handled.
 */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.translog.log.cfg.CDRSTLProcessorCfg;
import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLMsgProcBase;
import com.lanbelor.translog.log.processor.STLProcObjBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class STLMsgProcCDR extends STLMsgProcBase<STLProcObjBase, CDRSTLProcessorCfg> implements STLMsgProc<STLProcObjBase, CDRSTLProcessorCfg> {

  /**
   * Logger under the "stl." prefix; here it only writes the trace line in initLog.
   */
  private static final Logger loggerMain = LogManager.getLogger("stl."+STLMsgProcCDR.class.getName());
  private StringBuffer logBuffer = new StringBuffer();
  private List<JSONObject> contents = new ArrayList<JSONObject>();
  /**
   * When true, resources are queued with addUpdateResource and sent together by submitBatch in
   * commit; when false, each one is sent at once by updateResource.
   */
  private boolean bufferContents = false;
  private WSE cdrWse = null;
  private FHIRRestClient client = null;
  /**
   * Stays null unless jsonAttributes holds at least one non-blank name; it is handed as is to
   * toJsonMetadata.
   */
  private Set<String> stlIncludeAttributes = null;
  private boolean useKeyTag = false;
  private boolean addExtError = false;
  /**
   * Passed unchanged to toJsonMetadata, default 100.
   */
  private int partLimitTime = 100;
  private boolean forceAddRemotePart = true;
  
  @Override
  public void initProcessor(STLLevel level, STLLevel levelContent, CDRSTLProcessorCfg cfg, FilterCfg filter, int processorIndex) throws Exception
  {
    super.initProcessor(level, levelContent, cfg, filter, processorIndex);

    bufferContents = cfg.getAttrValBool("bufferContents", bufferContents);
    // The endpoint key is a required setting; the WSE built from it is reused by every client that
    // initLog creates.
    cdrWse = new WSEImpl(cfg.getAttrValNotNull("cdrWseKey"));
    useKeyTag = cfg.getAttrValBool("useKeyTag", false);
    addExtError = cfg.getAttrValBool("addExtError", false);
    forceAddRemotePart = cfg.getAttrValBool("forceAddRemotePart", true);    
    partLimitTime = cfg.getAttrValInt("partLimitTime", 100);
    String attr = cfg.getAttrVal("jsonAttributes");
    if(attr != null) {
      // Blank entries are skipped, but kept names are not trimmed: "a, b" stores "a" and " b".
      String []arr = attr.split(",");
      for(String s:arr) {
        if(s.trim().length() == 0) 
          continue;
        if(stlIncludeAttributes == null)
          stlIncludeAttributes = new HashSet<String>();
        stlIncludeAttributes.add(s);
      }
    }
  }
  @Override
  public STLProcObjBase reInitLog(STLProcObjBase po, STL l) throws Exception
  {
    // Returns the same object without resetting the buffer, contents or client.
    return po;
  }

  @Override
  public STLProcObjBase initLog(STL stl) throws Exception
  {
    if(shouldLogProcessor().trace()) {
      loggerMain.trace("[initLog "+stl.getDevice()+"-"+stl.getActor().name()+"-"+stl.getAction().value()+"]"+" - hash '"+stl.hashCode()+"'");
    }
    // Per-log state is reset here; a second initLog before commit replaces the client, so a
    // pending batch is never submitted.
    logBuffer = new StringBuffer();
    contents.clear();
    client = new FHIRRestClient(cdrWse, stl, "STLMsgProcCDR", null, true);
    // The batch must be open before any content arrives, since handleContent queues into it.
    if(bufferContents)
      client.startBatch();
    return new STLProcObjBase(stl, this);
  }
  
  @Override
  public void timeLog(STLLevel level, STLProcObjBase po, Object obj)
  {
    return;
  }

  @Override
  public void write(STLProcObjBase po, Object obj)
  {
    return;
  }
  
  @Override
  public void trace(STLProcObjBase po, Object obj)
  {
    // Entries are appended with no separator, so consecutive messages run together.
    logBuffer.append("TRACE :"+obj);
  }

  @Override
  public void debug(STLProcObjBase po, Object obj)
  {
    logBuffer.append("DEBUG :"+obj);
  }

  @Override
  public void info(STLProcObjBase po, Object obj)
  {
    logBuffer.append("INFO :"+obj);
  }

  @Override
  public void notice(STLProcObjBase po, Object obj)
  {
    logBuffer.append("NOTICE :"+obj);
  }

  @Override
  public void warn(STLProcObjBase po, Object obj)
  {
    logBuffer.append("WARN :"+obj);
  }

  @Override
  public void error(STLProcObjBase po, Object obj)
  {
    logBuffer.append("ERROR :"+obj);
  }

  @Override
  public void critical(STLProcObjBase po, Object obj)
  {
    logBuffer.append("CRITICAL :"+obj);
  }

  @Override
  public void alert(STLProcObjBase po, Object obj)
  {
    logBuffer.append("ALERT :"+obj);
  }

  @Override
  public void emergency(STLProcObjBase po, Object obj)
  {
    logBuffer.append("EMERGENCY :"+obj);
  }

  @Override
  public void addMultiPartContent(STLProcObjBase po, STLLevel level, STLContent<?> content)
  {
    addContent(po, level, content);
  }
  
  @Override
  public void addContent(STLProcObjBase po, STLLevel level, STLContent<?> content)
  {
    handleContent(po.getStl(), content);
  }
  
  @Override
  public void addException(STLProcObjBase po, STLLevel level, STLException<?> exception)
  {
    // STLException is sent through the STLContent overload, so it becomes an ordinary STLContent
    // resource.
    handleContent(po.getStl(), exception);
  }
  
  @Override
  public void commit(STLProcObjBase po) throws Exception
  {
    JSONObject json = po.getStl().toJsonMetadata(useKeyTag, stlIncludeAttributes, addExtError, partLimitTime, forceAddRemotePart);
    // These puts replace any id or resourceType that toJsonMetadata set.
    json.put("id", po.getStl().getID().toString());
    json.put("resourceType","STLMetadata");
    handleContent(po.getStl(), json);
    // The metadata is the last resource queued, so it goes out in the same batch as the contents.
    if(bufferContents)
      client.submitBatch();    
  }
  
  
  @Override
  public void commitThreadLog(STLProcObjBase mainPo, STLProcObjBase threadPo) throws Exception
  {
    // Only threadPo is committed; mainPo is not read.
    commit(threadPo);
  }
  
  @Override
  public Throwable hassError(STLProcObjBase po)
  {
    // Always reports no error; client failures are logged to the STL instead.
    return null;
  }

  /**
   * Builds one STLContent resource; on any exception it logs to the STL and still sends what was
   * filled, e.g. if cachedData fails, the resource goes out without a data field.
   */
  private void handleContent(STL stl, STLContent<?> content)
  {
    JSONObject json = new JSONObject();
    try{
      // Concatenation turns a null ID into the text "null" rather than failing.
      json.put("id", ""+content.getID());
      json.put("resourceType","STLContent");
      json.put("partOf", ""+stl.getID());
      json.put("type", content.getType());
      json.put("dsc", content.getDescription());
      // The cached bytes are decoded as UTF-8 text.
      json.put("data", (new String(content.cachedData(stl),"UTF-8")));
    }catch (Exception e) {
      stl.error(e.getMessage());
      e.printStackTrace();
    }
    handleContent(stl, json);
  }
  
  /**
   * Client errors are logged to the STL, not thrown, so one failed resource does not stop the
   * later ones or the commit.
   */
  private void handleContent(STL stl, JSONObject json)
  {
    try {
      if(bufferContents)
        client.addUpdateResource(json, /*cmdID*/null);
      else
        client.updateResource(json, /*cmdID*/null);
    }
    catch (SException e) {
      stl.error(e);
    }
  }
}
