package com.lanbelor.xml.xpath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;

import org.w3c.dom.Node;

/**
 * Evaluates XPath expressions on DOM nodes: XPath 1.0 of the JDK by default, XPath 3.1 of Saxon-HE when useSaxon
 * is set. Prefixes come from the namespace resolver (read at each evaluation, so later additions count); with
 * Saxon the variables are bound as $name string values. Expressions are compiled per call, so one instance may be
 * shared by threads.
 */
public class XPathResolver
{
  private static final XPathFactory JDK_XPATH = XPathFactory.newDefaultInstance();
  private static final Processor SAXON = new Processor(false);

  private final XMLNamespaceResolver namespaces;
  private boolean useSaxon;
  private Map<String, String> variables;

  public XPathResolver(XMLNamespaceResolver namespaces)
  {
    this.namespaces = namespaces;
  }

  public void setUseSaxon(boolean useSaxon)
  {
    this.useSaxon = useSaxon;
  }

  /** Variables by name; null for none. */
  public void setVariables(ConcurrentHashMap<String, String> variables)
  {
    this.variables = variables;
  }

  /** The string value of the first item of the result, or null when the result is empty. */
  public String resolveSingleValue(Node ctx, String xpath) throws XPathExpressionException, SaxonApiException
  {
    List<String> values = resolveValues(ctx, xpath);
    return values.isEmpty() ? null : values.get(0);
  }

  /**
   * The effective boolean value of the result by Saxon (a node result: whether it is non-empty); type is Boolean,
   * the only type callers ask for.
   */
  public <T> T resolveSingleValue(Node ctx, String xpath, Class<T> type) throws SaxonApiException
  {
    return type.cast(saxon(ctx, xpath).effectiveBooleanValue());
  }

  /** The string values of all items of the result: each node's string value, or the one atomic value. */
  public List<String> resolveValues(Node ctx, String xpath) throws XPathExpressionException, SaxonApiException
  {
    List<String> values = new ArrayList<String>();
    if (useSaxon)
    {
      for (XdmItem item : saxon(ctx, xpath).evaluate())
      {
        values.add(item.getStringValue());
      }
      return values;
    }
    XPathExpression expr = jdk(xpath);
    XPathEvaluationResult<?> result = expr.evaluateExpression(ctx, XPathEvaluationResult.class);
    switch (result.type())
    {
      case NODESET:
        for (Node n : (XPathNodes) result.value())
        {
          values.add(n.getTextContent());
        }
        break;
      case NODE:
        values.add(((Node) result.value()).getTextContent());
        break;
      default:
        values.add(expr.evaluate(ctx));
    }
    return values;
  }

  private XPathExpression jdk(String xpath) throws XPathExpressionException
  {
    XPath xp;
    synchronized (JDK_XPATH)
    {
      xp = JDK_XPATH.newXPath();
    }
    xp.setNamespaceContext(namespaces);
    return xp.compile(xpath);
  }

  private XPathSelector saxon(Node ctx, String xpath) throws SaxonApiException
  {
    XPathCompiler compiler = SAXON.newXPathCompiler();
    namespaces.forEach(compiler::declareNamespace);
    Map<String, String> vars = variables;
    if (vars != null)
    {
      vars.keySet().forEach(name -> compiler.declareVariable(new QName(name)));
    }
    XPathSelector selector = compiler.compile(xpath).load();
    selector.setContextItem(SAXON.newDocumentBuilder().wrap(ctx));
    if (vars != null)
    {
      for (Map.Entry<String, String> v : vars.entrySet())
      {
        selector.setVariable(new QName(v.getKey()), new XdmAtomicValue(v.getValue()));
      }
    }
    return selector;
  }
}
