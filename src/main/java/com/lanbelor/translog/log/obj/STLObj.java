package com.lanbelor.translog.log.obj;

/**
 * A value of the log, such as its ID or its creation time.
 */
public class STLObj<T>
{
  private final T value;

  public STLObj(T value)
  {
    this.value = value;
  }

  public T value()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
