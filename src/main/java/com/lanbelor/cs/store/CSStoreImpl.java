package com.lanbelor.cs.store;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.store.CSLoadInfo.CSLoadStatus;

/**
 * Loads code systems from &lt;spirit.cfg.dir&gt;/&lt;name&gt;.xml (default folder "spiritCfg"), keeps them
 * and reloads one when its file has changed since it was loaded: a thread of the store checks the files
 * every CHECK_MILLIS, so no caller (no request thread holding a servlet lock) runs a reload.
 */
public class CSStoreImpl
{
  private static final CSStoreImpl INSTANCE = new CSStoreImpl();
  private static final long CHECK_MILLIS = 2000;

  private final Map<String, CS> loaded = new LinkedHashMap<String, CS>();
  private final Map<String, File> files = new HashMap<String, File>();
  private final Map<String, Long> fileTimes = new HashMap<String, Long>();
  private Thread checker;

  public static CSStoreImpl instance()
  {
    return INSTANCE;
  }

  private static File defaultFile(String csName)
  {
    return new File(System.getProperty("spirit.cfg.dir", "spiritCfg"), csName + ".xml");
  }

  /** @return true when the code system is loaded or its file exists */
  public synchronized boolean exists(String csName)
  {
    return loaded.containsKey(csName) || defaultFile(csName).isFile();
  }

  /** @return the names of the loaded code systems, failed loads included */
  public synchronized String[] allLoadedCS()
  {
    return loaded.keySet().toArray(new String[0]);
  }

  /**
   * Returns the code system, loading it on first access or from another file than before; a changed file
   * is reloaded by reloadChanged.
   * A failed load is recorded as FAILED in the CSLoadInfo of the returned root: on a reload the old instance
   * is kept when its attribute useOldInstanceOnReloadError is true (the default), else a root without
   * children is returned.
   * @param cfgFile the file to load from, null for &lt;spirit.cfg.dir&gt;/&lt;csName&gt;.xml (or the file given before)
   * @return the root, or null when the code system is neither loaded nor has a file
   */
  public SpiritCodeSystem getCS(String csName, File cfgFile) throws CodeSystemException
  {
    synchronized (this)
    {
      CS old = loaded.get(csName);
      if (old != null && (cfgFile == null || cfgFile.equals(files.get(csName))))
        return old;
    }
    return reload(csName, cfgFile);
  }

  /** Reloads the loaded code systems whose files have changed since they were loaded. */
  public void reloadChanged()
  {
    for (String csName : allLoadedCS())
      reload(csName, null);
  }

  private CS reload(String csName, File cfgFile)
  {
    CS old, cs;
    synchronized (this)
    {
      old = loaded.get(csName);
      cs = load(csName, cfgFile, old);
      if (cs != null && checker == null)
        startChecker();
    }
    // outside the lock: the new root may notify listeners that fetch code systems again
    if (old != null && cs != old)
      cs.afterReload(old);
    return cs;
  }

  /** Starts the daemon thread that calls reloadChanged every CHECK_MILLIS. */
  private void startChecker()
  {
    checker = new Thread(() -> {
      while (true)
      {
        try
        {
          Thread.sleep(CHECK_MILLIS);
          reloadChanged();
        }
        catch (InterruptedException e)
        {
          return;
        }
        catch (Throwable t)
        {
          LogManager.getLogger(CSStoreImpl.class).error("unable to reload the changed code systems", t);
        }
      }
    }, "CSStore-reload");
    checker.setDaemon(true);
    checker.start();
  }

  private CS load(String csName, File cfgFile, CS old)
  {
    File file = cfgFile != null ? cfgFile : files.getOrDefault(csName, defaultFile(csName));
    if (old != null && file.equals(files.get(csName)) && file.lastModified() == fileTimes.get(csName))
      return old;
    if (old == null && !file.isFile())
      return null;
    files.put(csName, file);
    fileTimes.put(csName, file.lastModified());
    CS cs;
    Element root = null;
    try
    {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      cs = (CS) build(root, rootClass(csName, root.getTagName()));
      cs.setName(csName);
      init(cs);
      cs.setLoadInfo(new CSLoadInfo(CSLoadStatus.SUCCESS, null));
    }
    catch (Exception e)
    {
      LogManager.getLogger(CSStoreImpl.class).error("unable to load code system '" + csName + "' from " + file.getAbsolutePath(), e);
      CSLoadInfo failed = new CSLoadInfo(CSLoadStatus.FAILED, e);
      if (old != null && old.getAttrValBool("useOldInstanceOnReloadError", true))
      {
        old.setLoadInfo(failed);
        return old;
      }
      cs = emptyRoot(csName, root);
      cs.setLoadInfo(failed);
    }
    loaded.put(csName, cs);
    return cs;
  }

  private static Class<?> rootClass(String csName, String elemName) throws ClassNotFoundException
  {
    Class<?> c = CodeSystemDef.implClass(csName);
    COBClassModel.COBElementInfo info = COBClassModel.instance().get(elemName);
    return c != null ? c : info != null ? info.implClass() : CS.class;
  }

  private static CS emptyRoot(String csName, Element root)
  {
    CS cs;
    try
    {
      cs = (CS) rootClass(csName, root != null ? root.getTagName() : null).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      cs = new CS();
    }
    cs.setName(csName);
    return cs;
  }

  /** Builds the object of an element and, recursively, of its child elements. */
  private static CodeObject build(Element e, Class<?> c) throws Exception
  {
    CodeObject o = (CodeObject) c.getDeclaredConstructor().newInstance();
    HashMap<String, String> attrs = new LinkedHashMap<String, String>();
    attrs.put(COBAttribute.elemName.name(), e.getTagName());
    NamedNodeMap m = e.getAttributes();
    for (int i = 0; i < m.getLength(); i++)
      attrs.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
    o.setAttributes(attrs);
    ArrayList<CodeObject> childs = new ArrayList<CodeObject>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element ce)
      {
        COBClassModel.COBElementInfo info = COBClassModel.instance().get(ce.getTagName());
        childs.add(build(ce, info != null ? info.implClass() : CI.class));
      }
    o.setChilds(childs);
    return o;
  }

  /** Runs afterInitCS post-order: children before their parent. */
  private static void init(CodeObject o) throws CodeSystemException
  {
    for (CodeObject c : new ArrayList<CodeObject>(o.getChilds()))
      init(c);
    o.afterInitCS();
  }
}
