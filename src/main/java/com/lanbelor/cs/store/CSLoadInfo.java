package com.lanbelor.cs.store;

import java.io.Serializable;
import java.util.Date;

/**
 * The result of loading a code system: status, time and, for a failure, the error.
 */
public class CSLoadInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum CSLoadStatus
  {
    SUCCESS, FAILED
  }

  private final CSLoadStatus status;
  private final Date date = new Date();
  private final Exception error;

  public CSLoadInfo(CSLoadStatus status, Exception error)
  {
    this.status = status;
    this.error = error;
  }

  public CSLoadStatus getStatus()
  {
    return status;
  }

  public boolean isSuccess()
  {
    return status == CSLoadStatus.SUCCESS;
  }

  public Date getDate()
  {
    return date;
  }

  public Exception getError()
  {
    return error;
  }
}
