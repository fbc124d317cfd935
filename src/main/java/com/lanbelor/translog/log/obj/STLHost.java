/*
 * Looks up the local host name once and keeps it in a static field for all later calls.
 */
package com.lanbelor.translog.log.obj;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The local host.
 */
public class STLHost
{
  private static String localHostName;

  public static String localHostName()
  {
    if (localHostName == null)
      try
      {
        localHostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
        // An unresolvable host falls back to the name localhost, which is then cached like a real
        // name.
        localHostName = "localhost";
      }
    return localHostName;
  }
}
