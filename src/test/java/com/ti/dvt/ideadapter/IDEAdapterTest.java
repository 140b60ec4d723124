/*
 * Boots an Equinox framework with the settings of target/launch/config.ini and bundles from
 * target/bundles, then checks the com.ti.dvt.ideadapter bundle only through reflection on classes
 * it loads. Each test gets a fresh instance area and configuration area in a temporary folder, so
 * no saved selections carry over between tests. Tests stop and restart the bundle to check that
 * selections are saved to a file under the instance area, that the "scripting" property blocks
 * registering, loading and saving, and that a corrupt file is removed.
 */
package com.ti.dvt.ideadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * Starts Equinox as target/launch/config.ini does, and drives the plug-in through its bundle
 */
public class IDEAdapterTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private Bundle m_bundle;

	@Before
	public void start() throws Exception {
		Properties config = new Properties();
		try (Reader reader = new FileReader("target/launch/config.ini")) {
			config.load(reader);
		}
		Map<String, String> props = new HashMap<String, String>();
		// Entries from a loaded properties file are Strings, so the casts hold.
		config.forEach((key, value) -> props.put((String) key, (String) value));
		props.put("osgi.syspath", new File("target/bundles").getAbsolutePath());
		props.put("osgi.instance.area", m_folder.getRoot().getPath());
		// A separate new folder keeps the configuration area apart from the instance area, which
		// file() checks.
		props.put("osgi.configuration.area", m_folder.newFolder().getPath());
		// Framework settings then come only from this map, not from JVM system properties.
		props.put("osgi.framework.useSystemProperties", "false");
		EclipseStarter.setInitialProperties(props);
		// If no bundle matches, m_bundle stays null and every test fails on first use.
		for (Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles()) {
			if (bundle.getSymbolicName().equals("com.ti.dvt.ideadapter")) {
				m_bundle = bundle;
			}
		}
	}

	@After
	public void stop() throws Exception {
		// Cleared here as well, so a test that fails midway cannot leave scripting on for the next
		// one.
		System.clearProperty("scripting");
		EclipseStarter.shutdown();
	}

	@Test
	public void listSkipsClassesThatAreNoAdapters() throws Exception {
		Object[] adapters = (Object[]) call(list(), "getIDEAdapterList");
		assertEquals(1, adapters.length);
		assertEquals("sample.SampleAdapter", adapters[0].getClass().getName());
	}

	@Test
	public void startRegistersWithNothingSelected() throws Exception {
		assertSame(plugin(), list());
		// -1 stands for no selection.
		assertEquals(-1, call(list(), "getIDESelection"));
		assertEquals(-1, call(list(), "getIDEBoardSelection"));
	}

	@Test
	public void selectionsAreSavedOnStopAndLoadedOnStart() throws Exception {
		call(list(), "setIDESelection", 2);
		call(list(), "setIDEBoardSelection", 3);
		// Stopping is expected to write the file that file() names.
		m_bundle.stop();
		assertTrue(file().exists());
		m_bundle.start();
		assertSame(plugin(), list());
		assertEquals(2, call(plugin(), "getIDESelection"));
		assertEquals(3, call(plugin(), "getIDEBoardSelection"));
	}

	@Test
	public void scriptingNeitherRegistersNorLoadsNorSaves() throws Exception {
		call(list(), "setIDESelection", 2);
		m_bundle.stop();
		System.setProperty("scripting", "true");
		m_bundle.start();
		// Under scripting the manager must not point at the restarted plug-in.
		assertNotSame(plugin(), list());
		assertEquals(-1, call(plugin(), "getIDESelection"));
		m_bundle.stop();
		System.clearProperty("scripting");
		m_bundle.start();
		// The file from the first stop outlived the scripting run, so 2 comes back.
		assertEquals(2, call(plugin(), "getIDESelection"));
	}

	@Test
	public void corruptFileIsDeletedOnStart() throws Exception {
		// Stopping before writing keeps the plug-in's own save from replacing the corrupt text.
		m_bundle.stop();
		Files.writeString(file().toPath(), "corrupt");
		m_bundle.start();
		assertFalse(file().exists());
		assertEquals(-1, call(plugin(), "getIDESelection"));
	}

	private File file() {
		return new File(m_folder.getRoot(), ".metadata/.plugins/com.ti.dvt.ideadapter/IDEAdapterMgr.xml");
	}

	private Object list() throws Exception {
		return call(m_bundle.loadClass("com.ti.dvt.ideadapter.IDEAdapterManager"), "getIDEAdapterManagerList");
	}

	private Object plugin() throws Exception {
		return call(m_bundle.loadClass("com.ti.dvt.ideadapter.activator.Activator"), "getDefault");
	}

	/** Calls a public method of the object, or a static one of the class, by name. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// For a static method, invoke ignores the target object.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// The first public method with the name wins, with no overload matching; int results come
		// back boxed, matching the boxed literals in the assertions.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
