package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.io.IOException;

/**
 * a rest callback handler to return the configuration of the specified service.
 *
 */
public class HttpShowCfgCallBackHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
	/**
	 * writes the configuration of the service (or of its root with printRoot=true),
	 * or only its configuration paths with printPath=true.
	 */
	@Override
	public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
	throws SException
	{
	    try
	    {
            boolean printRoot = (""+trans.data().httpRq().getParameter("printRoot")).equals("true");
			if ( ( ""+trans.data().httpRq().getParameter("printPath") ).equals("true"))
	    		trans.data().httpRsp().getOutputStream().write( printRoot ? trans.service().getCS().printPathes().toString().getBytes() : trans.service().printPathes().toString().getBytes());
			else
	    		trans.data().httpRsp().getOutputStream().write( printRoot ? trans.service().getCS().toString().getBytes() : trans.service().toString().getBytes());
	    } 
		catch (Throwable t) 
			{ throw new SException(SExceptionInfoSoap.UnableToWriteToServletOutPutStream,trans.data().httpRqContent().getRequestURL()+"/" + this.getName(),t); }
	    finally {try { trans.data().httpRsp().getOutputStream().close(); }  	catch (IOException e) {trans.stl().warn("Unable to close servlet output stream", e); } }

	    return HandlerTerminationCondition.CONTINUE;
	  }

	/**
	 * @return the name of the handler
	 */
	public String getName()
	{
		return "HttpStatusHandler";
	}

}
