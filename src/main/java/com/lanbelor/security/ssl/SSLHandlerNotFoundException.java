package com.lanbelor.security.ssl;

/**
 * No client SSL handler is registered under a configuration key.
 */
public class SSLHandlerNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SSLHandlerNotFoundException(String cfgKey)
  {
    super("no SSL handler registered for cfgKey: " + cfgKey);
  }
}
