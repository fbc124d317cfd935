package com.lanbelor.codesystem.define;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanbelor.codesystem.model.CS;

/**
 * Registry of the classes the code system loader instantiates, by element name.
 */
public class COBClassModel
{
  /** An element name registered with its implementation class. */
  public static class COBElementInfo
  {
    private final Class<?> implClass;
    private final String description;

    COBElementInfo(Class<?> implClass, String description)
    {
      this.implClass = implClass;
      this.description = description;
    }

    public Class<?> implClass()
    {
      return implClass;
    }

    public String description()
    {
      return description;
    }

    /** @return "CS" for a code system root class, else "CI" */
    public String cobType()
    {
      return CS.class.isAssignableFrom(implClass) ? "CS" : "CI";
    }
  }

  /** A registered class with the names of its class hierarchy. */
  public static class COBClassInfo
  {
    private final List<String> classTree = new ArrayList<String>();

    COBClassInfo(Class<?> c)
    {
      for (; c != null && c != Object.class; c = c.getSuperclass())
        classTree.add(c.getName());
    }

    /** @return the class name followed by the names of its superclasses (without Object) */
    public List<String> classTree()
    {
      return classTree;
    }
  }

  private static final COBClassModel INSTANCE = new COBClassModel();

  private final Map<String, COBElementInfo> elements = new ConcurrentHashMap<String, COBElementInfo>();
  private final Map<String, COBClassInfo> classes = new ConcurrentHashMap<String, COBClassInfo>();

  public static COBClassModel instance()
  {
    return INSTANCE;
  }

  /** Registers implClass for the element elemName; a later registration of the same name replaces it. */
  public void addClassDef(String elemName, Class<?> implClass, String description)
  {
    elements.put(elemName, new COBElementInfo(implClass, description));
    classes.put(implClass.getName(), new COBClassInfo(implClass));
  }

  /** @return the registration of the element name, or null */
  public COBElementInfo get(String elemName)
  {
    return elemName != null ? elements.get(elemName) : null;
  }

  /** @return the registered classes by fully qualified class name */
  public Map<String, COBClassInfo> classesMap()
  {
    return classes;
  }
}
