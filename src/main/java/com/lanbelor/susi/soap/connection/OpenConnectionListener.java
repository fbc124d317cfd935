/*
 * One callback receiving a URLConnection with its URL; it may throw IOException.
 */
package com.lanbelor.susi.soap.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface OpenConnectionListener
{
  public void openConnection(URLConnection conn,URL u) throws IOException;
}
