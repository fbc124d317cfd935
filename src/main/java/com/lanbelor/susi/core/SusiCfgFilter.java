package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.SusiService;

/**
 * Lookups in the configuration tree, starting from one object (the owner). Paths are
 * '/'-separated keys: absolute from the root ("/a/b", the form of buildCfgHierarchyInfo) or
 * relative to the owner ("a/b"). Hierarchical lookups search the children of the owner, then
 * those of its parents up to the root.
 */
public class SusiCfgFilter
{
  private final CodeObject owner;

  public SusiCfgFilter(CodeObject owner)
  {
    this.owner = owner;
  }

  /**
   * @param mandatory true: throw CodeSystemItemNotFoundException when not found, false: return null
   */
  public CodeObject findObject(String path, boolean mandatory) throws CodeSystemException
  {
    CodeObject cur = owner;
    if (path.startsWith("/"))
      while (cur.getParent() != null)
        cur = cur.getParent();
    for (String key : path.split("/"))
      if (cur != null && key.length() > 0)
        cur = cur.getCI(key);
    if (cur == null && mandatory)
      throw new CodeSystemItemNotFoundException("object '" + path + "' not found from " + owner.buildCfgHierarchyInfo());
    return cur;
  }

  /**
   * @return the first child (with recursive: descendant, depth first) the filter accepts
   */
  public CodeObject findObject(COBIteratorFilter filter, boolean mandatory, boolean recursive) throws CodeSystemException
  {
    CodeObject ret = find(owner, filter, recursive);
    if (ret == null && mandatory)
      throw new CodeSystemItemNotFoundException("no object matching " + filter + " below " + owner.buildCfgHierarchyInfo());
    return ret;
  }

  private static CodeObject find(CodeObject parent, COBIteratorFilter filter, boolean recursive)
  {
    for (CodeObject c : parent.getChilds())
    {
      if (filter.matches(c))
        return c;
      CodeObject ret = recursive ? find(c, filter, true) : null;
      if (ret != null)
        return ret;
    }
    return null;
  }

  /** @return the service at the path (or key) */
  public SusiService service(String path) throws CodeSystemException
  {
    CodeObject o = findObject(path, true);
    if (!(o instanceof SusiService s))
      throw new CodeSystemItemNotFoundException("'" + path + "' is not a SusiService :" + o.buildCfgHierarchyInfo());
    return s;
  }

  /** @return the resource with the key (hierarchical), null when there is none */
  public SusiResource resource(String key) throws CodeSystemException
  {
    return resource(key, false);
  }

  public SusiResource resource(String key, boolean mandatory) throws CodeSystemException
  {
    return (SusiResource) hierarchical(key, SusiResource.class, mandatory);
  }

  /** @return the object with the key (hierarchical), null when there is none */
  public CodeObject resolveHierarchical(String key) throws CodeSystemException
  {
    return hierarchical(key, CodeObject.class, false);
  }

  /** @return the endpoint with the key (hierarchical) */
  public WSE wsEndoint(String key) throws CodeSystemException
  {
    return (WSE) hierarchical(key, WSE.class, true);
  }

  /** @return the endpoint (hierarchical) whose url equals the url, null when none is configured */
  public WSE wsEndoint4Url(String url) throws CodeSystemException
  {
    for (CodeObject o = owner; o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof WSE w && url.equals(w.url()))
          return w;
    return null;
  }

  private CodeObject hierarchical(String key, Class<?> type, boolean mandatory) throws CodeSystemException
  {
    for (CodeObject o = owner; o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (type.isInstance(c) && key.equals(c.getKey()))
          return c;
    if (mandatory)
      throw new CodeSystemItemNotFoundException(type.getSimpleName() + " '" + key + "' not found from " + owner.buildCfgHierarchyInfo());
    return null;
  }
}
