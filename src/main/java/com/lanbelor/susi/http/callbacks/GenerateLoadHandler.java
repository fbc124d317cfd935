/*
 * Generates synthetic CPU and file-system load for one request and reports the outcome in the HTTP
 * response. Handler attributes decide whether each kind of load runs, and set the thread counts,
 * loop counts and array sizes. CPU threads fill random arrays and compress then decompress them;
 * FS threads write zero-filled arrays to a file inside a test directory. The request thread then
 * waits on both thread containers, writes a summary that includes each container, closes the
 * response stream and deletes the test directory.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiThread;
import com.lanbelor.generalpurpose.utils.thread.MultiThreadContainer;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;

public class GenerateLoadHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    @Override
    public HandlerTerminationCondition execute(final SusiHttpTransactionInstance trans) throws SException {

        boolean doCPU=handler().getAttrValBool("doCPU",true);
        int CPLoadThreads=handler().getAttrValInt("CPLoadThreads",1);
        final int CPLoadLoopCnt=handler().getAttrValInt("CPLoadLoopCnt",1);
        final int CPLoadArraySize=handler().getAttrValInt("CPLoadArraySize",2048);

        // The container is created, and later waited on and logged, even when doCPU is false; in
        // that case it holds no threads.
        MultiThreadContainer<String,String> threadContainerCPU=new MultiThreadContainer<String, String>("CPLoadTest-ThreadContainer",CPLoadThreads,trans.stl());

        trans.stl().info("start '"+CPLoadThreads+"' CPLoadThreads with CPLoadLoopCnt :"+CPLoadLoopCnt+", CPLoadArraySize :"+CPLoadArraySize+", doCPU :"+doCPU);

        if (doCPU) {
            for (int i = 0; i < CPLoadThreads; i++) {
                // Each thread gets a distinct name from its index, e.g. CPLoadThreads0,
                // CPLoadThreads1.
                threadContainerCPU.add(new BaseMultiThread<String, String>("CPLoadThreads" + i, "test " + i, true, trans.stl()) {
                    @Override
                    public String exec(String rq) throws Throwable {
                        byte[] b = null;
                        for (int j = 0; j < CPLoadLoopCnt; j++) {
                            // A fresh array and a fresh SecureRandom are used on each pass. Random
                            // bytes barely compress, so each pass does the full compress and
                            // decompress work on CPLoadArraySize bytes.
                            b = new byte[CPLoadArraySize];
                            new SecureRandom().nextBytes(b);
                            byte[] compressed = SBaseUtil.compress(b, 9);
                            try {
                                compressed = SBaseUtil.decompress(compressed);
                            } catch (DataFormatException e) {
                                // A decompression error is logged and the loop goes on with the
                                // next pass.
                                trans.stl().error(e);
                            }
                        }
                        return "done";
                    }

                    @Override
                    protected void handleError(String rq, Throwable t) {
                        // Errors thrown by exec go to the transaction log instead of failing the
                        // request.
                        trans.stl().error(t);
                    }
                });
            }
        }

        boolean doFS=handler().getAttrValBool("doFS",true);
        int FSLoadThreads=handler().getAttrValInt("FSLoadThreads",1);
        final int FSLoadLoopCnt=handler().getAttrValInt("FSLoadLoopCnt",1);
        final int FSLoadArraySize=handler().getAttrValInt("FSLoadArraySize",2048);

        // The directory comes from the FsLoadTestDir attribute and defaults to a relative
        // FsLoadTestDir, which resolves against the process working directory.
        File f = new File(handler().getAttrVal("FsLoadTestDir","FsLoadTestDir"));
        boolean created=f.mkdirs();
        // mkdirs returns false when the directory already exists, so the exists check separates
        // that case from a real failure. This check runs even when doFS is false.
        if (!created && !f.exists()) throw new SException(SExceptionInfo.UnableToCreateFile,trans.location());


        MultiThreadContainer<String,String> threadContainerFS=new MultiThreadContainer<String, String>("FSLoadTest-ThreadContainer",FSLoadThreads,trans.stl());

        trans.stl().info("start '"+FSLoadThreads+"' FSLoadThreads with FSLoadLoopCnt :"+FSLoadLoopCnt+", FSLoadArraySize :"+FSLoadArraySize+", doFS :"+doFS);

        if (doFS) {
            for (int i = 0; i < FSLoadThreads; i++) {
                threadContainerFS.add(new BaseMultiThread<String, String>("FSLoadThreads" + i, "test " + i, true, trans.stl()) {
                    @Override
                    public String exec(String rq) throws Throwable {
                        for (int j = 0; j < FSLoadLoopCnt; j++) {
                            // Each pass writes FSLoadArraySize zero bytes to a file under the test
                            // directory named by getName(), so repeated passes reuse one file name
                            // instead of creating new files.
                            FileSystemUtil.writeBytesToFile(new File(f, getName()), new byte[FSLoadArraySize]);
                        }

                        return "done";
                    }

                    @Override
                    protected void handleError(String rq, Throwable t) {
                        trans.stl().error(t);
                    }
                });
            }
        }




        try {
            trans.stl().info("threads started - wait for result");
            // The CPU container is waited on first, then the FS container; the summary is built
            // only after both return.
            threadContainerCPU.waitForAll();
            threadContainerFS.waitForAll();

            trans.stl().info(threadContainerCPU);
            trans.stl().info(threadContainerFS);
            // Each container's toString is embedded after its settings line, e.g. "Did '2'
            // CPLoadThreads with CPLoadLoopCnt :1, CPLoadArraySize :2048" followed by the
            // container report.
            String result="Did '"+CPLoadThreads+"' CPLoadThreads with CPLoadLoopCnt :"+CPLoadLoopCnt+", CPLoadArraySize :"+CPLoadArraySize+"\n"+threadContainerCPU+"\n\n"+
                          "Did '"+FSLoadThreads+"' FSLoadThreads with FSLoadLoopCnt :"+FSLoadLoopCnt+", FSLoadArraySize :"+FSLoadArraySize+"\n"+threadContainerFS;
            // getBytes() without an argument encodes with the platform default charset.
            trans.data().httpRsp().getOutputStream().write(result.getBytes());
        } catch (Exception e) {
            // Errors while waiting or writing are only logged; the stream is still closed and the
            // directory still deleted below.
            trans.stl().error(e);
        }

        try {
            // Closing the stream ends the response body, so handlers that run after this CONTINUE
            // cannot add to it.
            trans.data().httpRsp().getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result of deleteDir is logged, not checked, and the directory is removed whatever
        // the threads did.
        trans.stl().info("delete dir :"+f.getAbsolutePath()+" - "+FileSystemUtil.deleteDir(f));
        return HandlerTerminationCondition.CONTINUE;
    }

    public String getName() {
        return "GenerateLoadHandler";
    }
}
