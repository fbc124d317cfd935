/*
 * Validates one part of the current phase's SOAP message against XML Schema files that are loaded
 * once when the class is loaded. classLoaded reads the "schemaFiles" and "element" attributes,
 * parses each file into a DOM source and compiles all of them into one shared Schema. execute asks
 * getElement for the request or response element chosen by whatElem and passes it to validate,
 * which turns any failure into an SException. If no schema files are configured, execute only logs
 * a warning and the chain continues.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaCheckHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

  /**
   * The "element" attribute must match one of these names exactly, because valueOf throws
   * IllegalArgumentException for any other text.
   */
  enum WhatElement {
    ROOT_ELEM,
    BODY,
    HEADER
  }
  
  /**
   * Stays null when "schemaFiles" is missing or empty, and execute then skips validation with a
   * warning.
   */
  private Schema schema = null;
  private boolean reuseValidator = false;
  private WhatElement whatElem = WhatElement.ROOT_ELEM;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    String[] schemaFiles = handler().getAttrValStrgA("schemaFiles");
    whatElem = WhatElement.valueOf(handler().getAttrVal("element", WhatElement.ROOT_ELEM.name()));
    
    Source[] schemas = null;
    if (schemaFiles != null && schemaFiles.length > 0) {
      try {
        long start = System.currentTimeMillis();
        schemas = new Source[schemaFiles.length];
        XmlReader reader = new XmlReader();
        for (int i = 0; i < schemaFiles.length; i++) {
          String f = schemaFiles[i];
          System.out.println("read schema file :" + f + ", after :" + (System.currentTimeMillis() - start));
          
          // Each name is resolved through the handler's configuration location, so relative names
          // work, and the DOM sources keep the order of the attribute values.
          File sf = handler().cfgFileCore(f).getAbsoluteFile();
          System.out.println("create DOMSource for :" + sf);
          schemas[i] = new DOMSource(reader.read(sf));
        }
        
        System.out.println("start to get new Instance from schema factory, after :" + (System.currentTimeMillis() - start));
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        System.out.println("having schema factory - start new schema, after :" + (System.currentTimeMillis() - start));
        // newSchema combines all sources into a single Schema, so the files can refer to each
        // other's components; a missing file, a parse error or an invalid schema ends up as the
        // CodeSystemException below.
        schema = schemaFactory.newSchema(schemas);
        System.out.println("having schema, after :" + (System.currentTimeMillis() - start));
      }
      catch (Exception e) {
        throw new CodeSystemException("Unable to load schema files", e);
      }
    }
  }

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    if (this.schema != null) {
      if (trans.stl().shouldLog().trace()) {
        trans.stl().trace("in request pahse use REQUEST '" + whatElem + "' to validate against schema");
      }
      Element e = getElement(trans);
      // The location string is the transaction location plus the handler key, and it is reported
      // in the exception if validation fails.
      validate(e, trans.location() + "/" + handler().getKey(), trans.stl());
    }
    else {
      trans.stl().warn("having NULL schema - unable to validate the message - you should either add 'schemaFiles' to the handler or deactivate the handler");
    }
    // Success always continues the chain; a failure only shows up as the exception thrown from
    // validate.
    return HandlerTerminationCondition.CONTINUE;
  }

  private Element getElement(SusiSoapTransactionInstance trans) throws SException {
    // For either phase, ROOT_ELEM gives the body's root element, BODY gives the whole body, and
    // HEADER gives the header.
    if (trans.isRequestPhase()) {
      trans.stl().debug("in request pahse use REQUEST '" + whatElem + "' to validate against schema");
      return whatElem == WhatElement.ROOT_ELEM ? trans.data().soapRqBodyRootElem() :
        whatElem == WhatElement.BODY ? trans.data().soapRqBody() : trans.data().soapRqHeader();
    }
    trans.stl().debug("in response pahse use RESPONSE '" + whatElem + "' to validate against schema");
    return whatElem == WhatElement.ROOT_ELEM ? trans.data().soapRspBodyRootElem() :
      whatElem == WhatElement.BODY ? trans.data().soapRspBody() : trans.data().soapRspHeader();
  }

  private void validate(Element eleme, String location, STL stl) throws SException {
    try {
      // A missing part, for example no header when HEADER is chosen, is silently accepted rather
      // than treated as invalid.
      if (eleme == null) {
        return; // => skip validation
      }
      // Serializing and reparsing makes the element the document element of its own document, so
      // it is validated without the surrounding SOAP envelope.
      byte[] xmlBytes = XmlDumpUtil.elemToByteA(eleme);
      Document doc = XmlCreator.createDocument(xmlBytes);
      Element elem = doc.getDocumentElement();
      Source xmlFile = new DOMSource(elem);
      stl.debug("reuse validator is false - instantiate the validator again - start to validate message");
      // The Schema is shared between calls, but a new Validator is created for each call because
      // javax.xml.validation Validators are not thread-safe.
      this.schema.newValidator().validate(xmlFile);

      stl.trace("The message is valid ");
    }
    catch (Exception e) {
      // Any exception here, including a serialization or parse error, logs the original element
      // and is rethrown as SchemaValidationFailed.
      stl.error(new STLXmlElemContent(eleme, "validate"));
      throw new SException(SExceptionInfo.SchemaValidationFailed, e.getMessage(), location, e);
    }
  }
}
