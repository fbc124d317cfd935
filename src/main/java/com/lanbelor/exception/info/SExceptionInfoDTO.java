/*
 * Holds the group 005 infos for received message IDs. Its fields register their codes when
 * exceptionInfoForCode initialises the class.
 */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of the message ID store (holder group 005, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoDTO
{
  /**
   * A client fault that may be returned to external callers. Its code reads susi:005:1:00001: the
   * F digit 1 is CLIENT's ordinal plus one.
   */
  public static final SExceptionInfo DuplicateMessageIdentifierReceived = SExceptionInfo.susi(5, 1, CLIENT, YES, "Duplicate message identifier received");
  public static final SExceptionInfo UnableToInsertReceivedMessageID = SExceptionInfo.susi(5, 2, SERVER, NO, "Unable to insert received message ID");

  private SExceptionInfoDTO()
  {
  }
}
