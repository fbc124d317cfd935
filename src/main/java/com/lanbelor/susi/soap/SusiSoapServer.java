/*
 * Receives servlet requests, sorts each one by its headers into SOAP 1.2, SOAP 1.1 or plain HTTP,
 * and runs the matching configured service transactions. doPost and handleSoapIntern both go
 * through _doPost. _doPost throttles with the inherited semaphore, holds the inherited read lock,
 * builds the transaction data in createTransactionData, and then hands off to handleSoap,
 * handleSoapAsync or handleHttp. handleSoap finds the service and action, runs an optional PrePost
 * transaction around the SoapReceiving transaction, and writes the result with response, or a
 * fault with rspWithSoapFault. A request whose WS-Addressing ReplyTo names a real address gets 202
 * at once and is processed on a new thread that posts the reply to that address. initService reads
 * the accepted protocol set from service attributes and must run before requests arrive, because
 * createTransactionData checks that set.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultCode;
import com.lanbelor.soap.fault.FaultProblemAction;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.fault.FaultSubcode;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry;
import com.lanbelor.susi.core.service.handler.stack.PrePostHandlerStack;
import com.lanbelor.susi.http.SusiHttpInputData;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransaction;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiSoapSyncAsync;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiSoapType;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.translog.soap.contents.STLSoapBaseContent;
import com.lanbelor.translog.soap.contents.STLSoapTxtContent;
import com.lanbelor.xml.writer.XmlSerializer;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Supports SOAP 1.1 and SOAP 1.2 messages, depending on the incoming messages and depending on the configuration attribute at the service
 * configsets (inetProtocols), default values are {@code SusiHttpSoapVersion.SOAP1_2} & {@code SusiHttpSoapVersion.HTTP}
 *
 */
public class SusiSoapServer extends SusiHttpServer {
    /**
     * Default serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Created in initService and re-created by createSoap11Request when null; it is transient, so
     * it does not survive serialization of the servlet.
     */
    private transient MessageFactory soap11Factory = null;
    /**
     * Same lifecycle as soap11Factory, re-created on demand by createSoap12Request.
     */
    private transient MessageFactory soap12Factory = null;
    /**
     * Message kinds this server accepts, filled in initService from each service's inetProtocols
     * attribute; createTransactionData refuses any request whose kind is not in this set.
     */
    private Set<SusiHttpTransactionData.SusiHttpSoapVersion> inetProtocols = null;
    /**
     * True when at least one service enables generateSOAPMsgIDIfNotFound; it is then passed to
     * getSoapMsgId for every SOAP request.
     */
    private boolean generateSOAPMsgIDIfNotFound = false;

    /**
     * @param initService whether the service is initialized
     */
    public SusiSoapServer(boolean initService) {
        super(initService);
    }

    public SusiSoapServer() {
        super();
    }

    /**
     * Initialize http service and soap factories
     */
    @Override
    protected void initService(STL l, boolean reload) throws ServletException {
        // Both factories are built before the parent initialization, and any failure is wrapped in
        // a ServletException so initialization stops here.
        try {
            l.debug("prio INIT MessageFactory for SOAP_1_1_PROTOCOL & SOAP_1_2_PROTOCOL usings MessageFactory.newInstance");
            soap11Factory = MessageFactory.newInstance("SOAP 1.1 Protocol");
            soap12Factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
        }
        catch (Exception e) {
            throw new ServletException(e);
        }

        // The parent initialization runs after the factories exist and before services() is read
        // below.
        super.initService(l, reload);

        // A fresh set on each call, so a reload drops protocols that are no longer configured.
        inetProtocols = new HashSet<SusiHttpTransactionData.SusiHttpSoapVersion>();
        if (services() != null) {
            for (SusiHttpService service : services()) {
                String protocols = service.getAttrVal("inetProtocols");
                if (protocols != null) {
                    // Example: the attribute value 'soap1_1, http' becomes SOAP1_1 and HTTP after
                    // upper-casing, splitting on commas and trimming; a name that is not an enum
                    // constant makes valueOf throw IllegalArgumentException, which leaves this
                    // method.
                    String[] prots = protocols.toUpperCase().split(",");
                    for (String p : prots) {
                        l.debug(service.buildCfgHierarchyInfo() + " => add supportedProtocol '" + p + "' to SOAP server");
                        inetProtocols.add(SusiHttpTransactionData.SusiHttpSoapVersion.valueOf(p.trim()));
                    }
                }
                // The values are OR-ed across services, so one service that enables generation
                // enables it for the whole server.
                generateSOAPMsgIDIfNotFound = generateSOAPMsgIDIfNotFound || service.getAttrValBool("generateSOAPMsgIDIfNotFound", false);
            }
        }

        // Applies only when no service lists any protocol; SOAP 1.1 is then not accepted.
        if (inetProtocols.size() == 0) {
            l.debug("NO supportedSoapVersions found, use HTTP and SOAP1_2 as default");
            inetProtocols.add(SusiHttpTransactionData.SusiHttpSoapVersion.HTTP);
            inetProtocols.add(SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_2);
        }

    }

    /**
     * GET requests take exactly the same path as POST, including SOAP parsing of the request
     * input.
     */
    @Override
    public final void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        doPost(httpRequest, httpResponse);
    }

    /**
     * Create transactionData and handle http servlet input
     */
    @Override
    public final void doPost(HttpServletRequest httpRq, HttpServletResponse httpRsp) throws ServletException, IOException {
        // External requests never accept an empty SOAP response; only handleSoapIntern can pass
        // true.
        _doPost(httpRq, httpRsp, false);
    }

    /**
     * Create transactionData and handle http servlet input.
     */
    private final SusiHttpTransactionData _doPost(HttpServletRequest httpRq, HttpServletResponse httpRsp, boolean allowEmptySoapResponse) throws ServletException, IOException {
        STLSoap l = null;
        SusiHttpTransactionData dataH = null;
        // The two flags record which resources were actually taken, so cleanup releases the
        // semaphore permit and the read lock only when they were acquired.
        boolean semLocked = false, readLocked = false;
        try {
            // The transaction log must exist before anything else, so a failure here is reported
            // with a null log.
            l = getSTL(null, httpRq);
        }
        catch (Throwable e) {
            throw logAndGetError4Throw(new SException(SExceptionInfo.UnableToInstantiateSTL, e.getMessage(), "" + httpRq.getRequestURL(), e), l);
        }
        try {
            l.startPart(this.getClass(), "doPost");

            // semaphore, maxConcurrentMessages and maxBlockingMessages come from the parent
            // server; with no semaphore there is no limit on concurrent requests.
            if (semaphore != null) {
                // Check available permits for concurrent processing.
                if (semaphore.availablePermits() < 1) {
                    int qLen = semaphore.getQueueLength();
                    l.notice("NO more available permits from the semaphore for concurrent processing - queueLength: " + semaphore.getQueueLength() + ", maxConcurrentMessages: " + maxConcurrentMessages);
                    // Abort if queue is too long.
                    if (qLen > maxBlockingMessages) {
                        // Checked only when no permit is free. Example: with maxBlockingMessages
                        // 10, an 11th waiting thread makes this request fail instead of queue,
                        // while with exactly 10 waiting it still blocks in acquire below.
                        // getQueueLength is an estimate, so the limit is approximate.
                        throw logAndGetError4Throw(new SException(SExceptionInfo.MaxNumberOfBlockingMessagesExceeded, "maxConcurrentMessages: " + maxConcurrentMessages + ", maxBlockingMessages: " + maxBlockingMessages + ", queueLength: " + qLen, "" + httpRq.getRequestURL()), l);
                    }
                }
                try {
                    // Blocks until a permit is free; an interrupt while waiting becomes
                    // UnableToAcquireLock.
                    semaphore.acquire();
                    semLocked = true;
                }
                catch (InterruptedException e) {
                    throw logAndGetError4Throw(new SException(SExceptionInfo.UnableToAcquireLock, e.getMessage(), "" + httpRq.getRequestURL(), e), l);
                }
            }
            // Lock for reading. Will block if write lock is in use.
            readLocked = true;
            // The read lock is held in shared mode for the whole request, so a holder of the write
            // lock keeps new requests waiting here until it finishes.
            lock.readLock().lock();

            try {
                // Any failure while parsing or sorting the request, including a protocol not in
                // inetProtocols, is reported as UnableToCreateSoapRqFromServletInput.
                dataH = createTransactionData(httpRq, httpRsp, l);
            }
            catch (Throwable e) {
                throw logAndGetError4Throw(new SException(SExceptionInfoSoap.UnableToCreateSoapRqFromServletInput, e.getMessage(), "" + httpRq.getRequestURL(), e), l);
            }

            dataH.server(this);

            // Only SOAP requests get a SusiSoapTransactionData; plain HTTP requests get the base
            // type and go to handleHttp.
            if (dataH instanceof SusiSoapTransactionData) {
                ((SusiSoapTransactionData)dataH).setEmptySoapResponse(allowEmptySoapResponse);
                try {
                    // createTransactionData already chose sync or async from the WS-Addressing
                    // ReplyTo header.
                    if (dataH.isSync()) {
                        handleSoap((SusiSoapTransactionData)dataH, l);
                    }
                    else {
                        handleSoapAsync(dataH, l);
                    }
                }
                catch (Throwable e) {
                    throw logAndGetError4Throw(new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, e.getMessage(), "" + httpRq.getRequestURL(), e), l);
                }

            }
            else {
                handleHttp(dataH, l);
            }
        }
        catch (Throwable e) {
            // Cleanup repeats the normal-path steps below before rethrowing; a failure while
            // closing the input is only logged, so the original error is the one that propagates.
            try {
                l.debug(this.getClass().getName() + " now close inputstream.");
                dataH.inputData().close(l);
            }
            catch (Exception e1) {
                l.error(e1);
            }
            if (semaphore != null && semLocked)
                semaphore.release();
            if (readLocked)
                lock.readLock().unlock();
            // For async requests the worker thread in handleSoapAsync stops and commits the log
            // itself, so the log is left open here.
            if (dataH == null || dataH.isSync()) {
                l.stopActPart();
                l.commitCatched();
            }

            throw e;
        }
        try {
            l.debug(this.getClass().getName() + " now close inputstream.");
            dataH.inputData().close(l);
        }
        catch (Exception e) {
            l.error(e);
        }
        if (semaphore != null && semLocked)
            semaphore.release();
        if (readLocked)
            lock.readLock().unlock();
        if (dataH == null || dataH.isSync()) {
            l.stopActPart();
            l.commitCatched();
        }

        // Returned so handleSoapIntern callers can inspect the response message and transaction
        // state.
        return dataH;
    }

    /**
     * This method should be used for all SoapServer internal calls<br>
     * <br>
     * NO response is returned in case of an error<br>
     *
     * @param httpRq
     * @param httpRsp
     * @return SusiHttpTransactionData
     * @throws jakarta.servlet.ServletException
     * @throws java.io.IOException
     */
    public SusiHttpTransactionData handleSoapIntern(HttpServletRequest httpRq, HttpServletResponse httpRsp) throws ServletException, IOException {
        // Behaves like the servlet entry point: an empty SOAP response is not accepted.
        return _doPost(httpRq, httpRsp, false);
    }

    /**
     * This method should be used for all SoapServer internal calls<br>
     * <br>
     * NO response is returned in case of an error<br>
     *
     * @param httpRq
     * @param httpRsp
     * @param allowEmptySoapResponse If a SOAP 1.2 Body is accepted as response<br>
     * @return SusiHttpTransactionData
     * @throws jakarta.servlet.ServletException
     * @throws java.io.IOException
     */
    public SusiHttpTransactionData handleSoapIntern(HttpServletRequest httpRq, HttpServletResponse httpRsp, boolean allowEmptySoapResponse) throws ServletException, IOException {
        // With true, a null response message is answered with HTTP 200 and no body instead of a
        // fault.
        return _doPost(httpRq, httpRsp, allowEmptySoapResponse);
    }

    /**
     * Handles the given SOAP message.
     * <li>handle soap action</li>
     * <li>handle prepost transaction &amp; service</li>
     * <li>handle soap receiving transaction &amp; service</li>
     * <li>send/reply soap</li>
     *
     * @param data
     * @throws ServletException
     */
    private void handleSoap(SusiSoapTransactionData data, STLSoap l) throws ServletException {
        l.trace("start to handle SOAP request");

        // finds the respective Service for this SOAP-Message
        SusiSoapService service = handleGetService(data, l);

        // A null service means handleGetService has already answered with a fault, so nothing is
        // left to do.
        if (service == null)
            return;

        SusiSoapAction action = soapActionSupported(service, data, l);

        // A null action means soapActionSupported has already written the unsupported-action
        // answer, or has stored a fault.
        if (action == null)
            return;

        SusiHttpTransactionInstance prePostTransInstance = null;
        SusiHttpTransactionInstance soapReceivingTransInstance = null;
        SusiHttpTransaction transPrePost = null;
        try {

            // get pre post transaction
            transPrePost = getTransaction(service, data, HandlerStackRegistry.HandlerStack.PrePost, l, false);

            // A PrePost transaction is optional. Its first run uses the PrePostHandlerStack.POST
            // stack with false and happens before the receiving transaction.
            if (transPrePost != null) {
                l.debug("found PrePost transaction phase PRE for '" + transPrePost.getKey() + "' start to execute");
                prePostTransInstance = transPrePost.createTransactionInstance(data, service, transPrePost, l);
                prePostTransInstance.execute(PrePostHandlerStack.POST, false);
                l.debug("end execution of PrePost phase PRE for transaction '" + transPrePost.getKey() + "'");
            }
            else {
                if (l.shouldLog().trace())
                    l.trace("NO PrePost transaction found");
            }

            // Errors from the first PrePost run skip the receiving transaction entirely, but the
            // second PrePost run below still takes place.
            if (prePostTransInstance != null && prePostTransInstance.hasExceptions()) {
                l.notice("PrePost transaction has errors - do not execute SoapReceiving transaction");
            }
            else {
                // get soap receiving transaction
                SusiHttpTransaction trans = getTransaction(service, data, HandlerStackRegistry.HandlerStack.SoapReceiving, l, true);

                l.debug("found SoapReceiving transaction '" + trans.getKey() + "' start to execute");
                soapReceivingTransInstance = trans.createTransactionInstance(data, service, trans, l);
                // Callbacks already run by the PrePost instance are copied into the receiving
                // instance's executed list before that instance runs.
                if (prePostTransInstance != null)
                    soapReceivingTransInstance.executedCallBacks().addAll(prePostTransInstance.executedCallBacks());
                soapReceivingTransInstance.execute();
                l.debug("end execution of SoapReceiving transaction '" + trans.getKey() + "'");
            }

            // The second PrePost run, with no arguments, follows the receiving step whether or not
            // the receiving transaction ran.
            if (prePostTransInstance != null) {
                l.debug("found PrePost transaction phase POST for '" + transPrePost.getKey() + "' start to execute");
                prePostTransInstance.execute();
                l.debug("end execution of PrePost phase POST for transaction '" + transPrePost.getKey() + "'");
            }
            // PrePost errors are checked before receiving errors, so when both have unhandled
            // errors the client receives the PrePost fault; each check returns right after writing
            // its fault.
            if (prePostTransInstance != null && !prePostTransInstance.allExceptionsHandled()) {
                rspWithSoapFault(data, service, new SException(SExceptionInfoSoap.PrePostErrorsNotHandledByServiceOrTransaction, prePostTransInstance.getKey(), "" + data.httpRqContent().getRequestURL()), l);
                return;
            }

            if (soapReceivingTransInstance != null && !soapReceivingTransInstance.allExceptionsHandled()) {
                rspWithSoapFault(data, service, new SException(SExceptionInfoSoap.SoapReceivingErrorsNotHandledByServiceOrTransaction, soapReceivingTransInstance.getKey(), "" + data.httpRqContent().getRequestURL()), l);
                return;
            }

            // A run that produced no response message counts as a fault, unless the caller allowed
            // an empty response.
            if (data.soapRspMessage() == null && !data.isEmptySoapResponse()) {
                rspWithSoapFault(data, service, new SException(SExceptionInfoSoap.SoapRspIsNullAfterTransactionProcessing, soapReceivingTransInstance != null ? soapReceivingTransInstance.getKey() : prePostTransInstance.getKey(), "" + data.httpRqContent().getRequestURL()), l);
                return;
            }

            // Sync requests write to the servlet response now; async requests have already
            // received 202, and their reply goes to the ReplyTo address.
            if (data.isSync()) {
                l.trace("handle sync SOAP");

                try {
                    response(data, l);
                }
                catch (SException e) {
                    throw logAndGetError4Throw(e, l);
                }
            }
            else {
                l.trace("handle async SOAP");
                // With nothing to send and an empty response allowed, only status 200 is set and
                // no outbound call is made.
                if (data.soapRsp == null && data.isEmptySoapResponse()) {
                    data.httpRsp().setStatus(HttpServletResponse.SC_OK);
                    l.debug("SoapRsp is null AND isEmptySoapResponse is set to true -> nothing to write.");
                }
                else {
                    try {
                        l.addSoapResponse(data.soapRspMessage(), "SoapResponding");
                        l.startPart(this.getClass(), "answerAsyncSoap");
                        try {
                            l.info("start to answer async SOAP to replyTo: " + data.replyTo());
                            // The replyTo address must match a configured web service endpoint of
                            // the service; otherwise UnableToLoadWSEFromCfg is raised.
                            WSE wse = service.filter().wsEndoint4Url(data.replyTo());
                            if (wse == null) {
                                l.notice("unable to resolve WSE via wsEndoint4Url: " + data.replyTo() + ", having NO cfg for this WSE");
                                throw new SException(SExceptionInfoSoap.UnableToLoadWSEFromCfg, "for replyTo: " + data.replyTo(), "" + data.httpRqContent().getRequestURL());
                            }
                            // SusiSoapClient posts the response to that endpoint, and the
                            // endpoint's answer is logged as AsyncSoapResponseAnswer.
                            SOAPMessage soapRsp = new SusiSoapClient(wse, null, l, data).processSoap(data.soapRspMessage());
                            l.addResponseContent(new STLSoapTxtContent(soapRsp, "AsyncSoapResponseAnswer", false));
                        }
                        finally {
                            // The answerAsyncSoap log part is closed even when sending fails.
                            l.stopActPart();
                        }
                    }
                    catch (Throwable e) {
                        throw logAndGetError4Throw(e, l);
                    }
                }
            }
        }
        catch (SException e) {
            // Any SException from the steps above is turned into a SOAP fault and written through
            // response.
            rspWithSoapFault(data, service, e, l);
        }

        l.trace("end handling SOAP request");
    }

    /**
     * Answers first with an HTTPStatus 202 and process the request asynchronously<br>
     * This is possible by accessing the servletinputstream which will be closed of the servlet
     * by writing any content to the outputstream too.
     *
     * @param dataH
     * @throws ServletException
     * @throws IOException
     */
    private void handleSoapAsync(SusiHttpTransactionData dataH, STLSoap l) throws ServletException, IOException {
        l.trace("start to handle async SOAP request");

        // The stream already held by inputData is captured so that the wrapped request below reads
        // from it.
        final InputStream in = dataH.inputData().inputStream();
        // The wrapper replaces only getInputStream. Each call returns a new ServletInputStream
        // whose read delegates to the captured stream; isReady and isFinished always report false,
        // and read listeners are ignored.
        HttpServletRequest nRq = new HttpServletRequestWrapper(dataH.httpRq()) {
            @Override
            public ServletInputStream getInputStream() throws IOException {
                return new ServletInputStream() {
                    @Override
                    public int read() throws IOException {
                        return in.read();
                    }

                    @Override
                    public boolean isFinished() {
                        return false;
                    }

                    @Override
                    public boolean isReady() {
                        return false;
                    }

                    @Override
                    public void setReadListener(ReadListener listener) {

                    }
                };
            }
        };

        // The endpoint check comes before anything is sent, so an unreachable ReplyTo still gets a
        // synchronous 400 answer.
        try {
            _checkAsyncEndpoint((SusiSoapTransactionData)dataH, l);
        }
        catch (Exception e) {
            l.error("Verify replyTo Url.", e);
            // sendError and closing the output end the exchange before async mode is entered.
            dataH.httpRsp().sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            dataH.httpRsp().getOutputStream().close();
            return;
        }

        final SusiHttpTransactionData newData = dataH;
        // The wrapped request replaces the original both in the transaction data and in the logged
        // request content.
        newData.httpRq(nRq);
        final STLSoap newL = l;
        dataH.httpRqContent().setContent(newData.httpRq());
        // keeps request and response from being recycled until the thread is done with them
        final AsyncContext async = newData.httpRq().startAsync();
        // A timeout of 0 disables the container's async timeout, so a long-running transaction is
        // not cut off.
        async.setTimeout(0);
        // The worker runs the whole of handleSoap. In finally it closes the log part and commits
        // the log that _doPost left open, then completes the async context.
        Thread td = new Thread() {
            @Override
            public void run() {

                try {
                    handleSoap((SusiSoapTransactionData)newData, newL);
                }
                catch (ServletException e) {
                    newL.error(e);
                }
                finally {
                    newL.stopActPart();
                    newL.commitCatched();
                    async.complete();
                }
            }
        };
        dataH.httpRsp().setStatus(HttpServletResponse.SC_ACCEPTED); // sendError would end the async context
        // Closing the output commits the 202 to the client before the worker starts.
        dataH.httpRsp().getOutputStream().close();
        // The thread starts only after the 202 has been sent; _doPost then releases its permit and
        // read lock while the worker keeps running.
        td.start();

    }

    /**
     * Checks that the ReplyTo address can be reached before the request is accepted. It resolves
     * the endpoint the same way handleSoap does, opens a POST connection and requests its output
     * stream, which makes HttpURLConnection connect; nothing is written. Any failure, including an
     * unknown endpoint, becomes a plain Exception that names the replyTo address.
     */
    private void _checkAsyncEndpoint(SusiSoapTransactionData data, STLSoap l) throws Exception {
        HttpURLConnection urlConnection = null;
        OutputStream outs = null;
        try {
            SusiSoapService service = handleGetService(data, l);
            WSE wse = service.filter().wsEndoint4Url(data.replyTo());
            if (wse == null) {
                l.notice("unable to resolve WSE via wsEndoint4Url: " + data.replyTo() + ", having NO cfg for this WSE");
                throw new SException(SExceptionInfoSoap.UnableToLoadWSEFromCfg, "for replyTo: " + data.replyTo(), "" + data.httpRqContent().getRequestURL());
            }

            l.debug("Verify replyTo Url [" + wse + "]");

            URL url = new URLConnectionSetup().setup(wse, l, null);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            outs = urlConnection.getOutputStream();
        }
        catch (Exception e) {
            throw new Exception("Can't connect to replyTo URL [" + data.replyTo() + "]", e);
        }
        finally {
            // The stream and the connection are closed in finally whether or not the connect
            // succeeded.
            if (outs != null) {
                outs.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs a plain HTTP request through processHttpTransaction; if no service is found, a
     * ServletException is thrown at once.
     */
    private void handleHttp(SusiHttpTransactionData dataH, STLSoap l) throws ServletException {
        SusiHttpService service;
        try {
            service = getService(dataH, l);
        }
        catch (SException e) {
            throw logAndGetError4Throw(e, l);
        }
        l.trace("start to handle HTTP request");
        try {
            processHttpTransaction(service, dataH, l);
        }
        catch (SException e) {
            if (service != null) {
                try {
                    // A throwaway instance with an empty SusiHttpTransaction gives the service an
                    // exception list to handle, since no real transaction instance exists here.
                    SusiHttpTransactionInstance trans = new SusiHttpTransactionInstance(dataH, new SusiHttpTransaction(), l, service);

                    // handle root causes with SExceptions
                    if (e.getCause() != null)
                        System.out.println("cause: " + e.getCause().getClass().getName());
                    // Up to two levels of SException causes are added before e itself. Example: e
                    // caused by A, which is caused by B, gives the list A, B, e.
                    if (e.getCause() != null && e.getCause() instanceof SException)
                        trans.exceptions().add((SException)e.getCause());
                    if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof SException)
                        trans.exceptions().add((SException)e.getCause().getCause());

                    trans.exceptions().add(e);

                    // Whatever the service does with the list, the original exception is still
                    // thrown afterwards; a failure during handling is only logged.
                    service.handleExceptions(trans, false);
                }
                catch (SException e1) {
                    l.error(e1);
                }
            }
            throw logAndGetError4Throw(e, l);
        }
        l.trace("end handling HTTP request");

    }

    /**
     * If the lookup fails, the first configured service answers with a SOAP fault and null tells
     * the caller the request is finished; with no service at all, a ServletException is thrown
     * instead.
     */
    private SusiSoapService handleGetService(SusiSoapTransactionData data, STLSoap l) throws ServletException {
        try {
            return (SusiSoapService)getService(data, l);
        }
        catch (SException e) {
            e.log(l);
            SusiSoapService service = (SusiSoapService)getFirstService();
            if (service != null) {
                rspWithSoapFault(data, service, e, l);
                return null;
            }
            else {
                throw new ServletException(e);
            }
        }
    }

    /**
     * Public entry point that builds transaction data from a servlet request without dispatching
     * it.
     */
    public SusiHttpTransactionData createNewTransactionData(HttpServletRequest httpRq, HttpServletResponse httpRsp, STLSoap l) throws IOException, SOAPException, SException {
        return createTransactionData(httpRq, httpRsp, l);
    }

    /**
     * Creates SusiSoapTransactionData instance according to SOAP version 1.1 or 1.2
     * 
     * @throws java.io.IOException
     * @throws jakarta.xml.soap.SOAPException
     * @throws com.lanbelor.exception.SException
     */
    private SusiHttpTransactionData createTransactionData(HttpServletRequest httpRq, HttpServletResponse httpRsp, STLSoap l) throws IOException, SOAPException, SException {
        // Opens a log part that the finally block closes on every path; the finally block also
        // attaches the logged request content to the data when the data was created.
        l.startPart(this.getClass(), "createTransactionData");
        STLHttpRqContent rqContent = l.addHttpRequest(httpRq, null);
        SusiHttpTransactionData data = null;
        try {
            l.startPart(this.getClass(), "parseMimeHeaders");
            // Only the first value of each HTTP header is copied; see getMimeHeader.
            MimeHeaders mime_headers = getMimeHeader(httpRq);
            String[] soapaction = mime_headers.getHeader("soapaction");
            String[] content_type = mime_headers.getHeader("content-type");
            // MTOM is chosen when any Content-Type value contains multipart/related, ignoring
            // case; otherwise the type stays SIMPLE.
            SusiSoapType soapType = SusiSoapType.SIMPLE;
            if (content_type != null) {
                for (String ct : content_type) {
                    if (ct.toLowerCase().contains("multipart/related")) {
                        soapType = SusiSoapType.MTOM;
                        break;
                    }
                }
            }
            l.stopActPart();

            // is it a SOAP 1.2 REQUEST?
            SusiHttpSoapVersion version = isSoap12(content_type, l) ? SusiHttpSoapVersion.SOAP1_2 : SusiHttpSoapVersion.SOAP1_1;
            // This is the SOAP 1.2 branch. content_type cannot be null here, because isSoap12
            // returns false for null.
            if (content_type != null && version == SusiHttpSoapVersion.SOAP1_2) {
                if (l.shouldLog().debug())
                    l.debug("is a SOAP1_2 transaction - content_type: " + SUtil.array2Str(content_type));
                if (!inetProtocols.contains(SusiHttpSoapVersion.SOAP1_2)) { // Prüfen, ob SOAP 1.2 empfangene Daten überhaupt unterstützt werden
                    l.warn("received message with unsupported SOAP version 1.2");
                    throw new SOAPException("unsupported SOAP version 1.2 message");
                }
                SusiHttpInputData inputData = null;
                l.startPart(this.getClass(), "createSoap12Request");
                inputData = getHttpInput(l, httpRq);
                l.trace("start to createSoap12Request");
                SOAPMessage soapRq = createSoap12Request(inputData, mime_headers, l);
                STLSoapBaseContent soapRqContent = l.addSoapRequest(soapRq, "SoapReceived");

                // The message ID comes from the WS-Addressing header, or is a random UUID when
                // none is returned.
                String msgId = getSoapMsgId(soapRq, l, generateSOAPMsgIDIfNotFound);

                // The action is looked up first in the SOAP header, then in the action parameter
                // of the Content-Type.
                String soapAction = STLSoapUtil.getSOAPHeaderAction(soapRq.getSOAPHeader(), false);
                if (soapAction == null) {
                    l.trace("Did not get SoapAction from SoapHeader, try to read from httpHeader");
                    soapAction = getSoapActionFromHttp(content_type);
                }

                // replyTo[0] holds an address only for a real ReplyTo endpoint and alone decides
                // ASYNC; replyTo[1] is always set and is stored as the transaction's replyTo.
                String replyTo[] = isAsynchrone(soapRq.getSOAPHeader(), l);
                l.stopActPart();
                SusiSoapTransactionData datas = new SusiSoapTransactionData(//
                                SusiHttpSoapVersion.SOAP1_2, //
                                replyTo[0] == null ? SusiSoapSyncAsync.SYNC : SusiSoapSyncAsync.ASYNC, // Indicator if SYNC or ASYNC processing is needed
                                httpRq, httpRsp, soapAction, replyTo[1], soapRq, msgId//
                );

                datas.soapRqContent(soapRqContent);
                datas.soapType(soapType);
                datas.inputData(inputData);
                data = datas;

            }
            else if (soapaction != null && !soapaction[0].equals("\"\"")) {
                // SOAP 1.1 is assumed when no Content-Type contains soap+xml but a SOAPAction
                // header exists whose first value is not just a pair of double quotes; such a
                // value, or a missing header, means plain HTTP.
                if (l.shouldLog().debug())
                    l.debug("is a SOAP1_1 transaction - content_type: " + SUtil.array2Str(content_type));
                if (!inetProtocols.contains(SusiHttpSoapVersion.SOAP1_1)) { // Prüfen, ob SOAP 1.1 empfangene Daten überhaupt unterstützt werden. falls nicht, wird Meldung protokolliert und eine Fehlerexception geworfen
                    l.warn("received message with unsupported SOAP version 1.1");
                    throw new SOAPException("unsupported SOAP version 1.1 message");
                }

                SusiHttpInputData inputData = getHttpInput(l, httpRq);
                SOAPMessage soapRq = createSoap11Request(inputData, mime_headers, l);
                // Accessing the body and header here makes envelope parse errors surface as a
                // SOAPException during creation.
                soapRq.getSOAPBody();
                soapRq.getSOAPHeader();
                STLSoapBaseContent soapRqContent = l.addSoapRequest(soapRq, "Soap11Received");

                String msgId = getSoapMsgId(soapRq, l, generateSOAPMsgIDIfNotFound);

                String replyTo[] = isAsynchrone(soapRq.getSOAPHeader(), l);
                // For SOAP 1.1 the action always comes from the SOAPAction HTTP header, trimmed
                // but still carrying any surrounding quotes.
                String soapAction = soapaction[0].trim();

                //Hier wird die SusiSoapTransactionData-Instanz erzeugt, in die alle Standarddaten gepackt werden
                SusiSoapTransactionData datas = new SusiSoapTransactionData(SusiHttpSoapVersion.SOAP1_1, replyTo[0] == null ? SusiSoapSyncAsync.SYNC : SusiSoapSyncAsync.ASYNC, httpRq, httpRsp, soapAction, replyTo[1], soapRq, msgId);
                datas.soapRqContent(soapRqContent);
                datas.soapType(soapType);
                datas.inputData(inputData);
                data = datas;
            }
            else {
                l.debug("is a HTTP transaction");
                // Plain HTTP is the fallback for anything not sorted as SOAP, and it is refused
                // when HTTP is not configured.
                if (!inetProtocols.contains(SusiHttpSoapVersion.HTTP)) { // Prüfen, ob HTTP überhaupt unterstützt wird
                    l.warn("plain HTTP messages are not supported");
                    throw new SOAPException("unsupported plain HTTP message");
                }

                // Plain HTTP requests are always handled synchronously.
                data = new SusiHttpTransactionData(SusiHttpSoapVersion.HTTP, SusiSoapSyncAsync.SYNC, httpRq, httpRsp);
                data.inputData(getHttpInput(l, httpRq));
            }
            return data;
        }
        finally {
            if (data != null)
                data.httpRqContent(rqContent);
            l.stopActPart();
        }
    }

    /**
     * Strict variant: ID generation is turned off.
     */
    public static String getSoapMsgId(SOAPMessage soapRq, STLSoap l) throws SException {
        return getSoapMsgId(soapRq, l, false);
    }

    /**
     * generateIfNotFound is passed negated to STLSoapUtil.getSOAPHeaderMsgID. Whenever that call
     * returns null, a random UUID is used; any exception it throws is wrapped as
     * NOSoapMessageIDAddressingHeader with the log's current identifier.
     */
    public static String getSoapMsgId(SOAPMessage soapRq, STLSoap l, boolean generateIfNotFound) throws SException {
        String ret = null;
        try {
            ret = STLSoapUtil.getSOAPHeaderMsgID(soapRq.getSOAPHeader(), !generateIfNotFound);
            if (ret == null)
                ret = UUID.randomUUID().toString();
            return ret;
        }
        catch (Exception e) {
            throw new SException(SExceptionInfoSoap.NOSoapMessageIDAddressingHeader, e.getMessage(), l.getActIdent().toString(), e);
        }
    }

    /**
     * Check is it a SOAP 1.2 REQUEST?
     * 
     * @param aContentTypes
     * @return true if it's a SOAP 1.2 request
     */
    private boolean isSoap12(String[] aContentTypes, STL l) {
        if (aContentTypes == null)
            return false;

        // Example: 'application/soap+xml; charset=utf-8' matches, but 'text/xml; charset=utf-8'
        // does not, so such a request falls through to the SOAP 1.1 or HTTP test.
        for (int i = 0; i < aContentTypes.length; i++) {
            if (aContentTypes[i].toLowerCase().contains("soap+xml")) {
                l.trace("found contentType with 'soap+xml' is SOAP 1.2");
                return true;
            }
        }
        l.trace("found NO contentType with 'soap+xml' is SOAP 1.1");
        return false;
    }

    /**
     * Returns two strings. The first is the ReplyTo address only when it names a real endpoint,
     * and null otherwise. The second is always filled: with that address, the anonymous or none
     * address, or one of the markers noHeader, ReplyToEmpty or ReplyToAddressEmpty. Only the first
     * ReplyTo element and its first Address element are read.
     */
    private String[] isAsynchrone(SOAPHeader header, STL l) {
        NodeList list = null;

        try {
            if (header == null)
                return new String[] {null, "noHeader"};
            else if (header.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "ReplyTo") == null || header.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "ReplyTo").getLength() == 0)
                return new String[] {null, "ReplyToEmpty"};
            else
                list = header.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "ReplyTo");
        }
        catch (DOMException e) {
            // A DOM error is only logged; list stays null, so the header counts as ReplyToEmpty.
            l.notice(e);
        }

        if (list == null || list.getLength() == 0)
            return new String[] {null, "ReplyToEmpty"};
        else {
            list = ((Element)list.item(0)).getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Address");
            // A missing Address, an Address with no child, or empty address text all give
            // ReplyToAddressEmpty; the anonymous and none addresses also leave the first element
            // null, which keeps the request synchronous.
            if (list.getLength() == 0)
                return new String[] {null, "ReplyToAddressEmpty"};
            else if (list.item(0).getFirstChild() == null)
                return new String[] {null, "ReplyToAddressEmpty"};
            else if (list.item(0).getFirstChild().getNodeValue().equals("http://www.w3.org/2005/08/addressing/anonymous"))
                return new String[] {null, "http://www.w3.org/2005/08/addressing/anonymous"};
            else if (list.item(0).getFirstChild().getNodeValue().equals("http://www.w3.org/2005/08/addressing/none"))
                return new String[] {null, "http://www.w3.org/2005/08/addressing/none"};
            else if (list.item(0).getFirstChild().getNodeValue().equals(""))
                return new String[] {null, "ReplyToAddressEmpty"};
            else
                return new String[] {list.item(0).getFirstChild().getNodeValue(), list.item(0).getFirstChild().getNodeValue()};
        }

    }

    /**
     * Extracts the action parameter from the Content-Type values. content must not be null; this
     * holds for the only caller, which is reached only on the SOAP 1.2 path.
     */
    private String getSoapActionFromHttp(String[] content) {
        for (int i = 0; i < content.length; i++) {
            System.out.println("having content: " + content[i]);
            if (content[i].toLowerCase().contains("action=")) {
                String action = content[i].substring(content[i].toLowerCase().indexOf("action="), content[i].length());
                // indexOf returns 7 exactly when a quote directly follows 'action='. Unquoted
                // example: 'action=urn:a;charset=utf-8' gives 'urn:a'.
                if (action.indexOf("\"") != 7) // unquoted: up to the next parameter
                    return action.substring(7).split(";")[0].trim();
                // Quoted example: 'action="urn:a";charset=utf-8' keeps the text between the first
                // two quotes, 'urn:a'.
                action = action.substring(action.indexOf("\"") + 1, action.length());
                action = action.substring(0, action.indexOf("\""));

                return action;
            }
        }
        return null;
    }

    private SOAPMessage createSoap11Request(SusiHttpInputData inputData, MimeHeaders mime_headers, STL l) throws IOException, SOAPException {
        l.startPart(this.getClass(), "createSoapFromInputStream");
        // The factory field is transient and may be null, so it is created here on demand.
        if (soap11Factory == null)
            soap11Factory = MessageFactory.newInstance("SOAP 1.1 Protocol");
        l.trace("soap 1.1 - using " + soap11Factory.getClass());
        SOAPMessage requestMessage;
        try {
            // An IOException is logged through inputData and then rethrown; a SOAPException passes
            // through without that log entry.
            requestMessage = soap11Factory.createMessage(mime_headers, inputData.inputStream());
        }
        catch (IOException e) {
            inputData.log(STLLevel.ERROR, l, "Unable to create SOAP 1.1 Message from inputStream: " + e.getMessage());
            throw e;
        }
        l.stopActPart();
        return requestMessage;
    }

    private SOAPMessage createSoap12Request(SusiHttpInputData inputData, MimeHeaders mime_headers, STL l) throws IOException, SOAPException {
        l.startPart(this.getClass(), "createSoapFromInputStream");

        if (soap12Factory == null) {
            l.debug("init SOAPMessageFactory1_2Impl using MessageFactory.newInstance");
            soap12Factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
        }

        SOAPMessage requestMessage;
        try {
            l.trace("soap 1.2 - using " + soap12Factory.getClass());
            requestMessage = soap12Factory.createMessage(mime_headers, inputData.inputStream());
            l.trace("soap 1.2 message created - access body and header");
            // Touching the header and body inside the try makes parse errors land in the catch
            // below.
            requestMessage.getSOAPHeader();
            requestMessage.getSOAPBody();
            l.trace("soap 1.2 header and body created");
        }
        catch (Throwable e) {
            // Unlike the 1.1 path, every failure here, including runtime errors, is logged and
            // then rethrown as an IOException.
            inputData.log(STLLevel.ERROR, l, "Unable to create SOAP 1.2 Message from inputStream: " + e.getMessage());
            if (e instanceof IOException)
                throw (IOException)e;
            throw new IOException(e);
        }
        l.stopActPart();
        return requestMessage;
    }

    /**
     * HttpServletRequest.getHeader returns only the first value of a repeated header, so only that
     * value reaches SAAJ.
     */
    private MimeHeaders getMimeHeader(HttpServletRequest http_request) {
        Enumeration<?> http_header = http_request.getHeaderNames();
        MimeHeaders mime_headers = new MimeHeaders();
        while (http_header.hasMoreElements()) {
            String name = (String)http_header.nextElement();
            mime_headers.addHeader(name, http_request.getHeader(name));
        }

        return mime_headers;
    }

    /**
     * Joins all Content-Type values of the message with ';'. Example: the values
     * 'multipart/related' and 'type="application/xop+xml"' give
     * 'multipart/related;type="application/xop+xml"', and an empty value array gives an empty
     * string.
     */
    private String getContentType(SOAPMessage response_message) {
        String[] headers = response_message.getMimeHeaders().getHeader("Content-Type");
        StringBuffer header = new StringBuffer();

        for (int i = 0; i < headers.length; i++) {
            header.append(headers[i]);

            if (i < headers.length - 1)
                header.append(";");
        }

        return header.toString();
    }

    /**
     * Wraps the servlet output to count each written byte for the response-size log and, when HTTP
     * buffer logging and content tracing are both on, to keep a copy of those bytes. Only
     * write(int) is overridden; OutputStream's bulk writes fall back to it one byte at a time, so
     * the count covers every write path.
     */
    private class MyOutputStream extends OutputStream {
        private OutputStream out = null;

        private long written = 0;

        private ByteArrayOutputStream buffer = null;

        public MyOutputStream(OutputStream out, STL stl) {
            this.out = out;
            stl.info("logHttpBuffer():" + logHttpBuffer() + " stl.shouldLog().traceContent():" + stl.shouldLog().traceContent());
            if (logHttpBuffer() && stl.shouldLog().traceContent()) {
                stl.info("write to ByteArrayOutputStream !");
                buffer = new ByteArrayOutputStream();
            }
        }

        public long getWrittenLen() {
            return written;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            if (buffer != null)
                buffer.write(b);
            written++;
        }
    }

    /**
     * Writes the SOAP response in one of three ways: status 200 with no body when the response is
     * null and an empty one is allowed; the message itself when present; or nothing for async
     * requests that have no response. A sync request without a response raises
     * SoapRspIsNullAfterTransactionProcessing. The output stream is closed and the log part
     * stopped on every path.
     */
    private void response(SusiSoapTransactionData trans, STLSoap l) throws SException {
        l.startPart(this.getClass(), "writeResponse");
        l.trace("start to write the SOAP response to the http outputStream");
        try {
            if (trans.soapRsp == null && trans.isEmptySoapResponse()) {
                trans.httpRsp().setStatus(HttpServletResponse.SC_OK);
                l.trace("SoapRsp is null AND isEmptySoapResponse is set to true -> nothing to write.");
                return;
            }
            else if (trans.soapRsp != null) {
                // Serialization mode writes the DOM document that owns the body with
                // XmlSerializer, instead of calling writeTo on the message.
                if (trans.isSoapSerializationToOutputStream()) {
                    try {
                        HttpServletResponse out = trans.httpRsp();
                        String[] headers = trans.soapRsp.getMimeHeaders().getHeader("Content-Type");
                        // Only the message's first Content-Type is copied; without one, a SOAP 1.2
                        // type with the response action and UTF-8 is used.
                        if (headers != null && headers.length != 0)
                            out.addHeader("Content-Type", headers[0]);
                        else
                            out.addHeader("Content-Type", "application/soap+xml;action=\"" + trans.soapAction().rspAction() + "\";charset=utf-8");
                        Document soap = trans.soapRsp.getSOAPBody().getOwnerDocument();
                        MyOutputStream myout = new MyOutputStream(out.getOutputStream(), l);
                        new XmlSerializer().serialize(soap, myout, new OutputFormat());
                        l.setRspSize(new STLResponseSize(myout.getWrittenLen()));
                        if (myout.buffer != null) {
                            byte[] b = myout.buffer.toByteArray();
                            l.debug("http return buffer length: " + b.length);
                            l.debug(new STLContentByteArray(b, "Returned HTTP buffer"));
                        }
                    }
                    catch (Throwable e) {
                        throw new SException(SExceptionInfoSoap.UnableToWriteSoapRspToServletOutPutStream, e.getMessage(), trans.httpRqContent().getRequestURL(), e);
                    }

                }
                else {
                    l.debug("trans.soapRsp.saveRequired() " + trans.soapRsp.saveRequired());
                    l.debug("trans.forceRspSaveChanges() " + trans.forceRspSaveChanges());
                    // saveChanges updates the message's MIME headers, including Content-Type, so
                    // it has to run before that header is read below.
                    if (trans.soapRsp.saveRequired() || trans.forceRspSaveChanges()) {
                        l.startPart(this.getClass(), "saveChanges");
                        l.trace("manually call save changes of the soap response");
                        try {
                            trans.soapRsp.saveChanges();
                        }
                        catch (SOAPException e) {
                            throw new SException(SExceptionInfoSoap.UnableToWriteSoapRspToServletOutPutStream, e.getMessage(), trans.httpRqContent().getRequestURL(), e);
                        }
                        l.stopActPart();
                    }

                    //Wenn die Antwort nicht null ist, wird diese geschrieben

                    //Verwendete ContentType der HTTP-Antwort wird extrahiert und ggf. modifiziert, damit dieser valid ist
                    l.addSoapResponse(trans.soapRsp, "SoapResponding");
                    String contenType = getContentType(trans.soapRsp);
                    // Example: 'Multipart/Related;type=...' becomes 'multipart/related;type=...';
                    // other spellings of the case are left unchanged.
                    if (contenType != null)
                        contenType = contenType.replace("Multipart/Related", "multipart/related");
                    // An empty joined Content-Type is replaced by the SOAP 1.2 default carrying
                    // the response action; any other value is used as it is.
                    if (contenType.equals("")) { //Wenn die Antwort einen leeren ContentType besitzt, wird stattdessen ein Standard-Content-Type verwendet
                        contenType = "application/soap+xml;action=\"" + trans.soapAction().rspAction() + "\";charset=utf-8";
                        trans.httpRsp().setHeader("Content-Type", contenType);
                    }
                    else
                        trans.httpRsp().setHeader("Content-Type", contenType);

                    l.trace("This is the Content-Type set on the httpRsp:" + contenType);

                    l.startPart(this.getClass(), "writeOutputStream");
                    l.getActPart().setIsCommunicationPart();
                    try {
                        MyOutputStream myout = new MyOutputStream(trans.httpRsp().getOutputStream(), l);
                        // writeTo goes through MyOutputStream, so the size and the optional byte
                        // copy can be logged afterwards.
                        trans.soapRsp.writeTo(myout);
                        l.setRspSize(new STLResponseSize(myout.getWrittenLen()));
                        if (myout.buffer != null) {
                            byte[] b = myout.buffer.toByteArray();
                            l.debug("http return buffer length: " + b.length);
                            l.debug(new STLContentByteArray(b, "Returned HTTP buffer"));
                        }
                    }
                    catch (Throwable e) {
                        throw new SException(SExceptionInfoSoap.UnableToWriteSoapRspToServletOutPutStream, e.getMessage(), trans.httpRqContent().getRequestURL(), e);
                    }
                    finally {
                        l.stopActPart();
                    }
                }
            }
            else {
                // Reached only when the response is null and no empty response was allowed.
                if (trans.syncAsync() == SusiSoapSyncAsync.ASYNC) {
                    l.trace("The SOAP response is empty but is ASYNC SOAP");
                }
                else {
                    l.error("The SOAP response is empty but is NO ASYNC SOAP");
                    throw new SException(SExceptionInfoSoap.SoapRspIsNullAfterTransactionProcessing, "but is NO ASYNC SOAP", trans.httpRqContent().getRequestURL());
                }
            }
        }
        finally {
            l.trace("end writing the SOAP response to the http outputStream -> Close OutputStream.");
            try {
                // Closing here commits the servlet response on every path, including failures in
                // the branches above.
                trans.httpRsp().getOutputStream().close();
            }
            catch (IOException e) {
                l.notice("Unable to close http outputStream", e);
            }
            l.stopActPart();
        }
    }

    /**
     * The ServletException for the original error is built and logged first, so if building or
     * writing the fault fails, that original error is thrown rather than the new one.
     */
    private void rspWithSoapFault(SusiSoapTransactionData data, SusiSoapService service, SException e, STLSoap l) throws ServletException {
        ServletException se = logAndGetError4Throw(e, l);
        try {
            rspWithSoapFault(data, service.createSoapFault(e, data, l), l);
        }
        catch (Exception e1) {
            l.error(e1);
            throw se; // throw error of the original SException
        }
    }

    /**
     * Replaces any response message with the fault and writes it through response; a write failure
     * becomes a ServletException.
     */
    private void rspWithSoapFault(SusiSoapTransactionData data, SOAPMessage fault, STLSoap l) throws ServletException {
        data.soapRspMessage(fault);
        try {
            response(data, l);
        }
        catch (SException e) {
            throw logAndGetError4Throw(e, l);
        }
    }

    /**
     * Returns the action only when the service knows it and it is active. Otherwise the found
     * action, which may be null or inactive, is still stored on the data, an unsupported-action
     * answer is written, and null is returned so handleSoap stops.
     */
    private SusiSoapAction soapActionSupported(SusiSoapService service, SusiSoapTransactionData data, STLSoap l) throws ServletException {
        try {
            SusiSoapAction action = service.action(data.soapActionRqStr());
            if (action != null && action.active()) {
                data.soapAction(action);
                return action;
            }
            data.soapAction = action;
            l.alert("SoapAction '" + data.soapActionRqStr() + "' NOT Supported ");
            l.notice("Supported SoapActions: " + service.serviceCfg().supportedActions());
            new SException(SExceptionInfoSoap.SoapActionNotSupported, data.soapActionRqStr(), "" + data.httpRqContent().getRequestURL()).log(l);
            rspWithUnsopportedActionSoap(data, service, l);
        }
        catch (SException e) {
            // If writing that answer fails, a fault from the service is only stored as the
            // response message and is not written here; null is still returned.
            ServletException se = logAndGetError4Throw(e, l);
            try {
                data.soapRspMessage(service.createSoapFault(e, data, l));
            }
            catch (Exception e1) {
                l.error(e1);
                throw se;
            }
        }
        return null;
    }

    /**
     * Prefers a fault defined by the service. Otherwise it builds a WS-Addressing
     * ActionNotSupported fault for the request's SOAP version, with Content-Type text/xml for 1.1
     * and application/soap+xml for 1.2, and then writes it. Any failure becomes
     * UnableToCreateSoapRsp.
     */
    private void rspWithUnsopportedActionSoap(SusiSoapTransactionData data, SusiSoapService service, STLSoap l) throws SException {
        try {
            SOAPMessage rsp = service.soapActionNotSupported(data); // get service defined soap fault for UnsupportedAction
            if (rsp == null) {
                if (data.soapVersion() == SusiHttpSoapVersion.SOAP1_1) {
                    l.debug("return soap action not supported 1.1 SOAP fault");
                    SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint(data.httpRqContent().getRemoteAddr(), "SOAP 1.1 Protocol", (Element)null);
                    SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/fault", null, null, null, null);
                    data.httpRsp().addHeader("Content-Type", "text/xml;action=\"http://www.w3.org/2005/08/addressing/fault\";charset=utf-8");
                    rsp = new SoapMessageCreator().createSoap(soap_parameter, ceateNotSupportedActionFault(data.rqSoapActionStr).getDocument());
                }
                else {
                    l.debug("return soap action not supported 1.2 SOAP fault");
                    SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint(data.httpRqContent().getRemoteAddr(), "SOAP 1.2 Protocol", (Element)null);
                    SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/fault", null, null, null, null);
                    data.httpRsp().addHeader("Content-Type", "application/soap+xml;action=\"http://www.w3.org/2005/08/addressing/fault\";charset=utf-8");
                    rsp = new SoapMessageCreator().createSoap(soap_parameter, ceateNotSupportedActionFault(data.rqSoapActionStr).getDocument());
                }
            }

            data.soapRspMessage(rsp);
            response(data, l);
        }
        catch (Throwable e) {
            throw new SException(SExceptionInfoSoap.UnableToCreateSoapRsp, e.getMessage(), data.httpRqContent().getRequestURL(), e);
        }
    }

    /**
     * Builds a Sender fault with subcode ActionNotSupported, an en-US reason that quotes the
     * action, and a ProblemAction element holding the action.
     */
    private Fault ceateNotSupportedActionFault(String unsupported_action) throws DOMException, ParserConfigurationException {
        Fault fault = new Fault();
        FaultCode code = new FaultCode("fault:Sender");
        FaultSubcode subcode = new FaultSubcode("addressing:ActionNotSupported");
        code.addSubcode(subcode);
        fault.addCode(code);
        FaultReason reason = new FaultReason("en-US", "The [" + unsupported_action + "] cannot be processed at the receiver");
        fault.addReason(reason);
        FaultProblemAction problem_action = new FaultProblemAction(unsupported_action);
        fault.addProblemAction(problem_action);
        return fault;
    }
}
