/*
 * Sets up the SOAP transaction's forward destination from the "ForwardToWse" query parameter of
 * the incoming URL. The parameter's URL is resolved to a WSE through the transaction. The WSE is
 * then set as the forward target together with the forwardAction read in classLoaded and a SOAP
 * type of MTOM for multipart messages or SIMPLE otherwise. A request without the parameter fails
 * with NoForwardDestinationFound.
 */
package com.lanbelor.susi.soap.callbacks;

import ca.uhn.fhir.util.UrlUtil;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Arrays;
import java.util.Map;

public class WSESetupByUrlHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
    private String forwardAction = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        // This is read once when the class loads and shared by every transaction this handler
        // executes.
        forwardAction = handler().getAttrVal("forwardAction", null);
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        WSE wse = null;
        String urlToForward = null;

        try {
            trans.stl().startPart(getClass(), "execute");

            // Parse the query string into a parameter map
            trans.stl().trace("Parsing URL String into URL object");
            String queryString = trans.data().httpRq().getQueryString();
            trans.stl().debug("queryString: " + queryString);
            // Values come back as arrays because a query parameter may appear more than once.
            Map<String, String[]> paramMap = UrlUtil.parseQueryString(queryString);
            trans.stl().trace("paramMap size: " + paramMap.size());

            if (!paramMap.isEmpty()) {
                trans.stl().trace(paramMap.toString());

                String[] forwardToArr = paramMap.get("ForwardToWse");
                if (forwardToArr != null && forwardToArr.length > 0) {
                    trans.stl().trace(Arrays.toString(forwardToArr));
                    // Only the first occurrence is used. For example,
                    // "?ForwardToWse=a&ForwardToWse=b" forwards to "a".
                    urlToForward = forwardToArr[0];
                    trans.stl().debug("urlToForward: " + urlToForward);
                }
            }

            // If param is not set, no forward can be set up
            if (urlToForward == null) {
                trans.stl().error(
                        "Unable to set up a ForwardTo from url: " + trans.data().httpRq().getRequestURL().toString());
                throw new SException(SExceptionInfoSoap.NoForwardDestinationFound, "Unable to set up forwardUrl",
                        trans.location());
            }

            wse = trans.wse4Url(urlToForward, trans.stl(), null);
            // The SOAP type is taken from the request message itself, so the forwarded call keeps
            // the multipart (MTOM) or plain form it arrived in.
            trans.setForwardTo(wse, forwardAction, null,
                    SusiSoapTransactionInstance.isMultipartSoap(trans.data().soapRqMessage())
                            ? SusiHttpTransactionData.SusiSoapType.MTOM
                            : SusiHttpTransactionData.SusiSoapType.SIMPLE);
        } finally {
            // Running in finally closes the part opened by startPart even when no destination is
            // found and the SException is thrown.
            trans.stl().stopActPart();
        }

        return HandlerTerminationCondition.CONTINUE;
    }

}
