package com.lanbelor.codesystem.exception;

/**
 * Checked exception of the code system: an invalid or unreadable configuration, or a missing item.
 */
public class CodeSystemException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CodeSystemException(String msg)
  {
    super(msg);
  }

  public CodeSystemException(Throwable cause)
  {
    super(cause);
  }

  public CodeSystemException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
