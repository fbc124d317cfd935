package com.lanbelor.codesystem.exception;

/**
 * A mandatory item or attribute of the code system is missing.
 */
public class CodeSystemItemNotFoundException extends CodeSystemException
{
  private static final long serialVersionUID = 1L;

  public CodeSystemItemNotFoundException(String msg)
  {
    super(msg);
  }
}
