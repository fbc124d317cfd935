package com.lanbelor.config.interfaces;

import java.util.Map;

/**
 * The connect properties of an endpoint.
 */
public interface WSEConnectProperties
{
  /** @return whether the default header name (contextID, messageID, STLID, x-forwarded-for) is sent */
  boolean propActive(String name);

  /** @return the live, mutable map of the properties sent as headers, by key */
  Map<String, WSEConnectProperty> connectProperties();
}
