/*
 * Writes SvcTest.xml with service svc, which holds a start/stop probe and two transactions, points
 * spirit.cfg.dir at it and loads the service once for the class. The handlers name the nested
 * callbacks, which append to the shared calls list so tests can compare the order of handler,
 * error and undo calls; failStart makes Probe's start throw. setUp resets both before each test,
 * and the old property value is restored after the class.
 */
package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiErrorExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry.HandlerStack;
import com.lanbelor.susi.core.service.handler.stack.PrePostHandlerStack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Handler order, error path and life cycle of a service loaded from a code system written here.
 */
public class SusiServiceTest {

	/**
	 * Static, so the callbacks that the loader builds from the class names in the XML can reach
	 * it.
	 */
	static final List<String> calls = new ArrayList<String>();
	static boolean failStart = false;

	private static String oldCfgDir;
	private static SusiService service;
	private final STL stl = new STLSysOut();

	/**
	 * Logs the handler key, with ":rsp" outside the request phase. With undo=true it also
	 * registers a manual callback at the current handler step, which logs "undo" after the run.
	 */
	public static class Record extends SusiHandlerExecutionCallBack<SusiTransactionInstanceImpl> {
		@Override
		public HandlerTerminationCondition execute(SusiTransactionInstanceImpl trans) throws SException {
			calls.add(handler().getKey() + (trans.isRequestPhase() ? "" : ":rsp"));
			if (handler().getAttrValBool("undo", false)) {
				trans.addAdditionalCallBack(new ManualHandlerExecutionCallBack<SusiTransactionInstanceImpl>() {
					@Override
					public HandlerTerminationCondition execute(SusiTransactionInstanceImpl t) throws SException {
						calls.add("undo");
						return HandlerTerminationCondition.CONTINUE;
					}
				}, trans.actHandlerStep());
			}
			return HandlerTerminationCondition.CONTINUE;
		}
	}

	/**
	 * Logs its key and then throws an unchecked exception, which the transaction records as the
	 * cause of its first exception.
	 */
	public static class Fail extends SusiHandlerExecutionCallBack<SusiTransactionInstanceImpl> {
		@Override
		public HandlerTerminationCondition execute(SusiTransactionInstanceImpl trans) throws SException {
			calls.add(handler().getKey());
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * Logs its key and the current number of exceptions, then reports ERROR_HANDLING_DONE, which
	 * makes allExceptionsHandled true.
	 */
	public static class OnError extends SusiErrorExecutionCallBack<SusiTransactionInstanceImpl> {
		@Override
		public HandlerTerminationCondition execute(SusiTransactionInstanceImpl trans) throws SException {
			calls.add(handler().getKey() + ":" + trans.exceptions().size());
			return HandlerTerminationCondition.ERROR_HANDLING_DONE;
		}
	}

	/**
	 * The probe service's start throws while failStart is set; its stop does nothing.
	 */
	public static class Probe extends SusiBaseServiceImpl {
		private static final long serialVersionUID = 1L;

		@Override
		protected void serviceStart(STL l) throws Throwable {
			if (failStart)
				throw new IllegalStateException("no start");
		}

		@Override
		protected void serviceStop(STL l) throws Throwable {
		}
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		File dir = Files.createTempDirectory("susiSvc").toFile();
		// Nested classes are named by binary name, Outer$Inner, which the handler lines complete.
		String h = "<Handler callBack=\"" + SusiServiceTest.class.getName();
		Files.writeString(new File(dir, "SvcTest.xml").toPath(), "<SusiCfg>\n"
				+ " <Service key=\"svc\">\n"
				+ "  <ServiceTestProbe key=\"probe\"/>\n"
				+ "  <Transaction key=\"tx\">\n"
				+ "   " + h + "$Record\" key=\"h1\" undo=\"true\"/>\n"
				+ "   " + h + "$OnError\" key=\"err\"/>\n"
				+ "   " + h + "$Record\" key=\"h2\"/>\n"
				+ "   " + h + "$Fail\" key=\"h3\"/>\n"
				+ "   " + h + "$Record\" key=\"h4\"/>\n"
				+ "  </Transaction>\n"
				+ "  <Transaction key=\"pp\" stack=\"PrePost\">\n"
				+ "   " + h + "$Record\" key=\"post\" phase=\"POST\"/>\n"
				+ "   " + h + "$Record\" key=\"pre\" undo=\"true\"/>\n"
				+ "  </Transaction>\n"
				+ " </Service>\n"
				+ "</SusiCfg>\n");
		// The previous value is kept so tearDownAfterClass can restore it.
		oldCfgDir = System.setProperty("spirit.cfg.dir", dir.getAbsolutePath());
		COBClassModelSusi.init();
		// Makes the ServiceTestProbe element resolve to Probe; it must come before the service is
		// loaded on the next line.
		COBClassModel.instance().addClassDef("ServiceTestProbe", Probe.class, "test probe");
		service = new SUSICfgAccess("SvcTest").cs().filter().service("svc");
	}

	@AfterClass
	public static void tearDownAfterClass() {
		if (oldCfgDir == null)
			System.clearProperty("spirit.cfg.dir");
		else
			System.setProperty("spirit.cfg.dir", oldCfgDir);
	}

	@Before
	public void setUp() {
		calls.clear();
		failStart = false;
	}

	private SusiTransactionInstanceImpl instance(HandlerStack stack) throws Exception {
		// Takes the first transaction registered for the stack: tx, which has no stack attribute,
		// is found under HttpReceiving, and pp under PrePost.
		SusiTransactionImpl t = (SusiTransactionImpl) ((SusiServiceImpl) service).transactionsForStack(stack).get(0);
		return (SusiTransactionInstanceImpl) t.createTransactionInstance(new SusiTransactionDataImpl() {
		}, service, t, stl);
	}

	@Test
	public void testExceptionStopsHandlersAndReachesErrorCallBack() throws Exception {
		SusiTransactionInstanceImpl trans = instance(HandlerStack.HttpReceiving);
		trans.execute();
		// err is skipped in the normal run, h4 after the failing h3; the revert of h1 runs last
		Assert.assertEquals(Arrays.asList("h1", "h2", "h3", "err:1", "undo"), calls);
		// The thrown IllegalStateException is not stored itself but as the cause of the recorded
		// exception.
		Assert.assertTrue(trans.exceptions().get(0).getCause() instanceof IllegalStateException);
		Assert.assertTrue(trans.allExceptionsHandled());
	}

	@Test
	public void testPrePostPhases() throws Exception {
		// A stack with no transaction yields null, not an empty list.
		Assert.assertNull(((SusiServiceImpl) service).transactionsForStack(HandlerStack.SoapReceiving));
		SusiTransactionInstanceImpl trans = instance(HandlerStack.PrePost);
		// Runs only up to the POST phase, so only pre is logged and its undo does not run yet.
		trans.execute(PrePostHandlerStack.POST, false);
		Assert.assertEquals(Arrays.asList("pre"), calls);
		trans.execute();
		// The full run doesn't repeat pre; it runs post in the response phase and only then the
		// undo.
		Assert.assertEquals(Arrays.asList("pre", "post:rsp", "undo"), calls);
		Assert.assertFalse(trans.hasExceptions());
	}

	@Test
	public void testStartStopRestart() throws Exception {
		Probe probe = (Probe) service.getCI("probe");
		service.startMainService(stl);
		// Starting the service also starts its child probe, and stopping stops both.
		Assert.assertTrue(((SusiServiceImpl) service).started() && probe.started());
		service.stopMainService(stl, false);
		Assert.assertFalse(((SusiServiceImpl) service).started() || probe.started());
		failStart = true;
		try {
			service.startMainService(stl);
			Assert.fail("start should fail");
		} catch (CodeSystemException e) {
			// The exception from serviceStart surfaces as a CodeSystemException and leaves the
			// status FAILED.
			Assert.assertEquals("FAILED", ((SusiServiceImpl) service).status());
		}
		failStart = false;
		// A later start works again once failStart is cleared.
		service.startMainService(stl);
		Assert.assertEquals("STARTED", ((SusiServiceImpl) service).status());
		// Stopped at the end so the service is not left running for the other tests.
		service.stopMainService(stl);
	}
}
