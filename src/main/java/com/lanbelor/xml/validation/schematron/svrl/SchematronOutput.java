package com.lanbelor.xml.validation.schematron.svrl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SVRL report of one validation: its entries in document order, failed asserts as {@link FailedAssert}, the other
 * SVRL entries (active-pattern, fired-rule, successful-report) as their DOM elements.
 */
public class SchematronOutput
{
  private final List<Object> entries = new ArrayList<Object>();

  public SchematronOutput(Document svrl)
  {
    for (Node n = svrl.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element e)
      {
        this.entries.add("failed-assert".equals(e.getLocalName()) ? new FailedAssert(e) : e);
      }
    }
  }

  public List<Object> getActivePatternAndFiredRuleAndFailedAssert()
  {
    return this.entries;
  }
}
