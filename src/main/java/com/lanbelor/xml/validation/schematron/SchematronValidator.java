/*
 * Compiles an ISO Schematron schema once, in the constructor, by running it through a fixed
 * compiler stylesheet with Saxon, then runs the resulting stylesheet on each validation and wraps
 * the SVRL document it produces. The compiler stylesheet is itself compiled lazily on first use
 * and kept in a static field shared by all instances. Each validate call creates its own
 * Transformer from the shared Templates, so one validator can serve concurrent calls.
 */
package com.lanbelor.xml.validation.schematron;

import com.lanbelor.xml.validation.schematron.svrl.SchematronOutput;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Validates documents against an ISO Schematron. The schema is compiled once into an XSLT (patterns, rules with
 * context, assert/report with test and message, sch:ns, sch:let) that writes SVRL; the compiled form is shared by
 * concurrent validations. Schema level sch:let become stylesheet parameters, so the variables passed to validate
 * override their values.
 */
public class SchematronValidator
{
  /**
   * The axsl prefix is aliased to xsl, so axsl elements become the instructions of the generated
   * stylesheet. Each pattern gets its own mode (p1, p2, ...) and walks the whole document
   * separately; its rules get priority 1000 minus position, so on one node only the first matching
   * rule of a pattern fires, and the priority -2 fallback keeps descending through attributes and
   * elements. An assert becomes an if on not(test). f:avt doubles braces so copied text such as
   * '{a}' stays literal ('{{a}}') in attribute value templates.
   */
  private static final String COMPILER = """
      <xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
          xmlns:sch="http://purl.oclc.org/dsdl/schematron" xmlns:axsl="urn:x-schc:xsl" xmlns:f="urn:x-schc:f"
          xmlns:svrl="http://purl.oclc.org/dsdl/svrl" exclude-result-prefixes="sch f">
        <xsl:namespace-alias stylesheet-prefix="axsl" result-prefix="xsl"/>
        <xsl:function name="f:avt"><xsl:param name="s"/><xsl:sequence select="replace($s, '([{}])', '$1$1')"/></xsl:function>
        <xsl:template match="/sch:schema">
          <axsl:stylesheet version="3.0">
            <xsl:for-each select="sch:ns"><xsl:namespace name="{@prefix}" select="@uri"/></xsl:for-each>
            <xsl:for-each select="sch:let"><axsl:param name="{@name}" select="{@value}"/></xsl:for-each>
            <axsl:template match="/">
              <svrl:schematron-output>
                <xsl:for-each select="sch:pattern">
                  <svrl:active-pattern><xsl:for-each select="@id|@name"><xsl:attribute name="{local-name()}" select="f:avt(.)"/></xsl:for-each></svrl:active-pattern>
                  <axsl:apply-templates select="/" mode="p{position()}"/>
                </xsl:for-each>
              </svrl:schematron-output>
            </axsl:template>
            <xsl:apply-templates select="sch:pattern"/>
          </axsl:stylesheet>
        </xsl:template>
        <xsl:template match="sch:pattern">
          <xsl:variable name="m" select="'p' || position()"/>
          <xsl:for-each select="sch:rule">
            <axsl:template match="{@context}" mode="{$m}" priority="{1000 - position()}">
              <svrl:fired-rule context="{f:avt(@context)}"/>
              <xsl:for-each select="sch:let"><axsl:variable name="{@name}" select="{@value}"/></xsl:for-each>
              <xsl:apply-templates select="sch:assert|sch:report"/>
              <axsl:apply-templates select="@*|*" mode="{$m}"/>
            </axsl:template>
          </xsl:for-each>
          <axsl:template match="/|@*|node()" mode="{$m}" priority="-2"><axsl:apply-templates select="@*|*" mode="{$m}"/></axsl:template>
        </xsl:template>
        <xsl:template match="sch:assert|sch:report">
          <axsl:if test="{if (self::sch:assert) then 'not(' || @test || ')' else @test}">
            <xsl:element name="svrl:{if (self::sch:assert) then 'failed-assert' else 'successful-report'}">
              <xsl:attribute name="test" select="f:avt(@test)"/>
              <xsl:attribute name="location">{path()}</xsl:attribute>
              <xsl:for-each select="@id|@role|@flag"><xsl:attribute name="{local-name()}" select="f:avt(.)"/></xsl:for-each>
              <svrl:text><xsl:apply-templates mode="text"/></svrl:text>
            </xsl:element>
          </axsl:if>
        </xsl:template>
        <xsl:template match="sch:value-of" mode="text"><axsl:value-of select="{@select}"/></xsl:template>
        <xsl:template match="sch:name" mode="text"><axsl:value-of select="name({@path})"/></xsl:template>
        <xsl:template match="text()" mode="text"><axsl:text><xsl:value-of select="."/></axsl:text></xsl:template>
      </xsl:stylesheet>
      """;

  private static final TransformerFactoryImpl FACTORY = new TransformerFactoryImpl();
  /**
   * Set once by compiler(), which guards it with the class lock.
   */
  private static Templates compiler;

  private final Templates stylesheet;

  /**
   * The compiler's output goes as SAX events straight into the TemplatesHandler, so the generated
   * stylesheet is compiled without being written out and parsed again; schema errors surface here.
   */
  public SchematronValidator(Document template) throws Exception
  {
    TemplatesHandler handler = FACTORY.newTemplatesHandler();
    compiler().newTransformer().transform(new DOMSource(template), new SAXResult(handler));
    this.stylesheet = handler.getTemplates();
  }

  /**
   * Runs the compiled schema against the document (a Document, or an element validated as a document of its own).
   */
  public SchematronOutput validate(Node doc, Map<String, String> vars) throws Exception
  {
    // An element or other node is copied into a new document so that the generated template
    // matching '/' has a document node to start from.
    if (!(doc instanceof Document))
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document copy = dbf.newDocumentBuilder().newDocument();
      copy.appendChild(copy.importNode(doc, true));
      doc = copy;
    }
    Transformer transformer = this.stylesheet.newTransformer();
    if (vars != null)
    {
      // Each entry becomes a stylesheet parameter; a name matching a schema-level sch:let replaces
      // that default, and a null map leaves all defaults.
      vars.forEach(transformer::setParameter);
    }
    DOMResult result = new DOMResult();
    // A DOMResult without a node makes the transformer create a new Document, which getNode then
    // returns.
    transformer.transform(new DOMSource(doc), result);
    return new SchematronOutput((Document) result.getNode());
  }

  /**
   * Synchronized so concurrent first calls compile the compiler stylesheet once and all see the
   * same Templates.
   */
  private static synchronized Templates compiler() throws Exception
  {
    if (compiler == null)
    {
      compiler = FACTORY.newTemplates(new StreamSource(new StringReader(COMPILER)));
    }
    return compiler;
  }
}
