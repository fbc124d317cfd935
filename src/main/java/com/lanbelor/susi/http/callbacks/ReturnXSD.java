/*
 * Serves an XSD document for a SOAP service over HTTP by reusing the getXml and processUrlMapping
 * steps it inherits from ReturnWSDL. The configured WSDL path and the request query string select
 * the document. URL mapping is then applied to it, and it is serialized into the response stream.
 * Any failure along the way reaches the caller as one SException tagged with the request URL.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.OutputStream;

import org.w3c.dom.Document;

public class ReturnXSD extends ReturnWSDL {

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        try {
          writeXsd(trans);
        } catch (Throwable e) {
            throw new SException(SExceptionInfoSoap.ProblemsCreatingWebServicePage, trans.data().httpRqContent().getRequestURL(), e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    @Override
    public String getName() {
        return "ReturnXSDHandler";
    }

    /**
     * Pick up the XSD file named by the query string and write it into the response stream of
     * given HttpServlet.
     **/
    private void writeXsd(SusiHttpTransactionInstance trans) throws Throwable {
        // The cast requires the transaction's service to be a SusiSoapService; any other service
        // type raises ClassCastException, which execute wraps like other failures.
        SusiSoapService service = (SusiSoapService)trans.service();

        Document wsdl = getXml(trans, service.serviceCfg().wsdlPath(), trans.data().httpRqContent().getQueryString());
        processUrlMapping(trans.data().httpRq(), wsdl, trans.data().server(), trans.service());
        OutputStream out = trans.data().httpRsp().getOutputStream();
        try {
            new XmlSerializer().serialize(wsdl, out);
        } finally {
            out.close();
        }
    }
}
