package com.lanbelor.susi.core.service;

import com.lanbelor.translog.log.msg.STL;

/**
 * Gets told by the SUSI configuration about a reload: unloaded before the configuration is replaced,
 * reloaded after the new one is in place (both on the same thread).
 */
public interface SUSIServiceWatcher
{
  void unloaded(STL l);

  void reloaded(STL l);
}
