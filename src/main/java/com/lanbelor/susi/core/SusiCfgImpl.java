package com.lanbelor.susi.core;

import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.susi.core.service.SUSIServiceWatcher;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root of a SUSI configuration, the code system file &lt;spirit.cfg.dir&gt;/&lt;name&gt;.xml (root
 * element SusiCfg, attribute production). When the store reloads it, the registered watchers are
 * told: first all get unloaded, then all get reloaded, on the reloading thread.
 */
public class SusiCfgImpl extends CS implements SusiCfg
{
  private static final long serialVersionUID = 1L;

  private static final List<SUSIServiceWatcher> watchers = new CopyOnWriteArrayList<SUSIServiceWatcher>();
  private static final List<Throwable> startupErrors = new CopyOnWriteArrayList<Throwable>();

  /** @return the configuration folder, system property spirit.cfg.dir (default spiritCfg) */
  static File cfgDir()
  {
    return new File(System.getProperty("spirit.cfg.dir", "spiritCfg"));
  }

  static File cfgFile(String name)
  {
    return new File(name).isAbsolute() ? new File(name) : new File(cfgDir(), name);
  }

  static File dataFile(String name)
  {
    return new File(name).isAbsolute() ? new File(name) : new File(new File(cfgDir(), "data"), name);
  }

  public static void addWatcher(SUSIServiceWatcher w)
  {
    watchers.add(w);
  }

  public static void removeWatcher(SUSIServiceWatcher w)
  {
    watchers.remove(w);
  }

  /**
   * Starts the web application anew: forgets the start failures and reloads the loaded code systems
   * whose files have changed.
   */
  public static void newStartup()
  {
    startupErrors.clear();
    CSStoreImpl.instance().reloadChanged();
  }

  /** Records a failed start of a SUSI servlet. */
  public static void startupFailed(Throwable e, STL l)
  {
    startupErrors.add(e);
    l.notice("SUSI start failures since the last new startup :" + startupErrors.size());
  }

  @Override
  public void afterReload(CS oldInstance)
  {
    STL l = SusiServiceImpl.coreStl(getClass(), new STLAction("reloadCfg", getName()));
    try
    {
      l.info("SUSI configuration '" + getName() + "' reloaded - notify " + watchers.size() + " watchers");
      for (SUSIServiceWatcher w : watchers)
        w.unloaded(l);
      for (SUSIServiceWatcher w : watchers)
        w.reloaded(l);
    }
    finally
    {
      l.commitCatched();
    }
  }

  @Override
  public SusiCfgFilter filter()
  {
    return new SusiCfgFilter(this);
  }

  @Override
  public boolean isProduction()
  {
    return getAttrValBool("production", false);
  }

  @Override
  public File testDataDir()
  {
    return new File(cfgDir(), "testData");
  }

  @Override
  public File dataFileCore(String name)
  {
    return dataFile(name);
  }
}
