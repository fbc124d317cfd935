package com.lanbelor.generalpurpose.utils.reflection;

/**
 * A class looked up by name once, at construction; a class that cannot be loaded sets the init error.
 */
public class ClassForName<T>
{
  private Class<?> clazz;
  private Throwable initError;

  /**
   * @param initialize whether the class is initialized when it is loaded (as for Class.forName)
   */
  public ClassForName(String className, boolean initialize)
  {
    try
    {
      clazz = Class.forName(className, initialize, ClassForName.class.getClassLoader());
    }
    catch (Throwable t)
    {
      initError = t;
    }
  }

  public boolean hasInitError()
  {
    return initError != null;
  }

  /** A new instance through the public no-arg constructor. */
  @SuppressWarnings("unchecked")
  public T instance() throws ReflectiveOperationException
  {
    if (clazz == null)
    {
      throw new ClassNotFoundException("class could not be loaded", initError);
    }
    return (T) clazz.getDeclaredConstructor().newInstance();
  }
}
