package com.lanbelor.generalpurpose.utils.filesystem.exception;

/**
 * I/O failure of a FileSystemUtil operation.
 */
public class FileSystemUtilException extends Exception
{
  private static final long serialVersionUID = 1L;

  public FileSystemUtilException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
