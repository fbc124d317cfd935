/*
 * Forwards the incoming HTTP request to the endpoint configured under "destination" and streams
 * the reply back into the servlet response. It first resolves the endpoint, cuts the part of the
 * request URI after newUrlPattern, and appends that and the query string to the endpoint URL. It
 * then copies the method, headers and, for non-GET methods, the body onto an HttpURLConnection.
 * The reply's status, headers and body are copied back. When logContent is on, two buffers gather
 * the request and reply for debug logging. The finally block logs the status, closes the
 * transaction-log part and closes the streams.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * a helper handler forwarding all content(input/output streams) to
 * given url.
 *
 */
public class HttpForwardCallBackHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
    /**
     * forwards the request to the configured destination and copies the answer back
     */
    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance  trans)
    throws SException
    {
        WSE	endpoint;

        try
        {
            // A configuration lookup failure is wrapped with the key name so the caller sees which
            // entry was missing.
            endpoint = this.handler().filter().wsEndoint("destination");
        }
        catch (CodeSystemException e)
        {
            throw new SException(
                                  SExceptionInfoSoap.UnableToLoadWSEFromCfg, "for key destination", trans.location(), e
              );
        }

        HttpServletRequest rq = trans.data().httpRq();
        String uAll = rq.getRequestURI();

        // The cast assumes the configured endpoint is a WSEImpl; the pattern attribute is
        // optional.
        String newUrlPattern = ((WSEImpl)endpoint).getAttrVal("newUrlPattern");
        String urlExt = "";

        if (newUrlPattern != null)
        {
            // Example: URI "/svc/fwd/a/b" with newUrlPattern "/fwd" gives i = 4 and urlExt "/a/b";
            // the first occurrence is used, and a URI without the pattern is rejected.
            int i = uAll.indexOf(newUrlPattern);
            if (i == -1)
                throw new SException(
                    SExceptionInfoSoap.UnableToCreateUrlFromCfgValue,
                    "newUrlPattern did not match received URI", this.handler().buildCfgHierarchyInfo()
                );
            urlExt = uAll.substring(i + newUrlPattern.length());
        }

        WSE	wse;

        try
        {
            String queryString = rq.getQueryString();

            // The target is the endpoint URL followed by urlExt and, when present, "?" plus the
            // original query string, e.g. "/a/b" and "?q=1".
            wse =
            new WSEWrapped(endpoint, endpoint.url() + urlExt + (queryString != null ? "?" + queryString : ""));
        }
        catch (Throwable e)
        {
            throw (new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue,"for WSE :" + endpoint.cfgKey(), trans.location(),e));
        }

        trans.stl().debug( "forward transaction to :" + wse.toString() );

        HttpURLConnection connection;

        try
        {
            connection = (HttpURLConnection)( new URLConnectionSetup().setup(wse,trans.stl(), null).openConnection() );
        }
        catch (IOException e)
        {
            throw (new SException(SExceptionInfoSoap.UnableToOpenUrlConnection,"To URL " + wse.toString(),trans.location(),e));
        }

        connection.setDoInput(true);

        // The body is written only for non-GET methods, so output is enabled only for them,
        // matching the copy further down.
        if (!rq.getMethod().equals("GET"))
        {
            connection.setDoOutput(true);
        }

        HttpServletResponse     rsp     = trans.data().httpRsp();
        InputStream             fromIn  = null;
        OutputStream            fromOut = null;
        InputStream             toIn    = null;
        OutputStream            toOut   = null;
        ByteArrayOutputStream   rqLog   = null;
        ByteArrayOutputStream   rspLog  = null;

        // Without logContent both buffers stay null; log() and copyInOut then skip all logging.
        if (this.handler().getAttrValBool("logContent", true))
        {
            rqLog   = new ByteArrayOutputStream();
            rspLog  = new ByteArrayOutputStream();
        }

        // Paired with stopActPart in the finally block, so the part is closed on every path.
        trans.stl().startPart(this.getClass(), "forwardData");

        try
        {

            log( rqLog, rq.getMethod() + " " + wse.url() + "\n");
            connection.setRequestMethod(rq.getMethod());

            // getHeader returns only the first value for each name, so just one value per request
            // header is forwarded.
            Enumeration<String>	en = rq.getHeaderNames();
            while (en.hasMoreElements())
            {
                String tag = en.nextElement();
                String header = rq.getHeader(tag);
                trans.stl().debug("setRequestProperty :" + tag + ", header :" + header);
                connection.setRequestProperty(tag,header);
            }

            if ( rqLog != null )
            {
                Iterator<String> it = connection.getRequestProperties().keySet().iterator();
                while ( it.hasNext() )
                {
                    String key = it.next();
                    log( rqLog, key +  ":" + connection.getRequestProperty( key ) + "\n");
                }

            }

            if ( !rq.getMethod().equals( "GET" ) )
            {
                fromIn  = trans.data().inputData().inputStream();
                toOut   = connection.getOutputStream();
                copyInOut(fromIn,toOut, rqLog);
            }

		if ( rqLog != null && rqLog.size() > 0 )
		{
			trans.stl().debug( new STLContentByteArray( rqLog.toByteArray(),"receivedMessage" ) );
		}

	    try
	    {
		    toIn = connection.getInputStream();
	    }
	    catch ( IOException ee )
	    {
		    trans.stl().error( ee );
		    toIn = connection.getErrorStream();
		    // no answer at all (e.g. connection refused): the forward failed
		    if ( toIn == null )
			    throw ee;
	    }

            // the status goes before the body: a body larger than the buffer commits the response
            rsp.setStatus(connection.getResponseCode());
            // taken only once there is an answer: closing it commits the response
            fromOut     = rsp.getOutputStream();

            // now transfer all response headers from receiver to response: the first value of each replaces
            // the response's own, the further values of a repeated header are added
            Set<String> copied = new HashSet<String>();
            for ( int n = 0; connection.getHeaderField(n) != null; n++ )
            {
                String  key = connection.getHeaderFieldKey(n);
                String header = connection.getHeaderField(n);
                trans.stl().trace( "set RSP Header from receiver - " + key + ":" + header );

                // the status line has no key and is not copied as header
		log( rspLog, ( key != null ? key : "" ) + ":" + header + "\n" );
                // The set holds lower-cased names, so the check ignores case. Example: two
                // Set-Cookie lines; the first replaces any value the response already has and the
                // second is added next to it.
                if ( key != null && copied.add(key.toLowerCase()) )
                    rsp.setHeader(key, header);
                else if ( key != null )
                    rsp.addHeader(key, header);
            }

            // The body is buffered apart from the header lines, so it can be appended after a
            // separating blank line.
            ByteArrayOutputStream rspBodyLog = rspLog == null ? null : new ByteArrayOutputStream();
            if ( toIn != null )
            {
	            copyInOut(toIn,fromOut, rspBodyLog);
            }

            if ( rspLog != null && rspBodyLog != null && rspBodyLog.size() > 0 )
            {
		    log( rspLog, "\n" );
		    rspLog.write( rspBodyLog.toByteArray() );
            }
	}
	catch (IOException e)
	{
		throw (new SException(SExceptionInfoSoap.UnableToForwardTransaction,"URL :" + wse.toString(),trans.location(),e));
	}
	finally
	{
		try
		{
			// Runs even if the forward failed; getResponseCode may then throw, and the IOException
			// is only logged as a warning.
			int code = connection.getResponseCode();

			// Status codes of 300 and above are logged as warnings, lower ones at debug level.
			trans.stl().log(code >= 300 ? STLLevel.WARN : STLLevel.DEBUG, "forward HTTP status :" + code );

			if ( rspLog != null && rspLog.size() > 0 )
			{
				trans.stl().debug( new STLContentString( new String( rspLog.toByteArray() ),"returnedMessage" ) );
			}
			// Set a second time here; the servlet container ignores it once the response has been
			// committed.
			rsp.setStatus(code);
		}
		catch (IOException e)
		{
			trans.stl().warn(e);
		}

                trans.stl().stopActPart();

		try
                {
			// the connection first: closing the servlet stream throws when the client is gone
			if (toIn    != null) toIn.close();
			if (toOut   != null) toOut.close();
			// The request body is closed through the transaction's input data rather than through
			// the stream taken from it.
			if (fromIn  != null) trans.data().inputData().close();
			if (fromOut != null) fromOut.close();
                }
		catch (IOException e)
		{
			trans.stl().notice("Unable to close streams", e);
		}

	}

	return HandlerTerminationCondition.CONTINUE;
}

    /**
     * Writes a message into an optional log buffer using the platform charset; a null buffer makes
     * it a no-op.
     */
    private static void log(  OutputStream outL, String msg )
    {
        if ( outL != null )
            try {
                outL.write( msg.getBytes() );
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * private method to copy all content from one stream to
     * another.
     *
     * @param in reserved for input
     * @param out reserved for output
     * @param outL optional stream receiving a copy of the content
     * @return the number of bytes copied scaled by 1000 / elapsed milliseconds
     * @throws IOException throws exception
     */
    private static long copyInOut(InputStream in, OutputStream out, OutputStream outL) throws IOException
    {
        if (in  == null) throw new IllegalArgumentException("Given InputStream to copy from is NULL!");
        if (out == null) throw new IllegalArgumentException("Given OutputStream to copy to is NULL!");

        byte[]  b       = new byte[2048];
        int     readL   = 0;
        long    totRead = 0;
        long    start   = System.currentTimeMillis();

        while ((readL = in.read(b)) != -1)
        {
            out.write(b,0,readL);
            if ( outL != null )
                outL.write(b,0,readL);
            totRead += readL;
        }
        long doneIn = System.currentTimeMillis() - start;
        // Example: 4096 bytes in 2 ms gives 500.0 × 4096 = 2,048,000. If doneIn is 0, the division
        // yields Infinity, which the cast turns into Long.MAX_VALUE, or into 0 when nothing was
        // copied (Infinity × 0 is NaN).
        double perSecond = 1000.0 / doneIn;
        return ( (long) (perSecond * totRead)	);
    }

    /**
     * @return the name of the handler
     */
    public String getName()
    {
        return "HttpStatusHandler";
    }
}
