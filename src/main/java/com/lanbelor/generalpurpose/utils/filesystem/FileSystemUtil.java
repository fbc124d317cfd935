package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;

/**
 * Stream and file helpers; streams passed in are not closed.
 */
public class FileSystemUtil
{
  /** Copies the whole input to the output and returns the number of bytes copied. */
  public static long copyInOut(InputStream in, OutputStream out) throws FileSystemUtilException
  {
    try
    {
      return IOUtils.copyLarge(in, out);
    }
    catch (IOException e)
    {
      throw new FileSystemUtilException("unable to copy stream", e);
    }
  }

  public static byte[] readBytesFromStream(InputStream in) throws FileSystemUtilException
  {
    try
    {
      return IOUtils.toByteArray(in);
    }
    catch (IOException e)
    {
      throw new FileSystemUtilException("unable to read stream", e);
    }
  }

  /** Writes the rest of the stream to the file, creating its parent directories. */
  public static void streamToFile(File file, InputStream in) throws FileSystemUtilException
  {
    try
    {
      FileUtils.copyToFile(in, file);
    }
    catch (IOException e)
    {
      throw new FileSystemUtilException("unable to write stream to file " + file.getAbsolutePath(), e);
    }
  }

  public static byte[] readFromFile(File file) throws FileSystemUtilException
  {
    try
    {
      return FileUtils.readFileToByteArray(file);
    }
    catch (IOException e)
    {
      throw new FileSystemUtilException("unable to read file " + file.getAbsolutePath(), e);
    }
  }

  public static void writeBytesToFile(File file, byte[] data) throws FileSystemUtilException
  {
    try
    {
      FileUtils.writeByteArrayToFile(file, data);
    }
    catch (IOException e)
    {
      throw new FileSystemUtilException("unable to write file " + file.getAbsolutePath(), e);
    }
  }

  /** Deletes the directory with its content; true when it is gone. */
  public static boolean deleteDir(File dir)
  {
    return FileUtils.deleteQuietly(dir);
  }
}
