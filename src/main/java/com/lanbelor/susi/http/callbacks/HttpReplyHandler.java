/*
 * Echoes the request back: the response gets a line with this class name, the serialized request
 * headers, and an optional session line, followed by the raw request body. Any failure is wrapped
 * in an SException. Input data and the output stream are closed in the finally block.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

/**
 * serializes the incoming http header and context to content.
 *
 */
public class HttpReplyHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
	/**
	 * writes context to output stream if no exception appears
	 */
	@Override
	public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
	throws SException
	{
		OutputStream out = null;

		try
		{
			out = trans.data().httpRsp().getOutputStream();

			out.write((this.getClass().getName() + " answer\n").getBytes());
			out.write("HttpHeader:\n".getBytes());

			out.write(trans.data().httpRqContent().writeHttpHeader());

			out.write("HttpInput:\n".getBytes());

            // Only createSession=true acts: an existing session is reused, and otherwise one is
            // created, with its id reported either way; any other value writes nothing.
            if (trans.data().httpRq().getParameter("createSession") != null)
            {
                if (trans.data().httpRq().getParameter("createSession").equals("true")) {
                    HttpSession session = trans.data().httpRq().getSession(false);
                    if (session == null){
                        session = trans.data().httpRq().getSession(true);
                        out.write(("new HTTP session created :" + session.getId() + "\n").getBytes());
                    } else {
                        out.write(("reuse HTTP session :" + session.getId() + "\n").getBytes());
                    }
                }
            }

			// The body is copied after the session line, so it ends the response.
			FileSystemUtil.copyInOut(trans.data().inputData().inputStream(), out);
		}
		catch (Throwable e)
		{
			// Every failure, including one from the session handling, is reported as an
			// output-stream failure tagged with the request URL and handler name.
			throw (new SException(SExceptionInfoSoap.UnableToWriteToServletOutPutStream,trans.data().httpRqContent().getRequestURL()+"/" + getName(),e));
		}
		finally
		{
			try
			{
				// Both closes share one try, so an IOException while closing the input data means
				// out.close() is not reached.
				trans.data().inputData().close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				trans.stl().notice(e);
			}
		}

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
