/*
 * Holds an HTTP request body so it can be read as a stream or as a byte array. It also keeps
 * results from buffer processors, stored by id. inputStream() picks its source lazily: a stream
 * given at construction, then the cache file stream, then the request's own stream. data() reads
 * that stream fully once and keeps the bytes for later calls. When a cache file stream exists, the
 * setters and data() refuse with IOException, and close() deletes that file before closing the
 * request stream.
 */
package com.lanbelor.susi.http;

import com.lanbelor.susi.soap.stream.MySharedFileInputStream;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SusiHttpInputData
{
  /**
   * Stream handed out by inputStream(). When it is null, the first inputStream() call resolves it
   * and stores it here.
   */
  private InputStream in;
  private HttpServletRequest http_request;
  private byte[] data;
  /**
   * Only the constructor sets this, and only when a stream was passed in. Later in() calls leave
   * it unchanged, and log() relies on it to decide whether to read the body.
   */
  private boolean isCopied = false;
  /**
   * Stays null until the first addBufferProcessorResult(), so bufferProcessorResults() returns
   * null when nothing was added.
   */
  private Map<String, Object> bufferProcessorResults = null;
  private final MySharedFileInputStream cacheFileIn;


  public SusiHttpInputData(HttpServletRequest http_request, InputStream in, byte[] data, MySharedFileInputStream cacheFileIn)
  {
    this.in = in;
    this.data = data;
    this.http_request = http_request;
    if (this.in != null) this.isCopied = true;
    this.cacheFileIn=cacheFileIn;
  }

  public void addBufferProcessorResult(String id, Object result)
  {
    // A repeated id replaces the earlier result.
    if (bufferProcessorResults == null) bufferProcessorResults = new HashMap<>(3);
    bufferProcessorResults.put(id, result);
  }

  public Map<String, Object> bufferProcessorResults()
  {
    return bufferProcessorResults;
  }

  public boolean isInputCopied()
  {
    return isCopied;
  }

  /**
   * Closes the cache file stream and deletes the cache file, if there is one,
   * then closes the request input stream.
   * @param l log used for debug output
   * @throws IOException if closing fails
   */
  public void close(STL l) throws IOException
  {
    l.debug("SusiHttpInputData: call close:"+cacheFileIn);
    if (cacheFileIn!=null)
    {
      cacheFileIn.close();
      // The file is deleted only after its stream is closed. A failed delete is logged, not
      // thrown.
      boolean stat = cacheFileIn.getFile().delete();
      l.debug("call close and delete tmp file:" + cacheFileIn.getFile().getAbsolutePath() + " deleted:" + stat);
    }
    // The request stream is closed in both cases, also when a cache file was used.
    http_request.getInputStream().close();
  }

  /**
   * Closes the cache file stream and deletes the cache file, if there is one,
   * then closes the request input stream.
   *
   * @throws IOException if closing fails
   */
  public void close() throws IOException
  {
    System.out.println("SusiHttpInputData: call close:"+cacheFileIn);
    if (cacheFileIn!=null)
    {
      cacheFileIn.close();
      boolean stat = cacheFileIn.getFile().delete();
      System.out.println("call close and delete tmp file:" + cacheFileIn.getFile().getAbsolutePath() + " deleted:" + stat);
    }
    http_request.getInputStream().close();
  }


  public InputStream inputStream() throws IOException
  {
    if (in == null)
    {
      // The cache file stream takes precedence over the servlet request stream.
      if (cacheFileIn!=null) in=cacheFileIn;
      else in = http_request.getInputStream();
    }

    return in;
  }

  public void in(InputStream in) throws IOException {
    if (cacheFileIn!=null) throw new IOException("Can't overwrite Cachefile InpuStream with given InputStream !");
    this.in = in;
  }

  public void data(byte[] data) throws IOException
  {
    if (cacheFileIn!=null) throw new IOException("Can't set Cachefile content from outside with setdata !");
    this.data=data;
  }

  public byte[] data() throws IOException
  {
    // Cache file content is never pulled into memory here; callers must use inputStream() instead.
    if (cacheFileIn!=null) throw new IOException("Can't read the whole Cachefile content and but them into a byte[] !");
    if (data==null)
    {
      // Reads in 2048-byte chunks until read() returns -1. A 5000-byte body arrives as 2048, 2048
      // and 904 bytes. This consumes the stored stream, so later calls return the cached array.
      ByteArrayOutputStream out= new ByteArrayOutputStream();
      byte[] b = new byte[2048];
      int readL = 0;
      InputStream inTmp = inputStream();
      while ((readL = inTmp.read(b)) != -1)
      {
        out.write(b, 0, readL);
      }
      data=out.toByteArray();
    }

    return data;
  }

  public void log(STLLevel level, STL l, String message)
  {
    if (message != null) l.log(level, message);

    try
    {
      // Without a copy the body is never read here, so the stream stays unconsumed for later
      // processing.
      if (!this.isInputCopied())
      {
        if (cacheFileIn != null) l.log(level, "http input is copied to cachefile  because request is greater than maxInputBufferSize");
        else l.log(level, "http input is not copied - use 'copyInputBuffer' or 'maxInputBufferSize' in httpService config to enable inputData buffering");
      }
      else
      {
        // This may read the whole stream if no bytes were cached yet.
        byte[] data = data();
        l.log(level, "inputData length :" + data.length);

        l.log(level, new STLContentByteArray(data, "http input data"));
      }

    } catch (IOException e)
    {
      // A read failure is logged and not rethrown, so logging never breaks the caller.
      l.error(e);
    }
  }



}
