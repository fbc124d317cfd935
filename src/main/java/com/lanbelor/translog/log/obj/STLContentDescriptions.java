/*
 * Holds shared content description strings; the private constructor prevents instances.
 */
package com.lanbelor.translog.log.obj;

/**
 * Common content descriptions.
 */
public final class STLContentDescriptions
{
  public static final String SOAP = "SOAP";

  private STLContentDescriptions()
  {
  }
}
