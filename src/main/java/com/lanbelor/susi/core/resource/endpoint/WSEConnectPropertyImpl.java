package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSEConnectProperty;
import com.lanbelor.susi.core.SusiCfgObject;

/**
 * A connect property of an endpoint, sent as HTTP header "key: value". Attributes: key, value,
 * active (default true), payload (default false).
 */
public class WSEConnectPropertyImpl extends SusiCfgObject implements WSEConnectProperty
{
  private static final long serialVersionUID = 1L;

  @Override
  public boolean active()
  {
    return getAttrValBool("active", true);
  }

  @Override
  public boolean isPayload()
  {
    return getAttrValBool("payload", false);
  }

  @Override
  public String key()
  {
    return getKey();
  }

  @Override
  public String value(Object inputData, Object stl) throws Exception
  {
    return getValue();
  }
}
