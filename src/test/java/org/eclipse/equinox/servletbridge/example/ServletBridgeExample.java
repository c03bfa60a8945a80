/*
 * Runs the whole startup sequence from a servlet's init inside an embedded Tomcat. The servlet
 * resolves the workspace, loads platform/config.ini with workspace bundles rewritten, and saves
 * the file only if that changed it. It then writes dev.properties for the referenced bundles. main
 * registers that one servlet with load on startup, starts Tomcat so that init runs, and then shuts
 * down again at once.
 */
package org.eclipse.equinox.servletbridge.example;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.equinox.servletbridge.ConfigProperties;
import org.eclipse.equinox.servletbridge.ConfigPropertiesUtils;

/**
 * Runs the library from a servlet's init in an embedded Tomcat 9 whose base dir lies in the
 * workspace's .metadata. Arguments: {@code <workspace> <platform> [name=value ...]}, the last being
 * the servlet's init parameters.
 */
public class ServletBridgeExample {

	static class BridgeServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		/**
		 * Folder that holds config.ini and receives dev.properties.
		 */
		private final File platform;

		BridgeServlet(File platform) {
			this.platform = platform;
		}

		@Override
		public void init() throws ServletException {
			// May be null if neither workspace_loc nor a .metadata folder above the temp dir is
			// found; it is passed on as is.
			File workspace = ConfigPropertiesUtils.getWorkspaceLocation(getServletContext(), getServletConfig());
			System.out.println("workspace: " + workspace);
			ConfigProperties config = new ConfigProperties();
			File configIni = new File(platform, "config.ini");
			try {
				config.load(configIni, workspace);
				System.out.println("osgi.bundles: " + config.getProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY));
				System.out.println("referenced bundles: " + Arrays.toString(config.getReferencedBundles()));
				// Saving only when dirty leaves the file untouched on later starts, once its
				// entries are already reference: URLs.
				if (config.isDirty()) {
					config.save();
					System.out.println("saved " + configIni);
				}
			} catch (IOException e) {
				// init may throw only ServletException, so the IOException is wrapped, which fails
				// this servlet's startup.
				throw new ServletException(e);
			}
			// Runs whether or not a save happened, using the bundle names collected by load.
			File devProperties = ConfigPropertiesUtils.createDevProperties(platform,
					config.getReferencedBundles(), getServletConfig());
			System.out.println("dev.properties: " + devProperties);
		}
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Puts Tomcat's base, and so the context's temp dir, inside the workspace's .metadata,
		// where getWorkspaceLocation looks.
		tomcat.setBaseDir(new File(args[0], ".metadata/.plugins/tomcat").getPath());
		Context context = tomcat.addContext("", null);
		Wrapper wrapper = Tomcat.addServlet(context, "bridge", new BridgeServlet(new File(args[1])));
		for (int i = 2; i < args.length; i++) {
			// Splits at the first '=', so a value may itself contain '='.
			int equals = args[i].indexOf('=');
			wrapper.addInitParameter(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		wrapper.setLoadOnStartup(1);
		tomcat.start();
		// Stopped straight after start: the servlet never serves a request, and all the work
		// happens in init.
		tomcat.stop();
		tomcat.destroy();
	}
}
