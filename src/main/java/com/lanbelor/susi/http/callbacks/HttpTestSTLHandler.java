/*
 * Logs a fixed set of test entries through the transaction's stl() logger and then lets handling
 * go on. The entries come in three groups: plain strings at each level, STLContentString objects,
 * and Exception objects. Nothing is read from or written to the transaction apart from these log
 * calls.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLContentString;

public class HttpTestSTLHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>   {


    /***************************************************************************************************************************************************************************/
    /* Instance Methods (execute)                                                                                                                                              */
    /***************************************************************************************************************************************************************************/

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        // STL logging tests

        // Simple String messages
        trans.stl().trace("some trace message");
        trans.stl().debug("some debug message");
        trans.stl().info("some info message");
        trans.stl().notice("some notice message");
        trans.stl().warn("some warn message");
        trans.stl().error("some error message");
        trans.stl().critical("some critical message");
        trans.stl().alert("some alert message");
        // There is one plain-string call for each of the nine levels, from trace through
        // emergency, all through the same stl() instance.
        trans.stl().emergency("some emergency message");

        // Content strings
        trans.stl().info(new STLContentString("some test content as string logged as INFO level","CONTENT_test"));
        trans.stl().trace(new STLContentString("some test content as string logged as TRACE level","CONTENT_test"));

        //Exceptions
        trans.stl().notice(new Exception("this is a notice exception"));
        trans.stl().error(new Exception("this is a error exception"));
        trans.stl().critical(new Exception("this is a critical exception"));
        trans.stl().alert(new Exception("this is a alert exception"));
        trans.stl().emergency(new Exception("this is a emergency exception"));

        // CONTINUE is returned unconditionally, so running these log calls never ends handling of
        // the transaction.
        return HandlerTerminationCondition.CONTINUE;
    }

    public String getName() {
        return "HttpStatusHandler";
    }
}
