/*
 * Tests ConfigPropertiesUtils against the real ServletContext and ServletConfig of servlets in an
 * embedded Tomcat. It covers how the workspace is resolved from a workspace_loc init parameter or
 * from the context's temp dir, and how dev.properties maps bundles to class path entries. It also
 * covers parsing a bundle name out of an osgi.bundles entry and building a reference: URL. Each
 * Tomcat test calls newTomcat, then registers servlets, then calls tomcat.start. Only after start
 * do the servlets hold a context and config; stopTomcat tears the server down after each test.
 */
package org.eclipse.equinox.servletbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigPropertiesUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by newTomcat and read by stopTomcat; it stays null in tests that start no server.
	 */
	private Tomcat tomcat;

	/**
	 * The context that servlet() registers into; newTomcat must run first.
	 */
	private Context context;

	private void newTomcat(File baseDir) {
		tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getPath());
		// A root context with no document base, which is enough to obtain a ServletContext.
		context = tomcat.addContext("", null);
	}

	/** A servlet loaded on startup, so that Tomcat hands it its context and config. */
	private HttpServlet servlet(String name, String... initParameters) {
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;
		};
		Wrapper wrapper = Tomcat.addServlet(context, name, servlet);
		// initParameters must be name/value pairs, read two at a time.
		for (int i = 0; i < initParameters.length; i += 2)
			wrapper.addInitParameter(initParameters[i], initParameters[i + 1]);
		wrapper.setLoadOnStartup(1);
		return servlet;
	}

	@After
	public void stopTomcat() throws LifecycleException {
		// Null for the pure parsing tests, which start no server.
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static File workspaceOf(HttpServlet servlet) {
		return ConfigPropertiesUtils.getWorkspaceLocation(servlet.getServletContext(),
				servlet.getServletConfig());
	}

	@Test
	public void workspaceFromInitParameterOrTempDir() throws Exception {
		// File.equals compares paths, so the expected workspace is given in canonical form.
		File workspace = folder.newFolder("ws").getCanonicalFile();
		File other = folder.newFolder("other");
		// The context's temp dir lies under this base dir, so the workspace is found as the folder
		// that holds .metadata above it.
		newTomcat(new File(workspace, ".metadata/.plugins/tomcat"));
		HttpServlet plain = servlet("plain");
		// An empty workspace_loc counts as absent and falls back to the temp dir lookup.
		HttpServlet empty = servlet("empty", "workspace_loc", "");
		HttpServlet given = servlet("given", "workspace_loc", other.getPath());
		tomcat.start();
		assertEquals(workspace, workspaceOf(plain));
		assertEquals(workspace, workspaceOf(empty));
		// A non-empty parameter is used as the given path.
		assertEquals(other, workspaceOf(given));
	}

	@Test
	public void noWorkspaceWithoutMetadataAboveTempDir() throws Exception {
		newTomcat(folder.newFolder("base"));
		HttpServlet plain = servlet("plain");
		tomcat.start();
		// The base dir has no .metadata above it, so no workspace is found.
		assertNull(workspaceOf(plain));
	}

	@Test
	public void devPropertiesMapBundlesToClassPathEntries() throws Exception {
		newTomcat(folder.newFolder("base"));
		HttpServlet plain = servlet("plain");
		// bundleClassPathEntries is copied as the value for every bundle.
		HttpServlet entries = servlet("entries", "bundleClassPathEntries", "bin,lib");
		tomcat.start();
		File platform = folder.newFolder("platform");
		String[] bundles = { "a", "b.jar" };

		File file = ConfigPropertiesUtils.createDevProperties(platform, bundles, plain.getServletConfig());
		assertEquals(new File(platform, "dev.properties"), file);
		// Without bundleClassPathEntries each bundle maps to "bin"; the TreeMap sorts the keys so
		// the string is stable.
		assertEquals("{a=bin, b.jar=bin}", new TreeMap<>(read(file)).toString());
		// Writes the same dev.properties again, and it now holds the init parameter's value.
		ConfigPropertiesUtils.createDevProperties(platform, bundles, entries.getServletConfig());
		assertEquals("{a=bin,lib, b.jar=bin,lib}", new TreeMap<>(read(file)).toString());
	}

	private static Properties read(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void bundleNameFromReference() {
		// The name is what follows the last '/' or '\', with any "@..." suffix removed; the '@'
		// inside "u@x" is ignored because it comes before the last separator.
		assertEquals("b", ConfigPropertiesUtils.getBundleName("reference:file:/ws/b@start"));
		assertEquals("b", ConfigPropertiesUtils.getBundleName("reference:file:/u@x/ws/b@start"));
		assertEquals("b-1.0.jar", ConfigPropertiesUtils.getBundleName("C:\\ws\\b-1.0.jar"));
		assertEquals("b", ConfigPropertiesUtils.getBundleName("b@2:start"));
		assertEquals("b.jar", ConfigPropertiesUtils.getBundleName("b.jar"));
	}

	@Test
	public void referencedUrlOfFolder() throws IOException {
		File dir = folder.newFolder("dir");
		// A folder's URL ends in '/', and null gives the bare prefix.
		assertEquals("reference:file:" + dir.getAbsolutePath() + "/", ConfigPropertiesUtils.getReferencedURL(dir));
		assertEquals("reference:", ConfigPropertiesUtils.getReferencedURL(null));
	}
}
