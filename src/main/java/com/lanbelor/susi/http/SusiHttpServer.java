/*
 * Serves HTTP requests for the SUSI services bound to this servlet. Init reads the SUSI_CS context
 * parameter and the susiJoinPath servlet parameter, resolves the matching active services from
 * that code system, and merges their buffering and concurrency attributes into servlet-wide
 * settings. GET, PUT and DELETE are all routed to doPost. doPost takes an optional semaphore
 * permit and the read lock, buffers the input if configured, picks one service and then one
 * HttpReceiving transaction through SusiInstanceDataFilter, and executes it. As a
 * SUSIServiceWatcher, the servlet takes the write lock in unloaded and rebuilds its state and
 * releases that lock in reloaded. Failures are logged through the STL and become
 * ServletExceptions, whose details are hidden when no configuration is loaded or it is a
 * production one.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBMatcher;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.core.filter.SusiInstanceDataFilter;
import com.lanbelor.susi.core.service.SUSIServiceWatcher;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.soap.stream.MySharedFileInputStream;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLRequestSize;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLSoap;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Main servlet based implementation for SUSI processing.<br>
 * <br>
 * This servlet needs to be registered via web.xml in the servlet aplication.
 * <br>
 * Parameters used :<br>
 * SUSI_CS (context init parameter, mandatory) defines the code system name for
 * the SUSI code system - instances inside that code systems directs to the
 * service and transactions to be used by this servlet<br>
 * susiJoinPath (servlet init parameter) defines the code system instance to be
 * used - if missing the servlet name is used<br>
 * <br>
 * Example :<br>
 * <servlet> <servlet-name>Gateway</servlet-name>
 * <servlet-class>com.lanbelor.susi.http.SusiHttpServer</servlet-class>
 * <init-param> <param-name>susiJoinPath</param-name>
 * <param-value>Host/Service+SUSI/Gateway</param-value> </init-param>
 * <load-on-startup>1</load-on-startup> </servlet>
 */
public class SusiHttpServer extends HttpServlet implements SUSIServiceWatcher {
	private static final long serialVersionUID = -1207265486478959943L;

	/**
	 * Return the STL with the service for the given ServletRequest.
	 * 
	 * @param action
	 *            - the Action to be set
	 * @param httpRq
	 *            - the HttpServletRequest used to calc the STL
	 * @return the STl with a SusiInstance for the given ServletRequest
	 */
	protected STLSoap getSTL(STLAction action, HttpServletRequest httpRq) throws ServletException {
		// services is null until initService assigns it. That happens, for example, when init was
		// skipped with initService false, the SUSI code system does not exist yet, or the init
		// failed before service resolution.
		if (this.services == null)
			throw new ServletException("SusiHttpService with susiJoinPath :" + this.susiJoinPath + "/"
					+ this.susiJoinPathFilter + " is NOT initialized");

		STLSoap stl = null;
		// An empty list, where the join path matched no active service, still gives a core STL
		// tied to this class. Otherwise the first service builds the STL, so with several
		// candidates the log is attributed to the first one until a service is actually chosen.
		if (services.size() == 0)
			stl = SusiHttpService.coreStlSoap(this.getClass(), action != null ? action : STLAction.Action_HttpRequest);
		else
			stl = services.get(0).stlInstance(action != null ? action : new STLAction("httpRequest", this.susiJoinPath));

		// The header-based correlation IDs are applied whichever branch created the STL.
		setHttpSTLProps(httpRq, stl);
		return stl;
	}

	/**
	 * Set specific HTTP related properties to the STl.
	 * <ul>
	 * <li>contextID - if set via request header 'contextID', else a random
	 * UUID</li>
	 * <li>contextRefID - if messageID is set via request header 'messageID' and
	 * no transportID is set</li>
	 * <li>contextRefID - if transportID is set via request header 'transportID'
	 * as described in the SUSI documentation</li>
	 * </ul>
	 * 
	 * @param httpRq
	 * @param stl
	 */
	public static void setHttpSTLProps(HttpServletRequest httpRq, STL stl) {
		// Header names are case-sensitive strings as sent by the caller. An absent or empty
		// contextID falls through to a fresh random UUID, so every STL gets a contextID.
		String contextID = httpRq.getHeader("contextID");
		String transportID = httpRq.getHeader("transportID");
		String messageID = httpRq.getHeader("messageID");

		if (contextID != null && contextID.length() > 0) {
			stl.debug("SusiHttpServer set received contextID :" + contextID + ", from http header");
			stl.contextID(contextID);
		} else
			stl.contextID(UUID.randomUUID().toString());

		// messageID is used only when no transportID header exists at all. Example: messageID=m1
		// with no transportID gives contextRefID m1. If both headers are present, the transportID
		// value wins. If transportID is present but empty, neither value is set.
		if (messageID != null && transportID == null && messageID.length() > 0) {
			stl.debug("SusiHttpServer set received messageID :" + messageID
					+ ", from http header as contextRefID");
			stl.contextRefID(messageID);
		}
		if (transportID != null && transportID.length() > 0) {
			stl.debug("SusiHttpServer set received transportID :" + transportID
					+ ", from http header as contextRefID");
			stl.contextRefID(transportID);
		}
	}

	/**
	 * Return the first available service instance in the services list or null.
	 * 
	 * @return the first service instance or null
	 */
	public SusiHttpService getFirstService() {
		// Unlike getMainService, this never throws and ignores any further services in the list.
		if (this.services != null && this.services.size() > 0)
			return this.services.get(0);
		return null;
	}

	/**
	 * additional hook to init the COB classes (cob.xml) - these COB classes
	 * should be used by this servlet.
	 * 
	 * @param config
	 *            - the ServlerConfig
	 * @throws ServletException
	 *             - if an error occurred
	 */
	protected void initCOBClassModel(ServletConfig config) throws ServletException {
		// Runs at the start of every initService call, reloads included, before the SUSI code
		// system is looked up; subclasses can override it to load their own class model.
		COBClassModelSoap.init();
	}

	public boolean logHttpBuffer() {
		return this.logHttpBuffer;
	}

	/**
	 * After init this holds only the text before the first comma of the susiJoinPath init
	 * parameter, or the servlet name when that parameter is absent.
	 */
	protected String susiJoinPath;

	/**
	 * Text after the first comma of susiJoinPath, passed to COBMatcher as its filter; null when
	 * there is no comma, and text after a second comma is dropped.
	 */
	protected String susiJoinPathFilter;

	/**
	 * Active services resolved by initService, each one a SusiHttpService; a successful reload
	 * replaces the list.
	 */
	protected List<SusiHttpService> services = null;

	/**
	 * False only through the boolean constructor; it makes init register the watcher and compute
	 * cfgTarget without resolving any service.
	 */
	private boolean initService = true;
	/**
	 * Union of the PrePost-stack transactions of all matched services; contains() keeps out
	 * entries that are already in the list.
	 */
	protected List<SusiTransaction> prePostTransactions = new ArrayList<SusiTransaction>();

	/**
	 * Construct a SusiHttpServer
	 */
	public SusiHttpServer() {

	}

	/**
	 * Configuration root loaded from SUSI_CS; while it is null, handleError treats every error as
	 * if in production and hides its details.
	 */
	protected SusiCfg susi;
	/**
	 * Context path plus url pattern or servlet name, with any trailing slash removed;
	 * setContextExt strips it from request URIs.
	 */
	private String cfgTarget;
	/**
	 * Requests hold the read lock while unloaded waits for the write lock, so a configuration
	 * change waits for running requests and blocks new ones until reloaded releases it; the lock
	 * is created non-fair.
	 */
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
	/**
	 * Null until a service has been merged; the last merged service's value wins, and getService
	 * reads null as false.
	 */
	private Boolean stopMatchFilter = null;
	private Boolean logHttpBuffer = false;

	/**
	 * When true and maxInputBufferSize is exceeded, the remaining input is spilled to a temp file
	 * instead of failing the request.
	 */
	protected Boolean copyInputBufferToFile = false;
	protected Boolean copyInputBuffer = false;
	/**
	 * -1 means no limit; any other value is a byte count checked while reading the request body.
	 */
	protected Long maxInputBufferSize = Long.parseLong("-1");
	/**
	 * Null when maxConcurrentMessages is not positive; then doPost applies no concurrency limit.
	 */
	protected Semaphore semaphore = null;
	protected Integer maxConcurrentMessages = null;
	/**
	 * Largest queue of threads waiting for a permit before doPost rejects a request; it is only
	 * consulted while a semaphore exists.
	 */
	protected Integer maxBlockingMessages = null;

	/**
	 * Processors gathered from all matched services, without duplicates; they run on every
	 * in-memory request buffer in list order.
	 */
	private List<HttpBufferProcessor> httpBufferProcessors = new ArrayList<HttpBufferProcessor>();

	/**
	 * Construct a SusiHttpServer
	 * 
	 * @param initService
	 *            - true if the service should be initialized, else false
	 */
	public SusiHttpServer(boolean initService) {
		// Passing false leaves services null, so getSTL throws for every request until initService
		// is called some other way.
		this.initService = initService;
	}

	/**
	 * Return the MainService - which should be the best service for this
	 * servlet.
	 * 
	 * @param throwErrorIfNull
	 *            - true if an error should be thrown if servlet has NO service
	 *            set to be executed
	 * @return the matching services for execution
	 * @throws ServletException
	 *             - if more then one matching services are found
	 */
	public SusiHttpService getMainService(boolean throwErrorIfNull) throws ServletException {
		// Null and empty are treated alike: a ServletException is thrown or null is returned,
		// depending on the flag.
		if (this.services == null || this.services.size() == 0)
			if (throwErrorIfNull)
				throw new ServletException("no MAIN service found for susiJoinPath :"
						+ this.susiJoinPath + this.susiJoinPathFilter);
			else
				return null;

		// Exactly one service counts as the main service; two or more are treated as ambiguous and
		// rejected.
		if (this.services.size() == 1)
			return this.services.get(0);

		throw new ServletException("unable to return Main service - multiple services found");
	}

	/**
	 * Return the services matching the given susiJoinPath, susiJoinPathFilter
	 * definition for thsi servlet
	 * 
	 * @return the services matching the servlet definition
	 */
	public List<SusiHttpService> services() {
		return services;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		SusiCfgImpl.addWatcher(this);
		// Example: context path /app and no susiURLPattern give cfgTarget /app/Gateway for servlet
		// Gateway. A pattern of "" (quotes included) or nix gives /app/, which the trailing-slash
		// check below cuts to /app.
		String urlPattern = this.getServletConfig().getInitParameter("susiURLPattern");
		this.cfgTarget = this.getServletContext().getContextPath()
				+ "/"
				+ (urlPattern != null ? (urlPattern.equals("\"\"") || urlPattern.equals("nix") ? "" : urlPattern)
						: this.getServletName());
		if (this.cfgTarget.endsWith("/"))
			this.cfgTarget = this.cfgTarget.substring(0, this.cfgTarget.length() - 1);

		super.init(config);

		// Without service init only the watcher and cfgTarget are set up.
		if (!this.initService)
			return;

		STL l = null;
		try {
			l = SusiServiceImpl.coreStl(this.getClass(), STLAction.Action_InitServletService);
			l.debug("Init servlet '" + this.getServletName() + "' with cfgTarget '"
					+ this.cfgTarget + "', urlPattern is '" + urlPattern + "'");
			this.initService(l, false);
		} catch (RuntimeException e) {
			logStartError(e, l, config);
			throw e;
		} catch (Throwable e) {
			logStartError(e, l, config);
		} finally {
			// The init STL is committed even when init fails, so the startup log is written.
			if (l != null)
				l.commitCatched();
		}
	}

	/**
	 * Log the error thrown during init and throw an ServletException for the
	 * problem.
	 * 
	 * @param e
	 *            - the Exception to be logged
	 * @param l
	 *            - the STL to be used, if null an new STL is instantiated and
	 *            set to sysout
	 * @param config
	 *            - the ServletConfig for exception text
	 * @throws ServletException
	 *             - thrown for error encountered
	 */
	protected void logStartError(Throwable e, STL l, ServletConfig config) throws ServletException {
		// Init can fail before the STL is created, so a console STL is used instead.
		if (l == null)
			l = new STLSysOut();

		l.alert("Unable to init SUSI service for servlet name '" + config.getServletName()
				+ "'", e);
		// The failure is also reported to the SUSI configuration, not only to this servlet's log.
		SusiCfgImpl.startupFailed(e, l);
		throw new ServletException("Unable to load Spirit SUSI service for servlet name '"
				+ config.getServletName() + "'" + e.getMessage(), e);
	}

	@Override
	public void destroy() {
		// Removing the watcher stops reload and unload callbacks from reaching a destroyed
		// servlet.
		SusiCfgImpl.removeWatcher(this);
		super.destroy();
	}

	/**
	 * Init the servlet core SUSi classes
	 * 
	 * @throws ServletException
	 */
	protected void initService() throws ServletException {
		// The STL is committed in the finally block, so the init log is written even when
		// initService throws.
		STL l = SusiServiceImpl.coreStl(this.getClass(), STLAction.Action_InitServletService);
		try {
			this.initService(l, false);
		} finally {
			l.commitCatched();
		}
	}

	/**
	 * The merge loop below only raises limits, or lets the last service win for flags, so these
	 * fields are reset first. Without the reset, a reload could never lower a limit or clear a
	 * flag.
	 */
	protected void initService(STL l, boolean reload) throws ServletException {
		try {
			maxConcurrentMessages = null;
			maxBlockingMessages = null;
			maxConcurrentMessages = null;

			maxInputBufferSize = Long.parseLong("-1");

			copyInputBuffer = false;
			stopMatchFilter = null;
			logHttpBuffer = false;

			l.trace("start to init COB ClassModel");
			initCOBClassModel(getServletConfig());

			String susiCS = getServletConfig().getServletContext().getInitParameter(
					"SUSI_CS");
			l.debug("SUSI_CS initParam is :" + susiCS);
			// A blank value is rejected the same way as a missing one; the catch below wraps this
			// exception once more.
			if (susiCS == null || susiCS.trim().length() == 0)
				throw new ServletException("Unable to find mandatory SUSI_CS as initParam in web.xml");

			String csImpl = getServletConfig().getServletContext().getInitParameter(
					"CS_IMPL");
			l.debug("csImpl initParam is :" + csImpl);
			if (csImpl != null && susiCS.trim().length() > 0) {
				l.debug("register SUSI_CS '" + susiCS + "' with CS_IMPL :" + csImpl);

				// Constructing the CodeSystemDef is done only for its registering side effect; the
				// object itself is not kept.
				new CodeSystemDef(susiCS, csImpl);
			}

			l.trace("init the SUSICfgAccess for CS :" + susiCS);
			// A missing code system ends init quietly, with a notice. The service list keeps its
			// earlier value, which is null on first init.
			if (!CSStoreImpl.instance().exists(susiCS)) {
				l.notice("init the SUSICfgAccess for CS :" + susiCS
						+ " - does not exist - do not init services");
				return;
			}

			this.susi = new SUSICfgAccess(susiCS).cs();

			this.susiJoinPath = getServletConfig().getInitParameter("susiJoinPath");

			l.trace("susiJoinPath initParam is :" + this.susiJoinPath
					+ " - servlet name is :" + getServletConfig().getServletName());
			if (this.susiJoinPath != null) {
				l.debug("init SusiHttpServer '" + this.getServletName()
						+ "' with susiJoinPath :" + this.susiJoinPath);

				// Example: "Host/Service+SUSI/Gateway,flt" gives join path
				// Host/Service+SUSI/Gateway and filter flt.
				String[] parts = this.susiJoinPath.split(",");
				this.susiJoinPath = parts[0];
				this.susiJoinPathFilter = parts.length > 1 ? parts[1] : null;

				l.trace("calling COBMatcher with :" + this.susiJoinPath + "("
						+ this.susiJoinPathFilter + ")");
				this.services = new COBMatcher(this.susiJoinPath, this.susiJoinPathFilter)
						.getMatchingChilds(susi);

				// Removing by index inside the loop needs i-- so that the element shifted into
				// slot i is checked next.
				for (int i = 0; i < this.services.size(); i++) {
					SusiService s = this.services.get(i);
					if (!s.isActive()) {
						l.trace("service " + s.buildCfgHierarchyInfo()
								+ " is not active - remove for servlet :"
								+ this.getServletName());
						this.services.remove(i);
						i--;
						continue;
					}

					// wrap plain services into a SusiHttpService
					if (!(s instanceof SusiHttpService)) {
						// The wrapper copies attributes and children and runs afterInitCS, so
						// every entry in services is a SusiHttpService for the code that follows.
						SusiHttpService sht = new SusiHttpService();
						sht.setAttributes(s.getAttributes());
						sht.setChilds(s.getChilds());
						sht.afterInitCS();
						this.services.set(i, sht);
					}
				}

			} else {
				// With no join path, the servlet name must be the key of a single service; the
				// cast assumes that object is a SusiHttpService.
				this.susiJoinPath = this.getServletName();
				l.trace("susiJoinPath initParam is null - use servletName as direct service access:"
						+ this.susiJoinPath);

				SusiHttpService service = (SusiHttpService) susi.filter().findObject(
						this.susiJoinPath, false);
				// A missing service ends init with a warning and leaves the service list as it
				// was.
				if (service == null) {
					l.warn("SusiService '" + this.susiJoinPath
							+ "' not found - unable to start - servlet name is :"
							+ getServletConfig().getServletName());
					return;
				}

				this.services = new ArrayList<SusiHttpService>();
				this.services.add(service);
			}

			// The init STL is re-targeted to the first service's device, actor and key, so the
			// rest of the init log belongs to that service.
			SusiService serv = getFirstService();
			if (serv != null) {
				l.reInit(null, serv.stlFac().getDevice(), serv.stlFac().getActor(),
						new STLActorInstance(serv.getKey()), null, STLType.Backend);
				l.relogErrorCallBackContents();

				// A reload marks its STL so that the reload log is not re-initialised again.
				if (reload)
					l.addProp("avoidReInit", "true");

			}
			for (SusiHttpService s : this.services) {
				l.debug("found potential service instance :" + s.getKey());

				// For boolean attributes, each differing value only triggers a notice, and the
				// last service in the list decides the final setting.
				boolean b = s.getAttrValBool("stopMatchFilter", false);
				if (this.stopMatchFilter != null && this.stopMatchFilter != b)
					l.notice("Differnt stopMatchFilter configured for potential service pool - service :"
							+ s.getKey());
				this.stopMatchFilter = b;

				b = s.getAttrValBool("logHttpBuffer", false);
				if (this.logHttpBuffer != null && this.logHttpBuffer != b)
					l.notice("Differnt logHttpBuffer configured for potential service pool - service :"
							+ s.getKey());
				this.logHttpBuffer = b;
				// Production is read from each service's own configuration, so the warning can
				// appear for some services and not for others.
				if (this.logHttpBuffer && s.susiCfg().isProduction())
					l.warn("logHttpBuffer is enabled and production == true - logHttpBuffer will dump assertions and attachments to the log, this should be disabled in production");

				boolean bi = s.getAttrValBool("copyInputBuffer", false);
				if (this.copyInputBuffer != null && this.copyInputBuffer != bi)
					l.notice("Differnt copyInputBuffer configured for potential service pool - service :"
							+ s.getKey());
				this.copyInputBuffer = bi;

				bi = s.getAttrValBool("copyInputBufferToFile", false);
				if (this.copyInputBufferToFile != null
						&& this.copyInputBufferToFile != bi)
					l.notice("Differnt copyInputBufferToFile configured for potential service pool - service :"
							+ s.getKey());
				this.copyInputBufferToFile = bi;

				// The largest value wins. Example: services with limits -1 and 1000 bytes give
				// 1000, so one service's limit applies to requests for all of them.
				long mb = SBaseUtil.fromSizeUnit2Bytes(s.getAttrVal("maxInputBufferSize",
						"-1"));
				if (this.maxInputBufferSize < mb) {
					l.notice("Higher maxInputBufferSize configured for potential service pool - service :"
							+ s.getKey() + " Setting it to: " + mb);
					this.maxInputBufferSize = mb;
				}

				// The first service always sets the value, even -1, and later services can only
				// raise it; a missing attribute counts as -1.
				int maxC = s.getAttrValInt("maxConcurrentMessages", -1);
				if (maxConcurrentMessages == null || maxConcurrentMessages < maxC) {
					l.notice("Higher maxConcurrentMessages configured for potential service pool - service :"
							+ s.getKey() + " Setting it to: " + maxC);
					maxConcurrentMessages = maxC;
				}

				// A missing attribute counts as 100, so the merged value is at least 100 whenever
				// a service lacks it.
				int maxB = s.getAttrValInt("maxBlockingMessages", 100);
				if (maxBlockingMessages == null || maxBlockingMessages < maxB) {
					l.notice("Higher maxBlockingMessages configured for potential service pool - service :"
							+ s.getKey() + " Setting it to: " + maxB);
					maxBlockingMessages = maxB;
				}

				// A null result means the service has no PrePost stack and is simply skipped.
				List<SusiTransaction> trans = s.transactionsForStack(HandlerStackRegistry.HandlerStack.PrePost);
				if (trans != null)
					for (SusiTransaction t : trans) {
						if (!this.prePostTransactions.contains(t))
							prePostTransactions.add(t);
					}

				for (HttpBufferProcessor proc : s.httpInputBufferProcessors()) {
					if (!this.httpBufferProcessors.contains(proc))
						this.httpBufferProcessors.add(proc);
				}
			}

			// A new semaphore replaces any previous one on reload; doPost keeps its own reference,
			// so permits go back to the semaphore they came from.
			if (maxConcurrentMessages != null && maxConcurrentMessages > 0)
				this.semaphore = new Semaphore(maxConcurrentMessages, false);

			l.info("init SusiHttpServer '"
					+ this.getServletName()
					+ "' with susiJoinPath '"
					+ this.susiJoinPath
					+ (this.susiJoinPathFilter != null ? "," + this.susiJoinPathFilter
							: "") + "' done - found :" + this.services.size()
					+ " service instances, copyInputBuffer: " + this.copyInputBuffer
					+ ", maxInputBufferSize :" + maxInputBufferSize
					+ ", maxConcurrentMessages:" + maxConcurrentMessages
					+ ", maxBlockingMessages :" + maxBlockingMessages
					+ ", stopMatchFilter :" + this.stopMatchFilter);

			if (this.services.size() == 0)
				l.trace("NO service found for CS :"
						+ susiCS
						+ ", with susiJoinPath '"
						+ this.susiJoinPath
						+ (this.susiJoinPathFilter != null ? "," + this.susiJoinPathFilter
								: "") + " - servlet name is :"
						+ getServletConfig().getServletName());

		} catch (Throwable e) {
			l.alert("Unable to init servlet '" + this.getServletName() + "' :"
					+ e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	public SusiHttpService getService(SusiHttpTransactionData httpRqContent, STLSoap l)
			throws SException {

		// Boolean.TRUE.equals treats a null stopMatchFilter as false.
		return getService(httpRqContent, l, this.services, Boolean.TRUE.equals(this.stopMatchFilter),
				this.cfgTarget, this.getServletName(), this.getClass());
	}

	public static SusiHttpService getService(SusiHttpTransactionData httpRqContent,
			STLSoap l, List<SusiHttpService> services, boolean stopMatchFilter,
			String cfgTarget, String servletName, Class<?> c) throws SException {
		// The checks run in this order, so a null STL is reported before a missing service list,
		// and an empty list is the last case checked.
		if (httpRqContent == null)
			throw new SException(SExceptionInfoSoap.HTTPTransactionDataIsNull, servletName
					+ "getService/");

		if (l == null)
			throw new SException(SExceptionInfoSoap.STLPassedIsNull, servletName
					+ "getService/");

		if (services == null)
			throw new SException(SExceptionInfoSoap.ServicesNotInitialized, servletName
					+ "getService/");

		if (services.size() == 0)
			throw new SException(SExceptionInfoSoap.NOServicesAvailable, servletName
					+ "getService/");

		// Each exit path below closes this part: the catch on a lookup failure and the normal
		// return after logging.
		l.startPart(c, "getService");

		// contextExt is computed relative to the servlet's own target before matching, so the
		// filter sees the path under the servlet.
		httpRqContent.cfgTarget = cfgTarget;
		setContextExt(httpRqContent, cfgTarget, l);

		// find best matching service

		SusiHttpService service = null;
		try {
			// A null result is turned into a CodeSystemException, so callers always get either a
			// service or an SException.
			service = (SusiHttpService) (new SusiInstanceDataFilter().uniqueService(services,
					httpRqContent, l, stopMatchFilter));

			if (service == null)
				throw new CodeSystemException("Null Service returned from SusiInstanceDataFilter");

		} catch (CodeSystemException e2) {
			l.stopActPart();
			throw new SException(SExceptionInfo.UnableToLocateUniqueService,
					e2.getMessage(), httpRqContent.httpRqContent().getRequestURL(), e2);
		}

		// The chosen service is cached in the transaction data for later handlers.
		httpRqContent.storeCachedObject("SusiService", service);
		l.trace("found unique service instance :" + service.getKey());
		l.stopActPart();
		return service;
	}

	public SusiHttpTransaction getTransaction(SusiHttpService service,
			SusiHttpTransactionData httpRqContent, HandlerStackRegistry.HandlerStack stack, STLSoap l,
			boolean errorIfNotFound) throws SException {
		return getTransaction(service, httpRqContent, stack, l, errorIfNotFound,
				this.stopMatchFilter, this.cfgTarget, this.getServletName(),
				this.getClass());
	}

	public static SusiHttpTransaction getTransaction(SusiHttpService service,
			SusiHttpTransactionData httpRqContent, HandlerStackRegistry.HandlerStack stack, STLSoap l,
			boolean errorIfNotFound, boolean stopMatchFilter, String cfgTarget,
			String servletName, Class<?> c) throws SException {
		l.startPart(c, "getTransaction");

		try {
			// A service context path extends the target before contextExt is recomputed. Example:
			// cfgTarget /app/Gateway and contextPath orders give /app/Gateway/orders.
			if (service.contextPath().length() > 0) {
				String pattern = "";
				if (!cfgTarget.endsWith("/"))
					pattern = "/";

				setContextExt(httpRqContent, cfgTarget + pattern + service.contextPath(), l);
			}

			SusiHttpTransaction transaction = null;
			ArrayList<SusiTransaction> trans = service.transactionsForStack(stack);
			// With errorIfNotFound false, a service without this stack returns null; the finally
			// block still closes the log part.
			if (trans == null)
				if (errorIfNotFound)
					throw new CodeSystemException("NO Transaction found for HandlerStack :"
							+ stack);
				else
					return null;

			transaction = (SusiHttpTransaction) (new SusiInstanceDataFilter().uniqueTransaction(
					trans, httpRqContent, l, errorIfNotFound, stopMatchFilter));
			// With errorIfNotFound false, a null transaction is allowed and is even cached below.
			if (transaction == null)
				if (errorIfNotFound)
					throw new CodeSystemException("Null Transaction returned from SusiInstanceDataFilter");

			if (transaction != null) {
				String actionForLog = transaction.actionForLog(l);
				l.trace("found unique transaction instance :" + transaction.getKey()
						+ ", actionForLog :" + actionForLog);
				// Only a transaction with an action name re-targets the STL; a failure to do so is
				// only a notice and does not stop the request.
				if (actionForLog != null)
					try {
						l.reInit(null, null, null, new STLActorInstance(service.getKey()),
								new STLAction(actionForLog), null);
						l.relogErrorCallBackContents();
					} catch (Exception e) {
						l.notice(e);
					}
			}

			httpRqContent.storeCachedObject("SusiTransaction", transaction);
			return transaction;
		} catch (CodeSystemException e2) {
			try {
				l.reInit(STLMainType.STLSoap, l.getDevice(), service.stlFac().getActor(),
						new STLActorInstance(service.getKey()), l.getAction(), l.getType());
				l.relogErrorCallBackContents();
			} catch (Exception e) {
				l.error(e);
			}

			throw new SException(SExceptionInfo.UnableToLocateUniqueTransaction,
					e2.getMessage(), "" + httpRqContent.httpRq().getRequestURL(), e2);
		} finally {
			l.stopActPart();
		}
	}

	private static void setContextExt(SusiHttpTransactionData httpRqContent,
			String cfgTarget, STL l) {
		if (l.shouldLog().trace())
			l.trace("setContextExt URI is :" + httpRqContent.httpRqContent().getRequestURI()
					+ ", cfgTarget is :" + cfgTarget);
		// Example: URI /app/Gateway/orders/1 and cfgTarget /app/Gateway leave /orders/1, which
		// becomes orders/1.
		String str = httpRqContent.httpRqContent().getRequestURI();
		// cfgTarget is taken literally and every occurrence is removed from the URI, not just a
		// leading one.
		httpRqContent.contextExt = str.replace(cfgTarget, "");
		// At most two leading slashes are removed; a third one would stay.
		if (httpRqContent.contextExt.startsWith("/")) {
			httpRqContent.contextExt = httpRqContent.contextExt.substring(1,
					httpRqContent.contextExt.length());
			if (httpRqContent.contextExt.startsWith("/"))
				httpRqContent.contextExt = httpRqContent.contextExt.substring(1,
						httpRqContent.contextExt.length());
		}
		if (l.shouldLog().trace())
			l.trace("set new contextExt :" + httpRqContent.contextExt);
	}

	public void doPut(HttpServletRequest httpRq, HttpServletResponse httpRsp)
			throws ServletException, IOException {
		// PUT, DELETE and GET all share the POST processing path, so the transaction filters
		// decide per request.
		doPost(httpRq, httpRsp);
	}

	public void doDelete(HttpServletRequest httpRq, HttpServletResponse httpRsp)
			throws ServletException, IOException {
		doPost(httpRq, httpRsp);
	}

	public void doGet(HttpServletRequest httpRq, HttpServletResponse httpRsp)
			throws ServletException, IOException {
		doPost(httpRq, httpRsp);
	}

	/**
	 * service method to process the HTTP request and send the result.
	 * 
	 */
	public void doPost(HttpServletRequest httpRq, HttpServletResponse httpRsp)
			throws ServletException, IOException {
		// If the STL cannot be built, l stays null, and logAndGetError4Throw prints the stack
		// trace instead of logging it.
		STLSoap l = null;
		try {
			l = getSTL(null, httpRq);
		} catch (Throwable e) {
			throw logAndGetError4Throw(new SException(
					SExceptionInfo.UnableToInstantiateSTL, "" + httpRq.getRequestURL(), e),
					l);
		}

		boolean semLocked = false;
		// the permit goes back to the semaphore it was taken from, even if a reload replaced the field
		Semaphore semaphore = this.semaphore;
		boolean readLocked = false;
		SusiHttpTransactionData data = null;
		SusiHttpService service = null;
		try {

			if (semaphore != null) {
				if (l.shouldLog().trace())
					l.trace("semaphore.availablePermits :"
							+ semaphore.availablePermits() + ", queueLength :"
							+ semaphore.getQueueLength());

				// The queue length is read before acquire and counts only threads that are already
				// waiting. Example: maxBlockingMessages 100 and queue length 101 reject the
				// request; a queue of 100 makes it wait.
				if (semaphore.availablePermits() < 1) {
					int qLen = semaphore.getQueueLength();

					l.notice("NO more available permits from the semaphore for concurrent processing - queueLength: "
							+ qLen + ", maxConcurrentMessages :" + maxConcurrentMessages);
					if (qLen > maxBlockingMessages)
						throw new SException(
								SExceptionInfo.MaxNumberOfBlockingMessagesExceeded,
								"maxConcurrentMessages :" + maxConcurrentMessages
										+ ", maxBlockingMessages :"
										+ maxBlockingMessages + ", queueLength :" + qLen,
								"" + httpRq.getRequestURL());
				}
				// acquire blocks until a permit is free. An interrupt ends up in the generic catch
				// and is wrapped as an unexpected error.
				semaphore.acquire();
				semLocked = true;
			}

			readLocked = true;
			// This blocks while unloaded holds the write lock, so a request never runs during a
			// configuration reload.
			lock.readLock().lock();

			l.startPart(this.getClass(), "doPost");

			// read the HTTP input, then find best matching service and
			// transaction

			data = new SusiHttpTransactionData(SusiHttpTransactionData.SusiHttpSoapVersion.HTTP,
					SusiHttpTransactionData.SusiSoapSyncAsync.SYNC, httpRq, httpRsp);
			// Reading the input may consume the whole body, spill it to a temp file, or pass the
			// raw stream through, depending on the merged settings.
			data.inputData(getHttpInput(l, httpRq));
			data.server(this);
			data.httpRqContent = l.addHttpRequest(httpRq, null);

			service = getService(data, l);
			processHttpTransaction(service, data, l);
		} catch (Throwable e) {
			if (e instanceof SException) {
				// Exceptions are handed to the service's handlers only once a service was found. A
				// placeholder transaction carries the SException, its cause and its cause's cause,
				// where those are SExceptions.
				if (service != null)
					try {
						SusiHttpTransactionInstance trans = new SusiHttpTransactionInstance(
								data, new SusiHttpTransaction(), l, service);
						if (e.getCause() != null && e.getCause() instanceof SException) {
							trans.exceptions().add((SException) e.getCause());
						}
						if (e.getCause() != null
								&& e.getCause().getCause() != null
								&& e.getCause().getCause() instanceof SException)
							trans.exceptions().add((SException) e.getCause().getCause());

						trans.exceptions().add((SException) e);
						service.handleExceptions(trans, false);

					} catch (SException e1) {
						l.error(e1);
					}
				// Any exception ends up as a ServletException; errors that are not SExceptions are
				// first wrapped as unexpected errors for this URL.
				throw logAndGetError4Throw(e, l);
			} else
				throw logAndGetError4Throw(new SException(
						SExceptionInfoSoap.UnexpectedErrorWhileHandlingHttpPostCall, e
								.getMessage(), "" + httpRq.getRequestURL(), e), l);
		} finally {
			try {
				l.debug("" + this.getClass().getName() + " now close inputstream.");
				// Closing happens on every path so that a spilled temp-file stream or a buffer is
				// released; failures here are only logged.
				data.inputData().close(l);
			} catch (Exception e) {
				l.error(e);
			}

			// The permit is released and the read lock unlocked only when they were actually
			// taken, so an early failure does not release something it never got.
			if (semaphore != null && semLocked)
				semaphore.release();
			if (readLocked)
				this.lock.readLock().unlock();
			l.stopActPart();
			l.commitCatched();
		}
	}

	protected void processHttpTransaction(SusiHttpService service,
			SusiHttpTransactionData data, STLSoap l) throws SException {
		// errorIfNotFound is true, so the transaction is never null here; a missing one throws
		// instead.
		SusiHttpTransaction transaction = getTransaction(service, data,
				HandlerStackRegistry.HandlerStack.HttpReceiving, l, true);

		SusiHttpTransactionInstance trans = transaction.createTransactionInstance(data,
				service, transaction, l);
		try {
			// Contents logged before the STL was re-targeted are logged again against the chosen
			// service; a failure here is only a notice.
			l.relogErrorCallBackContents();
		} catch (Exception e) {
			l.notice(e);
		}

		// The log part is opened on the transaction's own STL and closed in finally, even when
		// execute throws.
		trans.stl().startPart(this.getClass(), "executeHttp");
		try {
			trans.execute();
		} finally {
			trans.stl().stopActPart();
		}
	}

	/**
	 * Rebuilds the service state and then releases the write lock taken in unloaded, if unloaded
	 * got it; a reload failure is only logged and releases the lock too.
	 */
	public void reloaded(STL l) {
		try {
			l.debug("received reload for SusiHttpServer '" + this.getServletName()
					+ "' - reInitServices and unlock");
			// reload=true marks the STL with avoidReInit; a failed re-init leaves services as the
			// failed attempt left them.
			this.initService(l, true);
		} catch (ServletException e) {
			l.error("Error reloading SusiHttpServer '" + this.getServletName() + "' :"
					+ e.getMessage(), e);
		} finally {
			// The unlock happens only on the thread that took the lock in unloaded, so unloaded
			// and reloaded must run on the same thread to free waiting requests.
			if (this.lock.isWriteLockedByCurrentThread()) {
				l.trace("unlock SusiHttpServer '" + this.getServletName() + "'");
				this.lock.writeLock().unlock();
			}
		}
	}

	public void unloaded(STL l) {
		l.debug("received unloaded for SusiHttpServer '" + this.getServletName()
				+ "' - tryLock service 1 minute");
		try {
			// This waits up to one minute for running requests to release their read locks. If the
			// time runs out, the write lock is not held and reloaded finds nothing to unlock.
			this.lock.writeLock().tryLock(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			l.error("Error unloading SusiHttpServer '" + this.getServletName() + "' :"
					+ e.getMessage(), e);
		}

	}

	/**
	 * Return an InputStream from the /WEB-INF/ path in the webcontext
	 * implementing the servlet.
	 * 
	 * @param path
	 *            - the path inside the /WEB-INF/ base path
	 * @return the InputStream for the giveb path starting from WEB-INF
	 * @throws IOException
	 *             - if an IO error occurred
	 */
	public InputStream getInputStream(String path) throws IOException {
		String resource = "/WEB-INF/" + path;
		// getResource returns null for a missing resource, and this is turned into an IOException
		// instead of a null stream.
		URL url = this.getServletContext().getResource(resource);
		if (url == null)
			throw new IOException("Resource '" + resource + "' for inputStream not found");
		return url.openStream();
	}

	public String cfgTarget() {
		return cfgTarget;
	}

	/**
	 * Log the given exception and return the ServletException to be thrown.
	 * 
	 * @param e
	 * @param l
	 * @return ServletException
	 */
	public ServletException logAndGetError4Throw(SException e, STLSoap l) {
		// A null STL happens when STL creation itself failed; the stack trace then goes to
		// standard error.
		if (l != null)
			e.log(l);
		else
			e.printStackTrace();

		return handleError(e);
	}

	public ServletException logAndGetError4Throw(Throwable e, STLSoap l) {
		if (e instanceof SException)
			return logAndGetError4Throw((SException) e, l);

		// An STL is required here for non-SException errors.
		l.error(e);

		return handleError(e);
	}

	private ServletException handleError(Throwable e) {
		// When no configuration is loaded or it is a production one, the real error is replaced by
		// a generic message with a single made-up stack element, so no internals reach the
		// container's error page.
		if (this.susi == null || this.susi.isProduction()) {
			ServletException ee = new ServletException(
					"An error occurred while processing the request");
			ee.setStackTrace(new StackTraceElement[] { new StackTraceElement(
					"ErrorOccured", "processing", "the request", -1) });
			return ee;

		}
		// Outside production, an existing ServletException passes through unchanged and anything
		// else is wrapped.
		if (e instanceof ServletException)
			return (ServletException) e;

		return new ServletException(e);
	}

	public String getSusiJoinPath() {
		return susiJoinPath;
	}

	public SusiHttpInputData getHttpInput(STL l, HttpServletRequest http_request)
			throws IOException {
		// When no feature needs the bytes, the request stream is passed through unread and the
		// processors are skipped.
		if (this.copyInputBuffer == false && this.maxInputBufferSize == -1
				&& this.logHttpBuffer == false && this.httpBufferProcessors.size() <= 0)
			return new SusiHttpInputData(http_request, null, null, null);

		l.startPart(this.getClass(), "readInputStream");
		l.getActPart().setIsCommunicationPart();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = http_request.getInputStream();
		// The body is read in 10 KB chunks, and the limit is checked after each chunk.
		byte[] b = new byte[10240];
		int readL = 0;
		if (l.shouldLog().trace())
			l.trace("Received HTTP - start to read input stream");
		while ((readL = in.read(b)) != -1) {
			out.write(b, 0, readL);
			// The limit is checked only after a whole chunk, so the buffer can pass it by up to
			// one chunk. Example: with a limit of 15000, the second read reaches 20480 and
			// triggers overflow.
			if (this.maxInputBufferSize != -1 && out.size() > this.maxInputBufferSize) {
				if (this.copyInputBufferToFile) {
					// The temp file is named after the STL ID. The bytes already buffered are
					// written first and then the rest of the stream.
					File cacheF = File.createTempFile(l.getID().value(), ".http");
					l.debug("create http cache file:" + cacheF.getAbsolutePath());

					FileOutputStream fout = new FileOutputStream(cacheF);
					try {
						fout.write(out.toByteArray());

						while ((readL = in.read(b)) != -1)
							fout.write(b, 0, readL);
					} finally {
						fout.close();
					}

					try {
						// The spilled stream is returned without a byte array, so the buffer
						// processors and content logging below never see this request.
						MySharedFileInputStream stream = new MySharedFileInputStream(
								cacheF);
						l.stopActPart();
						return new SusiHttpInputData(http_request, null, null, stream);

					} catch (Throwable e) {
						l.error(e);
						throw new IOException(e);
					}
				} else {
					// Without file spilling, an oversized body fails the request after the bytes
					// counted in the message have been consumed.
					l.stopActPart();
					throw new IOException("maximum input buffer size '"
							+ this.maxInputBufferSize
							+ "' exceeded - bytes consumed from stream :" + out.size());
				}

			}
		}
		byte[] data = out.toByteArray();
		// The request size is recorded only for in-memory bodies.
		l.setRqSize(new STLRequestSize(data.length));
		if (l.shouldLog().debug())
			l.debug("Received HTTP - buffer length :"
					+ SBaseUtil.toSizeUnitString(data.length));
		// Buffer contents are logged only when logHttpBuffer is on and the STL allows content
		// tracing.
		if (this.logHttpBuffer != null && this.logHttpBuffer
				&& l.shouldLog().traceContent())
			l.trace(new STLContentByteArray(data, "Received HTTP buffer"));

		// A fresh stream over the buffered bytes lets later handlers read the body again after it
		// has been consumed here.
		ByteArrayInputStream newIn = new ByteArrayInputStream(data);
		l.stopActPart();
		SusiHttpInputData bufferData = new SusiHttpInputData(http_request, newIn, data,
				null);

		// Processors run after the read part is closed, in list order. The first failure stops the
		// rest and fails the read with an IOException.
		for (HttpBufferProcessor proc : httpBufferProcessors) {
			if (l.shouldLog().trace())
				l.trace("call HttpBufferProcessor :" + proc.getClass().getName());
			try {
				proc.processBuffer(bufferData, l);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		return bufferData;
	}

}
