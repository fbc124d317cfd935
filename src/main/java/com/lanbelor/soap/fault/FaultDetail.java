package com.lanbelor.soap.fault;

import org.w3c.dom.Element;

/**
 * env:Detail of a SOAP 1.2 fault. The element is the Detail container of a received fault, or any
 * element to carry as the detail's content.
 */
public class FaultDetail
{
  private final Element element;

  public FaultDetail(Element element)
  {
    this.element = element;
  }

  public Element getElement()
  {
    return element;
  }
}
