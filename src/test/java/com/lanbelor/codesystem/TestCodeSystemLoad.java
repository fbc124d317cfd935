/*
 * Exercises the code-system loader end to end: each test writes XML files into a class-wide
 * temporary folder, which setUpBeforeClass makes the config directory, and then loads them by name
 * through the CSStoreImpl singleton. The three nested classes are registered under element names,
 * so the loader builds them from matching elements. TRoot and TProbe append to the shared inits
 * list from afterInitCS, which lets the test check the order of those calls. testFailedLoads also
 * rewrites one file and calls reloadChanged, which relies on write pushing the modification time
 * forward. Store and class model are static, so each test uses its own file names to keep loads
 * apart.
 */
package com.lanbelor.codesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.store.CSLoadInfo.CSLoadStatus;
import com.lanbelor.cs.store.CSStoreImpl;

/**
 * Loading of code systems from XML files: classes by element name, attributes, children, afterInitCS, paths, dump and failures.
 */
public class TestCodeSystemLoad {

	/**
	 * A class rule creates the folder once, before setUpBeforeClass runs, so its root can already
	 * be used there.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Static and shared by all loads; testTreeAttributesAndInit clears it right before its load so
	 * entries from earlier loads don't leak in.
	 */
	static List<String> inits = new ArrayList<String>();

	public static class TRoot extends CS {
		private static final long serialVersionUID = 1L;
		@Override
		public void afterInitCS() throws CodeSystemException {
			inits.add("root");
		}
	}

	public static class TProbe extends CI {
		private static final long serialVersionUID = 1L;
		@Override
		public void afterInitCS() throws CodeSystemException {
			inits.add(getKey());
		}
	}

	/**
	 * Any load that contains a Fail element fails with this exact message, which testFailedLoads
	 * compares verbatim.
	 */
	public static class TFail extends CI {
		private static final long serialVersionUID = 1L;
		@Override
		public void afterInitCS() throws CodeSystemException {
			throw new CodeSystemException("invalid probe");
		}
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Must be set before the first load, because write puts name.xml into this folder and load
		// finds it only there.
		System.setProperty("spirit.cfg.dir", dir.getRoot().getAbsolutePath());
		COBClassModel.instance().addClassDef("TRoot", TRoot.class, "test root");
		COBClassModel.instance().addClassDef("Probe", TProbe.class, "test item");
		COBClassModel.instance().addClassDef("Fail", TFail.class, "fails in afterInitCS");
	}

	private static File write(String name, String xml) throws Exception {
		File f = new File(dir.getRoot(), name + ".xml");
		// A file that does not exist yet reports 0 here.
		long before = f.lastModified();
		Files.writeString(f.toPath(), xml);
		// Puts the time at least 2000 ms after the previous one, so a rewrite moments later still
		// looks newer. Example: previous time t, rewrite in the same second gives t + 2000.
		f.setLastModified(Math.max(before + 2000, f.lastModified()));
		return f;
	}

	private static CS load(String name) throws Exception {
		// Repeated names return the cached instance, as the assertSame below shows.
		return (CS) CSStoreImpl.instance().getCS(name, null);
	}

	@Test
	public void testTreeAttributesAndInit() throws Exception {
		write("T1", "<TRoot><Probe key='a' codes=' 200, 201' flag='TRUE' n='7' empty=''><Probe key='a1'/>"
				+ "<!-- c --><CI key='a2' value='v&amp;w'/></Probe><Probe key='b'/></TRoot>");
		inits.clear();
		CS cs = load("T1");
		assertTrue(cs instanceof TRoot);
		assertEquals("T1", cs.getName());
		assertEquals(CSLoadStatus.SUCCESS, cs.getLoadInfo().getStatus());
		assertSame(cs, load("T1"));
		assertTrue(Arrays.asList(CSStoreImpl.instance().allLoadedCS()).contains("T1"));

		// children in document order, classes by element name, afterInitCS post-order
		CodeObject a = cs.getChilds().get(0);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(a.getKey(), cs.getChilds().get(1).getKey()));
		assertTrue(a instanceof TProbe);
		// CI is no registered test name and gives the plain CI class; the comment node is skipped,
		// so a2 sits at index 1.
		assertEquals(CI.class, a.getChilds().get(1).getClass());
		// a1 runs before its parent a and root runs last; a2 is a plain CI and records nothing.
		assertEquals(Arrays.asList("a1", "a", "b", "root"), inits);
		assertSame(cs, a.getChilds().get(0).getCS());
		assertSame(a, a.getChilds().get(0).getParent());

		// attributes, defaults and lists
		assertEquals("Probe", a.getElemName());
		assertEquals("v&w", a.getChilds().get(1).getValue());
		// The default "1" is ignored because the attribute exists; " 200, 201" splits at commas
		// and each entry is trimmed.
		assertEquals(Arrays.asList("200", "201"), a.getAttrValStrgList("codes", "1"));
		// A missing attribute falls back to the default string, which is split the same way.
		assertEquals(Arrays.asList("200", "201", "202"), a.getAttrValStrgList("none", "200,201,202"));
		// An empty attribute gives an empty array, while a missing one gives null.
		assertEquals(0, a.getAttrValStrgA("empty").length);
		assertNull(a.getAttrValStrgA("none"));
		assertTrue(a.getAttrValBool("flag", false));
		assertFalse(a.getAttrValBool("none", false));
		assertEquals(7, a.getAttrValInt("n", 0));
		assertEquals(3, a.getAttrValInt("none", 3));
		// An empty value is returned as it is; the default is used only when the attribute is
		// missing.
		assertEquals("", a.getAttrVal("empty", "d"));
		assertEquals("d", a.getAttrVal("none", "d"));
		try {
			a.getAttrValNotNull("none");
			fail("missing attribute accepted");
		} catch (CodeSystemItemNotFoundException e) {
		}

		// getCI reads the current key
		assertSame(a, cs.getCI("a"));
		// a1 is a grandchild, so the lookup covers only direct children.
		assertNull(cs.getCI("a1"));
		// The lookup reads the key attribute at call time, so the change takes effect at once.
		a.setAttribute("key", "z");
		assertSame(a, cs.getCINotNull("z"));
		a.setAttribute("key", "b");
		// Two children now share key b, which throws instead of returning the first match.
		try {
			cs.getCI("b");
			fail("ambiguous key accepted");
		} catch (CodeSystemException e) {
		}
		// Restores the key, because the paths checked below are built from it.
		a.setAttribute("key", "a");

		// paths and dump
		assertEquals("/a/a1", a.getChilds().get(0).buildCfgHierarchyInfo());
		// One line per node in document order, starting with "/" for the root.
		assertEquals("/\n/a\n/a/a1\n/a/a2\n/b\n", cs.printPathes());
		String dump = a.toString();
		assertTrue(dump, dump.startsWith("<" + TProbe.class.getName() + ">\n"));
		// toString writes XML with class names as element names and the value escaped again.
		assertTrue(dump, dump.contains("<com.lanbelor.codesystem.model.CI>") && dump.contains("<value>v&amp;w</value>"));
	}

	@Test
	public void testFailedLoads() throws Exception {
		// The Probe element is never closed, so the XML is malformed; a CS object is still
		// returned, marked FAILED, with no children.
		write("T2", "<TRoot><Probe key='a'></TRoot>");
		CS cs = load("T2");
		assertEquals(CSLoadStatus.FAILED, cs.getLoadInfo().getStatus());
		assertNotNull(cs.getLoadInfo().getError());
		assertTrue(cs.getChilds().isEmpty());

		// An exception from afterInitCS of a nested item fails the whole load, but the root is
		// still built as TRoot.
		write("T3", "<TRoot><Probe key='a'><Fail key='f'/></Probe></TRoot>");
		cs = load("T3");
		assertEquals(CSLoadStatus.FAILED, cs.getLoadInfo().getStatus());
		assertEquals("invalid probe", cs.getLoadInfo().getError().getMessage());
		assertTrue(cs instanceof TRoot);

		// a changed file is reloaded; on error the old instance stays, marked FAILED
		write("T4", "<TRoot><Probe key='a'/></TRoot>");
		CS old = load("T4");
		assertTrue(old.getLoadInfo().isSuccess());
		// A failing reload keeps the old instance and marks it not successful.
		write("T4", "<TRoot><Fail key='f'/></TRoot>");
		CSStoreImpl.instance().reloadChanged();
		assertSame(old, load("T4"));
		assertFalse(old.getLoadInfo().isSuccess());
		// A successful reload replaces the content, so the new child b is visible.
		write("T4", "<TRoot><Probe key='b'/></TRoot>");
		CSStoreImpl.instance().reloadChanged();
		cs = load("T4");
		assertEquals("b", cs.getChilds().get(0).getKey());
		assertTrue(cs.getLoadInfo().isSuccess());
		// With no T5 file the store returns null rather than throwing.
		assertNull(CSStoreImpl.instance().getCS("T5", null));
	}
}
