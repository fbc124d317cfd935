package com.lanbelor.exception;

/**
 * The area an exception info belongs to.
 */
public enum ExceptionPrefix
{
  SUSI("susi"), SOAP("soap");

  private final String prefix;

  ExceptionPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public String prefix()
  {
    return prefix;
  }
}
