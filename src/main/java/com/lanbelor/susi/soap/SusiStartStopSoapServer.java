/*
 * Servlet form of the SOAP server that starts the configuration, the service and the main service
 * when the servlet initializes. init logs every startup failure through logStartError instead of
 * throwing it. destroy shuts down the start/stop helper before the base class. reloaded starts the
 * main service again.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.http.StartStopHelper;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

public class SusiStartStopSoapServer
		extends SusiSoapServer
{
	private static final long serialVersionUID = -6548582053460883502L;

	private transient StartStopHelper startStop;


	public SusiStartStopSoapServer()
	{
		super(false);
		this.startStop = new StartStopHelper(this);
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// init the SusiCfg here
		try
		{
			// If the configuration startup fails, it is logged with no logger, and init still goes
			// on to initialize the servlet.
			SusiCfgImpl.newStartup();
		}
		catch (Throwable e)
		{
			logStartError(e, null, config);
		}
		
		STL l = null;
		
		try
		{
			super.init(config);

			// l stays null when super.init throws, so logStartError then gets no logger.
			l = SusiServiceImpl.coreStl(this.getClass(), STLAction.Action_StartService);

			initService(l, false);
			
			startStop.startMainService(l);
		}
		catch (NoClassDefFoundError e)
		{
			logStartError(e, l, config);
		}
		catch (RuntimeException e)
		{
			logStartError(e, l, config);
		}
		catch (Throwable e)
		{
			logStartError(e, l, config);
		}
		
		// the logger is missing if the startup failed before it was created
		if (l != null)
		{
			l.commitCatched();
		}
	}
	
	@Override
	public void destroy()
	{
		// The helper is torn down before the base servlet's own cleanup.
		startStop.destroy();
		
		super.destroy();
	}

	@Override
	public void	reloaded(STL l)
	{
		super.reloaded(l);
		
		try
		{
			startStop.startMainService(l);
		}
		catch (Throwable e)
		{
			// A failed restart on reload is raised as an alert on the given logger and not
			// rethrown.
			l.alert("Unable to load Spirit SUSI service for servlet name '" + getServletName() + "'", e);
		}       
	}
}
