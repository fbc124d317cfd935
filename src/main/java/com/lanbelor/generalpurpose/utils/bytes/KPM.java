package com.lanbelor.generalpurpose.utils.bytes;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.lanbelor.translog.log.msg.STL;

/**
 * Knuth-Morris-Pratt search of a byte pattern in a stream. The stream is read byte by byte and consumed exactly
 * through the end of the pattern, so the caller can go on reading right after it.
 */
public class KPM
{
  /**
   * Index of the pattern within the first limit bytes of the stream, or -1 when it is not found there (or the
   * stream ends before).
   */
  public static int indexOf(InputStream in, byte[] pattern, int limit) throws IOException
  {
    return (int) search(in, pattern, null, limit);
  }

  /**
   * Copies the bytes before the pattern to out (and the pattern too when writePattern is set). Returns the number
   * of bytes before the pattern, or -1 when the stream ends without it (all bytes read are then written).
   */
  public static long writeTo(InputStream in, byte[] pattern, OutputStream out, boolean writePattern, STL log)
      throws IOException
  {
    BufferedOutputStream bout = new BufferedOutputStream(out);
    long n = search(in, pattern, bout, Long.MAX_VALUE);
    if (n >= 0 && writePattern)
    {
      bout.write(pattern);
    }
    bout.flush();
    log.trace("KPM.writeTo - " + (n >= 0 ? "pattern found after " + n + " bytes" : "pattern not found"));
    return n;
  }

  private static long search(InputStream in, byte[] p, OutputStream out, long limit) throws IOException
  {
    int[] fail = new int[p.length];
    for (int i = 1, k = 0; i < p.length; i++)
    {
      while (k > 0 && p[i] != p[k])
      {
        k = fail[k - 1];
      }
      fail[i] = p[i] == p[k] ? ++k : 0;
    }
    // j bytes of the pattern are matched and pending; they are written once a mismatch shows they are content
    long read = 0;
    long written = 0;
    int j = 0;
    int b;
    while (read < limit && (b = in.read()) != -1)
    {
      read++;
      while (j > 0 && (byte) b != p[j])
      {
        int k = fail[j - 1];
        if (out != null)
        {
          out.write(p, 0, j - k);
        }
        written += j - k;
        j = k;
      }
      if ((byte) b == p[j])
      {
        j++;
      }
      else
      {
        if (out != null)
        {
          out.write(b);
        }
        written++;
      }
      if (j == p.length)
      {
        return written;
      }
    }
    if (out != null)
    {
      out.write(p, 0, j);
    }
    return -1;
  }
}
