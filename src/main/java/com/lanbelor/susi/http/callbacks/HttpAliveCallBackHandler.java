/*
 * Answers an HTTP alive check for a service within a deadline. execute runs handle on a
 * single-thread executor and waits for it up to the timeout. handle runs the service's alive check
 * unless it is skipped, writes a success or failure body and closes the stream. When the wait
 * fails or times out, execute writes the failure answer itself; the shared AtomicBoolean decides
 * which side writes, so the response carries a single answer. Every option is read by getAttribute
 * from request parameters first, then handler attributes, then a default. The body can carry a
 * JSON or XML status report and a JSON log excerpt.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLHost;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

public class HttpAliveCallBackHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    @Override
    public HandlerTerminationCondition execute(final SusiHttpTransactionInstance trans) throws SException {

        // the first of the worker and this thread (after the timeout) to set it writes the answer, the other writes nothing
        final AtomicBoolean answered = new AtomicBoolean();
        // A new executor is made for each request; shutdownNow in the finally block interrupts the
        // worker if it is still running.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<HandlerTerminationCondition> future = executor.submit(new Callable<HandlerTerminationCondition>() {
            @Override
            public HandlerTerminationCondition call() throws Exception {
                return handle(trans,answered);
            }
        });

        try {
            // The timeout text is converted by SUtil.toMillis and defaults to 10.seconds. A
            // timeout, an interrupt or an exception thrown by handle all lead into the catch.
            return future.get(SUtil.toMillis(getAttribute(trans,"timeout","10.seconds")), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (answered.getAndSet(true)) {
                // the worker writes its answer already: wait for it
                try {
                    // Waits with no limit: the worker has claimed the answer, and its result is
                    // returned.
                    return future.get();
                } catch (Exception ee) {
                    trans.stl().error(ee);
                    return HandlerTerminationCondition.CONTINUE;
                }
            }
            // Cancel interrupts the worker. If the worker reaches getAndSet later it finds the
            // flag set and writes nothing, so only this thread answers.
            future.cancel(true);
            trans.stl().error(e);

            // A non-numeric failedHttpStatus throws NumberFormatException out of the catch; the
            // finally block still shuts down the executor.
            int failedHttpStatus = Integer.parseInt(getAttribute(trans,"failedHttpStatus","500"));
            String failedMessage = getAttribute(trans,"failedMessage",null);
            boolean addStatusReport = (""+getAttribute(trans,"addStatusReport","false")).equals("true");
            boolean addHeader=(""+getAttribute(trans,"addHeader","true")).equals("true");

            try {
                // The timeout exception is passed as the cause, so a status report shows its class
                // and message and marks the status FAILED.
                writeFailed(trans,failedMessage,addStatusReport,failedHttpStatus,e,addHeader);
            } catch (Throwable ee) {
                trans.stl().error(ee);
            }
        } finally {
            executor.shutdownNow();
        }

        return HandlerTerminationCondition.CONTINUE;
    }

    private HandlerTerminationCondition handle(final SusiHttpTransactionInstance trans, final AtomicBoolean answered) {
        // Options are read again in the worker; these are the same lookups execute makes after a
        // timeout.
        boolean addStatusReport = (""+getAttribute(trans,"addStatusReport","false")).equals("true");
        boolean addHeader=(""+getAttribute(trans,"addHeader","true")).equals("true");
        int failedHttpStatus = Integer.parseInt(getAttribute(trans,"failedHttpStatus","500"));
        final String successMessage = getAttribute(trans,"successMessage",null);
        final String failedMessage = getAttribute(trans,"failedMessage",null);
        String skipCheck = getAttribute(trans,"skipCheck","false");
        final String testError = getAttribute(trans,"testError",null);


        boolean isAlive = true;
        boolean mine = false;
        try {
            Throwable exception = null;
            try {
                // With skipCheck the service counts as alive, and success is written without
                // calling alive.
                if (skipCheck != null && skipCheck.equalsIgnoreCase("true")) {
                    trans.stl().info("skip the alive check");
                } else {
                    trans.stl().info("start to run alive check");
                    SusiBaseServiceImpl.StatusAliveRsp rsp = trans.service().alive(trans.stl(), trans.service());
                    trans.stl().info("alive check result :"+rsp);
                    // Only SUCCESS counts as alive; any other response leads to a failure answer
                    // with no exception.
                    isAlive = (rsp.equals(SusiBaseServiceImpl.StatusAliveRsp.SUCCESS));
                    trans.stl().info("alive check result is :"+isAlive);
                    // A non-empty testError forces the failure path with an exception of that
                    // message, after the real check has run.
                    if (testError!=null && testError.length()>0) {
                        isAlive=false;
                        throw new Exception(testError);
                    }
                }
            } catch (Throwable t) {
                trans.stl().error(t);
                isAlive=false;
                // Kept so that writeFailed can put its class and message into the status report.
                exception=t;
            }

            try {
                // after its timeout the caller has answered the failure: nothing more is written
                mine = !answered.getAndSet(true);
                if (!mine) return HandlerTerminationCondition.CONTINUE;
                if (exception==null && isAlive) {
                    // When skipCheck is "true", the status report is suppressed in both branches.
                    writeSuccess(trans,successMessage,(skipCheck.equals("true")?false:addStatusReport),addHeader);
                } else {
                    writeFailed(trans,failedMessage,(skipCheck!=null && skipCheck.equals("true")?false:addStatusReport),failedHttpStatus,exception,addHeader);
                }
            } catch (Throwable e) {
                trans.stl().error(e);
            }

        } finally {
            try {
                // Only the worker that claimed the answer closes the stream, so it never closes a
                // response the caller is writing.
                if (mine) {
                    trans.stl().info("close outputStream");
                    trans.data().httpRsp().getOutputStream().close();
                }
            } catch (Throwable e) {
                trans.stl().error("error handling status report",e);
            }
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    private String getAttribute(final SusiHttpTransactionInstance trans, String key, String defaultV) {
        // A request parameter overrides the handler attribute, and an empty value at either level
        // counts as absent. For example, ?timeout= falls through to the attribute and then to the
        // default.
        String value = trans.data().httpRq().getParameter(key);
        if (value==null || value.length()==0) {
            value = handler().getAttrVal(key);
        }

        if (value==null || value.length()==0) value = defaultV;

        return value;
    }

    private void writeSuccess(final SusiHttpTransactionInstance trans,    String successMessage,boolean addStatusReport,boolean addHeaderLine) throws Throwable {
        trans.stl().info("write success response");

        if (addHeaderLine) {
            if (successMessage != null) {
                // getBytes() encodes with the platform default charset.
                trans.data().httpRsp().getOutputStream().write(successMessage.getBytes());
            } else {
                // The default line names the local host and the service's configuration hierarchy.
                trans.data().httpRsp().getOutputStream().write((STLHost.localHostName() + "/" + trans.service().buildCfgHierarchyInfo() + " is alive  (^_^) ").getBytes());
            }
            trans.data().httpRsp().getOutputStream().write("\n".getBytes());
        }

        // A null cause means a success report gets no exception field and no FAILED status.
        addStatusReport(trans,addStatusReport,null);
    }

    private void writeFailed(final SusiHttpTransactionInstance trans,    String failedMessage,boolean addStatusReport,int failedHttpStatus,Throwable th,boolean addHeaderLine) throws Throwable {
        trans.stl().info("write failed response");

        // the status goes before the body: a body larger than the buffer commits the response
        trans.stl().warn("write alive failedHttpStatus :"+failedHttpStatus);
        trans.data().httpRsp().setStatus(failedHttpStatus);

        if (addHeaderLine) {
            if (failedMessage != null) {
                trans.data().httpRsp().getOutputStream().write(failedMessage.getBytes());
            } else {
                trans.data().httpRsp().getOutputStream().write((STLHost.localHostName() + "/" + trans.service().buildCfgHierarchyInfo() + " is NOT ok  (>_<) ").getBytes());
            }
            trans.data().httpRsp().getOutputStream().write("\n".getBytes());
        }

        addStatusReport(trans,addStatusReport,th);
    }

    private void addStatusReport(final SusiHttpTransactionInstance trans,    boolean addStatusReport,Throwable th) throws Throwable {
        if (addStatusReport) {
            String errorBuffer = null;
            // For example, an IllegalStateException with message x becomes "IllegalStateException
            // [x]".
            if (th!=null) errorBuffer=th.getClass().getSimpleName()+" ["+th.getMessage()+"]";

            // add JSON or XML status report to output stream
            if (getAttribute(trans,"format","JSON").equalsIgnoreCase("JSON")) {
                // The casts rely on statusReport returning a JSONObject for the JSON format and an
                // Element for XML.
                JSONObject json = (JSONObject)trans.service().statusReport(trans.stl(), SusiBaseServiceImpl.StatusAliveFormat.JSON);
                if (errorBuffer!=null) {
                    json.put("exception", errorBuffer);
                    json.put("status", "FAILED");
                }
                // The indent option sets the JSON pretty-print indent and defaults to 3.
                trans.data().httpRsp().getOutputStream().write(json.toString(Integer.parseInt(getAttribute(trans,"indent","3"))).getBytes());
            } else {
                Element xml = (Element)trans.service().statusReport(trans.stl(), SusiBaseServiceImpl.StatusAliveFormat.XML);
                if (errorBuffer!=null) {
                    xml.setAttribute("exception", errorBuffer);
                    xml.setAttribute("status", "FAILED");
                }
                trans.data().httpRsp().getOutputStream().write(XmlDumpUtil.elemToByteA(xml));
            }
        }

        // The JSON log is added independently of addStatusReport, after both success and failure
        // answers.
        boolean addJsonLog = (""+getAttribute(trans,"addJsonLog","false")).equals("true");
        if (addJsonLog) {
            int jsonPartLimitTime = Integer.parseInt(getAttribute(trans, "jsonPartLimitTime", "10"));
            boolean useKeyTag = ("" + getAttribute(trans, "jsonUseKeyTag", "false")).equals("true");
            boolean addExtError = ("" + getAttribute(trans, "jsonaAddExtError", "false")).equals("true");
            boolean forceAddRemotePart = ("" + getAttribute(trans, "forceAddRemotePart", "true")).equals("true");
            String attr = getAttribute(trans, "jsonAttributes", null);
            Set<String> jsonAttributes=null;
            // The list is split on commas, each entry trimmed and blank entries dropped, so " a,
            // ,b" gives {a, b}. If no entry remains, the set stays null rather than empty.
            if (attr!=null) {
                String arr[] = attr.split(",");
                for (String s:arr) {
                    if (s.trim().length()!=0) {
                        if (jsonAttributes==null) jsonAttributes=new HashSet<String>();
                        jsonAttributes.add(s.trim());
                    }
                }
            }
            // The options pass straight to the transaction log's toJsonMetadata; the extra-error
            // flag is read under the exact key jsonaAddExtError.
            trans.data().httpRsp().getOutputStream().write(
                    trans.stl().toJsonMetadata(useKeyTag,jsonAttributes, addExtError, jsonPartLimitTime, forceAddRemotePart).toString(Integer.parseInt(getAttribute(trans, "indent", "3"))).getBytes()
            );
        }

    }

    public String getName() {
        return "HttpStatusHandler";
    }
}
