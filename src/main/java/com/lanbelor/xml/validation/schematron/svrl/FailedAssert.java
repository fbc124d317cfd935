package com.lanbelor.xml.validation.schematron.svrl;

import org.w3c.dom.Element;

/**
 * An SVRL failed-assert: its role, flag and location attributes (null when absent) and its message text with the
 * white space collapsed.
 */
public class FailedAssert
{
  private final String role;
  private final String flag;
  private final String location;
  private final String text;

  public FailedAssert(Element failedAssert)
  {
    this.role = attr(failedAssert, "role");
    this.flag = attr(failedAssert, "flag");
    this.location = attr(failedAssert, "location");
    this.text = failedAssert.getTextContent().trim().replaceAll("\\s+", " ");
  }

  private static String attr(Element e, String name)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  public String getRole()
  {
    return this.role;
  }

  public String getFlag()
  {
    return this.flag;
  }

  public String getLocation()
  {
    return this.location;
  }

  public String getText()
  {
    return this.text;
  }
}
