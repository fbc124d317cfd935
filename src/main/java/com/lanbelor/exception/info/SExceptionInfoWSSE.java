/*
 * Holds the group 008 infos for WS-Security. Three of them use the six-argument susi to mark
 * themselves as protocol-defined faults.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.info.SExceptionInfo.ProtocolSpecificError;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of WS-Security (holder group 008, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoWSSE
{
  /**
   * This one uses the five-argument susi, so it is not marked protocol specific. Its code is
   * susi:008:1:00001.
   */
  public static final SExceptionInfo UnableToDecodeBase64SAMLResponseElement = SExceptionInfo.susi(8, 1, CLIENT, YES, "Unable to decode base 64 SAML response element");
  /**
   * ProtocolSpecificError.YES is read back through protokollSpecificError(). All four infos here
   * are client faults, and this one's code is susi:008:1:00002.
   */
  public static final SExceptionInfo WSSE_InvalidSecurity = SExceptionInfo.susi(8, 2, CLIENT, YES, ProtocolSpecificError.YES, "WSSE invalid security");
  public static final SExceptionInfo WSSE_SecurityTokenUnavailable = SExceptionInfo.susi(8, 3, CLIENT, YES, ProtocolSpecificError.YES, "WSSE security token unavailable");
  public static final SExceptionInfo WSSE_UnsupportedSecurityToken = SExceptionInfo.susi(8, 4, CLIENT, YES, ProtocolSpecificError.YES, "WSSE unsupported security token");

  private SExceptionInfoWSSE()
  {
  }
}
