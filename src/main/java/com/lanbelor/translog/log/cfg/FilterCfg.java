package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.model.CI;
import com.lanbelor.translog.log.msg.STL;

/**
 * Filter of the logs a processor takes (element STLFilter): the attributes "device", "actor", "actorInstance" and
 * "action" are regular expressions the log's values must match; a missing attribute matches anything.
 */
public class FilterCfg extends CI
{
  private static final long serialVersionUID = 1L;

  public boolean accept(STL l)
  {
    return matches("device", l.getDevice()) && matches("actor", l.getActor()) && matches("actorInstance", l.getActorInstance())
        && matches("action", l.getAction() != null ? l.getAction().value() : null);
  }

  private boolean matches(String attr, Object value)
  {
    String regex = getAttrVal(attr);
    return regex == null || (value != null && String.valueOf(value).matches(regex));
  }
}
