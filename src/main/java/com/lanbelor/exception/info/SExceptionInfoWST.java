/*
 * Holds the group 009 infos for WS-Trust. Both are marked protocol specific and may be returned to
 * external callers.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.info.SExceptionInfo.ProtocolSpecificError;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of WS-Trust (holder group 009, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoWST
{
  public static final SExceptionInfo WST_InvalidRequest = SExceptionInfo.susi(9, 1, CLIENT, YES, ProtocolSpecificError.YES, "WST invalid request");
  /**
   * This is the server fault of the pair, so its F digit is 2, giving susi:009:2:00002.
   * WST_InvalidRequest reads susi:009:1:00001.
   */
  public static final SExceptionInfo WST_RequestFailed = SExceptionInfo.susi(9, 2, SERVER, YES, ProtocolSpecificError.YES, "WST request failed");

  private SExceptionInfoWST()
  {
  }
}
