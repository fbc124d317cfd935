package com.lanbelor.xml.inspection;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lanbelor.xml.inspection.data.CNode;

/**
 * Evaluates compiled sPath expressions (see {@link com.lanbelor.xml.inspection.data.CExpression}).
 */
public class XmlInspector
{
  /** The nodes the path selects, starting at the context element; none for a null context. */
  public static ArrayList<Node> compareNodes(Element context, CNode path)
  {
    return context == null ? new ArrayList<Node>() : path.select(context);
  }
}
