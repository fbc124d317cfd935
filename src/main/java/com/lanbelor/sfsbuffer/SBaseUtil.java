package com.lanbelor.sfsbuffer;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Buffer helpers: zlib compression and size units (B, KB, MB, GB, TB; binary, 1KB = 1024 bytes).
 */
public class SBaseUtil
{
  private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

  public static byte[] compress(byte[] data, int level)
  {
    Deflater deflater = new Deflater(level);
    deflater.setInput(data);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
    byte[] buf = new byte[8192];
    while (!deflater.finished())
    {
      out.write(buf, 0, deflater.deflate(buf));
    }
    deflater.end();
    return out.toByteArray();
  }

  /** Inflates data made by compress; corrupt or truncated data raises a DataFormatException. */
  public static byte[] decompress(byte[] data) throws DataFormatException
  {
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
    byte[] buf = new byte[8192];
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buf);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
        {
          throw new DataFormatException("incomplete compressed data");
        }
        out.write(buf, 0, n);
      }
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }

  /**
   * Bytes of a size such as "10MB", "512 KB", "1.5gb" or "2048" (no unit: bytes); "-1" gives -1 (no limit).
   * A value that is no number with a known unit raises a NumberFormatException.
   */
  public static long fromSizeUnit2Bytes(String size)
  {
    String s = size.trim().toUpperCase();
    int i = s.length();
    while (i > 0 && Character.isLetter(s.charAt(i - 1)))
    {
      i--;
    }
    String unit = s.substring(i);
    for (int u = 0; u < UNITS.length; u++)
    {
      if (unit.equals(UNITS[u]) || (u == 0 && unit.isEmpty()))
      {
        return new BigDecimal(s.substring(0, i).trim()).multiply(BigDecimal.valueOf(1L << (10 * u))).longValue();
      }
    }
    throw new NumberFormatException("unknown size unit '" + unit + "' in '" + size + "'");
  }

  /** The size in the largest unit it reaches, with at most two decimals, e.g. "1.5KB", "10MB", "512B". */
  public static String toSizeUnitString(long bytes)
  {
    int u = 0;
    while (u < UNITS.length - 1 && Math.abs(bytes) >= 1L << (10 * (u + 1)))
    {
      u++;
    }
    BigDecimal value = BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1L << (10 * u)), 2, java.math.RoundingMode.HALF_UP);
    return value.stripTrailingZeros().toPlainString() + UNITS[u];
  }
}
