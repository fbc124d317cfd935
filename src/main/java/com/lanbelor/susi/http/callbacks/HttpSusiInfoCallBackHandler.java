/*
 * Renders the service's configuration tree of code objects as indented JSON, filtered by optional
 * include and exclude regular expressions taken from request parameters or handler attributes.
 * execute derives the option flags, then addCob walks the tree recursively and writes each
 * selected node under its key. addCob returns whether anything was added, so the ancestors of a
 * matching node are kept as containers. Nodes that are not selected are either dropped or left as
 * empty objects, depending on whether "excluded" is named in the exclude pattern.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.service.SusiBaseService;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class HttpSusiInfoCallBackHandler
  extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
  



  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException
  {
    try
    {
      JSONObject root = new JSONObject();
      String include = getAttribute(trans, "include", null);
      String exclude = getAttribute(trans, "exclude", null);
      // Each option flag tests its fixed name against the pattern as given. For example,
      // exclude=type|description drops both fields, and include=childCOB pulls in whole subtrees
      // below matching nodes. Node matching later uses the lower-cased pattern.
      boolean iChilds = include == null ? false : "childCOB".matches(include);
      boolean eexcluded = exclude == null ? false : "excluded".matches(exclude);
      boolean eclassTree = exclude == null ? false : "classTree".matches(exclude);
      boolean etype = exclude == null ? false : "type".matches(exclude);
      boolean edescription = exclude == null ? false : "description".matches(exclude);
      boolean eattributes = exclude == null ? false : "attributes".matches(exclude);
      addCob(trans.service().susiCfg(),root,trans,include != null ? include.toLowerCase() : null,exclude != null ? exclude.toLowerCase() : null,eexcluded,eclassTree,etype,edescription,eattributes,iChilds,false);
      // The indent defaults to 3; a non-numeric value throws here and ends up wrapped in the
      // SException below.
      int indent = Integer.valueOf(getAttribute(trans, "indent","3"));
      trans.data().httpRsp().getOutputStream().write(root.toString(indent).getBytes());
      
    }
    catch(Throwable t)
    {
      throw new SException(SExceptionInfoSoap.UnableToWriteToServletOutPutStream,trans.data().httpRqContent().getRequestURL() + "/" + getName(),t);
    }
    finally
    {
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
  
  public boolean addCob(CodeObject cob, JSONObject root,SusiHttpTransactionInstance trans,String include,String exclude, boolean removeExcluded, boolean eclassTree, boolean etype, boolean edescription, boolean eattributes, boolean includeChilds, boolean forceAdd) throws Exception
  {
    JSONObject cobJ = new JSONObject();
    COBClassModel.COBClassInfo cinfo = COBClassModel.instance().classesMap().get(cob.getClass().getName());
    String classTree = cinfo != null ? SUtil.list2Str(cinfo.classTree()) : cob.getClass().getName();
    String keyi = cob.getKey() != null ? cob.getKey() : "null";
    String elem = cob.getElemName() != null ? cob.getElemName() : "null";
    String path = cob.buildCfgHierarchyInfo();
    // With no include pattern every node counts as included; otherwise the lower-cased key,
    // element name, class tree or configuration path must fully match it. The attribute loop below
    // gives attribute values a further chance, and exclusion works the same way.
    boolean inc = include == null ? true : keyi.toLowerCase().matches(include) || elem.toLowerCase().matches(include) || classTree.toLowerCase().matches(include) || path.toLowerCase().matches(include);
    boolean exc = exclude == null ? false : keyi.toLowerCase().matches(exclude) || elem.toLowerCase().matches(exclude) || classTree.toLowerCase().matches(exclude) || path.toLowerCase().matches(exclude);
    Map<String,String> attri = cob.getAttributes();
    if (attri != null)
    {
      Iterator<String> it = attri.keySet().iterator();
      while(it.hasNext())
      {
        String key = it.next();
        String value = attri.get(key).toLowerCase();
        if (include != null)
          if (!inc)
            inc = value.matches(include);
        if (exclude != null)
          if (!exc)
            exc = value.matches(exclude);
      }
    }
    boolean added = false;
    boolean matched = false;
    // Forced nodes skip the match test entirely. A rejected node becomes an empty object only when
    // removeExcluded is false; it is still marked as added but not matched, so it never forces its
    // children in.
    if(!forceAdd && (inc == false || exc))
    {
      if(!removeExcluded)
      {
        added = true;
        root.put(cob.getKey(), cobJ); 
      }
    }
    else
    {
      cobJ.put("path",path);
      root.put(cob.getKey(), cobJ); 
      added = true;
      matched = added;
      if(!eclassTree)
        cobJ.put("class", cob.getClass().getName());
      if(cob instanceof SusiBaseService)
        cobJ.put("isService", "true");
      COBClassModel.COBElementInfo info = COBClassModel.instance().get(cob.getElemName());
      if(info != null)
      {
        if(!etype)
          cobJ.put("type", info.cobType());
        if(!eclassTree)
          cobJ.put("classTree", classTree);
        if(!edescription)
          cobJ.put("description", info.description());
      }
      if(!eattributes)
      {
        JSONObject attr = new JSONObject();
        attri = cob.getAttributes();
        if (attri != null)
        {
          Iterator<String> it = attri.keySet().iterator();
          while(it.hasNext())
          {
            String key = it.next();
            attr.put(key, attri.get(key));
          }
          cobJ.put("attributes", attr);
        }
      }
    }
    ArrayList<CodeObject> childs = cob.getChilds();
    if(childs != null)
    {
      for(CodeObject o : childs)
      {
        // Children are written into this node's object. forceAdd carries down once a node has
        // matched and childCOB was included, so the entire subtree below a match appears.
        boolean childAdded = addCob(o,cobJ,trans,include,exclude,removeExcluded,eclassTree,etype,edescription,eattributes,includeChilds,forceAdd || ((matched && includeChilds)));
        // A rejected node is attached afterwards when a descendant was added, which keeps the path
        // to that descendant. For example, with "excluded" in the exclude pattern and
        // include=svca, a non-matching parent "main" is emitted holding only its svcA child.
        if(!added && childAdded)
        {
          root.put(cob.getKey(), cobJ); 
          added = true;
        }
      }
    }
    return added;
  }
  
  public String getName()
  {
    return "HttpStatusHandler";
  }
  
  /**
   * The lookup order is request parameter, then handler attribute, then the default; an empty
   * string at either level counts as absent.
   */
  private String getAttribute(SusiHttpTransactionInstance trans,String key, String defaultV)
  {
    String value = trans.data().httpRq().getParameter(key);
    if(value == null || value.length() == 0)
      value = handler().getAttrVal(key);
    if(value == null || value.length() == 0)
      value  = defaultV;
    return value;
  }
}
