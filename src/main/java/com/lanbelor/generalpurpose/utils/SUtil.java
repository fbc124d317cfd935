package com.lanbelor.generalpurpose.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * String, list and misc helpers.
 */
public class SUtil
{
  /** The items joined with ","; null gives "null". */
  public static String array2Str(String[] array)
  {
    return array == null ? "null" : String.join(",", array);
  }

  /** The items joined with ","; null gives null. */
  public static String list2Str(Collection<?> list)
  {
    if (list == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Object o : list)
    {
      sb.append(sb.length() > 0 ? "," : "").append(o);
    }
    return sb.toString();
  }

  /** The value split at each delimiter, items trimmed; null gives an empty list. */
  public static List<String> str2List(String value, String delim)
  {
    List<String> list = new ArrayList<String>();
    if (value != null)
    {
      for (String s : value.split(Pattern.quote(delim)))
      {
        list.add(s.trim());
      }
    }
    return list;
  }

  public static InetAddress localHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost();
  }

  /**
   * A duration "&lt;n&gt;.&lt;unit&gt;" in milliseconds, the unit a TimeUnit name in any case ("10.seconds",
   * "500.milliseconds", "2.minutes"); a plain number is taken as milliseconds.
   */
  public static long toMillis(String duration)
  {
    int i = duration.lastIndexOf('.');
    if (i < 0)
    {
      return Long.parseLong(duration.trim());
    }
    return TimeUnit.valueOf(duration.substring(i + 1).trim().toUpperCase()).toMillis(Long.parseLong(duration.substring(0, i).trim()));
  }

  /** The class name without its package (nested classes keep their "Outer$Inner" form). */
  public static String classNameFromClass(Class<?> clazz)
  {
    String name = clazz.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
