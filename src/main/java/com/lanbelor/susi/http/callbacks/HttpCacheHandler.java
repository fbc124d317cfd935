/*
 * Runs cache operations on a configured cache provider, driven by HTTP request parameters, and
 * writes a text report of each one to the response. classLoaded must run first: it resolves the
 * provider from the filter hierarchy into a field, and execute then uses that field for every
 * request. Each of the five key parameters that is present triggers one operation (get, add,
 * remove, exists, stats), always in that fixed order, so one request can run several. Each result
 * is logged and written to the output stream, which is closed when execute ends, whether it
 * succeeds or fails.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoCache;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.io.IOException;

public class HttpCacheHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    /**
     * Set once in classLoaded and non-null after it returns normally; execute relies on it without
     * checking.
     */
    private SusiBaseCacheProvider cacheProvider;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        // The cast throws ClassCastException if the resolved object is of another type; only a
        // missing entry reaches the null check below.
        cacheProvider = (SusiBaseCacheProvider) handler().filter().resolveHierarchical("HttpCacheProvider");

        if (cacheProvider == null)
            throw new CodeSystemException("NO cache provider found with - resolveHierarchical and key 'HttpCacheProvider'");
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {

        String queryKey = trans.data().httpRq().getParameter("queryKey");
        String storeKey = trans.data().httpRq().getParameter("storeKey");
        // Read on its own but used only together with storeKey; if storeKey is present and this is
        // absent, null is passed into the entry as is.
        String storeObject = trans.data().httpRq().getParameter("storeObject");
        String removeKey = trans.data().httpRq().getParameter("removeKey");
        String existsKey = trans.data().httpRq().getParameter("existsKey");
        String statsKey = trans.data().httpRq().getParameter("statsKey");

        trans.stl().info("httpParameterMap - queryKey :" + queryKey
                + ", storeKey :" + storeKey
                + ", storeObject :" + storeObject
                + ", removeKey :" + removeKey
                + ", existsKey :" + existsKey
                + ", statsKey :" + statsKey);

        // Blocks run in a fixed order, so for storeKey=a&storeObject=x&queryKey=a the get runs
        // before the add and reports the value that was there before.
        try {
            if (queryKey != null) {
                Object o = cacheProvider.get(queryKey, trans.stl());
                String s = "cache get from provider '" + SUtil.classNameFromClass(cacheProvider.getClass())+"[" +cacheProvider.buildCfgHierarchyInfo()+"]"
                        + " for queryKey '" + queryKey + "' is :\n" + o + "\n\n";

                trans.stl().info(s);
                // Bytes use the platform default charset; nothing is written for absent
                // parameters, so a request with none gets an empty body.
                trans.data().httpRsp().getOutputStream().write(s.getBytes());
            }

            if (storeKey != null) {
                cacheProvider.add(new ObjectCacheEntry(storeKey, storeObject), trans.stl());
                String s = "cache add to provider '" + SUtil.classNameFromClass(cacheProvider.getClass())+"[" +cacheProvider.buildCfgHierarchyInfo()+"]"
                        + " for storeKey '" + storeKey + "' and storeObject '" + storeObject + "'\n\n";

                trans.stl().info(s);
                trans.data().httpRsp().getOutputStream().write(s.getBytes());
            }

            if (removeKey != null) {
                cacheProvider.remove(removeKey, trans.stl());
                String s = "cache remove from provider '" + SUtil.classNameFromClass(cacheProvider.getClass())+"[" +cacheProvider.buildCfgHierarchyInfo()+"]"
                        + " for removeKey '" + removeKey + "'\n\n";

                trans.stl().info(s);
                trans.data().httpRsp().getOutputStream().write(s.getBytes());
            }

            if (existsKey != null) {
                boolean exists = cacheProvider.exists(existsKey, trans.stl());

                String s = "cache exists from provider '" + SUtil.classNameFromClass(cacheProvider.getClass())+"[" +cacheProvider.buildCfgHierarchyInfo()+"]"
                        + " for existsKey '" + existsKey + "' is '" + exists + "'\n\n";

                trans.stl().info(s);
                trans.data().httpRsp().getOutputStream().write(s.getBytes());
            }

            if (statsKey != null) {
                String stats = cacheProvider.stats(trans.stl());

                String s = "cache stats from provider '" + SUtil.classNameFromClass(cacheProvider.getClass())+"[" +cacheProvider.buildCfgHierarchyInfo()+"]"
                        + " are '" + stats + "'\n\n";

                trans.stl().info(s);
                trans.data().httpRsp().getOutputStream().write(s.getBytes());
            }
        } catch (Throwable t) {
            // Catches everything, including IOException from the writes and runtime errors from
            // the provider, and wraps it with the request URL plus "/" and getName() as context.
            throw new SException(SExceptionInfoCache.UnexpectedError, t.getMessage(), trans.data().httpRqContent().getRequestURL() + "/" + this.getName(), t);
        } finally {
            // Closing in finally ends the response even after a failure; a close error is only
            // logged, so it never replaces the SException thrown from the catch.
            try {
                trans.data().httpRsp().getOutputStream().close();
            } catch (IOException e) {
                trans.stl().warn("Unable to close servlet output stream", e);
            }
        }

        // Reached only when every requested operation and the close attempt completed without a
        // propagated exception.
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Its value becomes the suffix of the error context built when execute fails.
     */
    public String getName() {
        return "HttpStatusHandler";
    }
}
