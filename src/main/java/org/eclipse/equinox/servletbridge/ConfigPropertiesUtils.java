/*
 * Helper routines for the servlet bridge launcher. They build "reference:" URLs, pull bundle names
 * out of osgi.bundles entries, and find the workspace directory. The workspace comes from an init
 * parameter, or else from the container's temp directory. They also write a dev.properties file
 * that maps each referenced bundle name to the same bundle classpath entries.
 */
package org.eclipse.equinox.servletbridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ConfigPropertiesUtils {
	
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	public static final String REFERENCE_SCHEME = "reference:"; //$NON-NLS-1$
	
	public static final String FILE_SCHEME = "file:"; //$NON-NLS-1$
	
	private static final String BUNDLE_CLASSPATH_ENTRIES_PARAM = "bundleClassPathEntries"; //$NON-NLS-1$
	
	private static final String DEFAULT_CLASSPATH_ENTRIES = "bin"; //$NON-NLS-1$
	
	private static final String WORKSPACE_LOC_PARAM = "workspace_loc";//$NON-NLS-1$
		
	private static final String METADATA_FOLDER = ".metadata"; //$NON-NLS-1$
	
	private static final String DEV_PROPERTIES_FILE="dev.properties"; //$NON-NLS-1$
	
	private static final String START_OPTION_TOKEN = "@";//$NON-NLS-1$
	
	private static final String SLASH_TOKEN = "/";//$NON-NLS-1$
	
	private static final String BACKSLASH_TOKEN = "\\";//$NON-NLS-1$
	

	public static String getReferencedURL(File file) {
		StringBuffer workspaceLocationValue = new StringBuffer(
				ConfigPropertiesUtils.REFERENCE_SCHEME);
		if (file != null)
			try {
				// If file is null or the URL cannot be formed, the result is just "reference:".
				workspaceLocationValue.append(file.toURL().toExternalForm());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		return workspaceLocationValue.toString();

	}

	/*
	 * Retrieve the name of the bundle from a reference. Example
	 * {reference:}C:/workspace/bundle => will return bundle
	 * {reference:}file:/C:/workspace/bundle-1.0.0.jar@start => will return
	 * bundle-1.0.0.jar
	 */
	public static String getBundleName(String bundleConfig) {
		int slashIndex = bundleConfig.lastIndexOf(SLASH_TOKEN);
		int backslashIndex = bundleConfig.lastIndexOf(BACKSLASH_TOKEN);
		int startIndex = 0;
		if (slashIndex != -1 || backslashIndex != -1) {
			// The later of the two separators wins, so mixed paths like "C:\ws/b" still yield "b".
			startIndex = slashIndex > backslashIndex ? slashIndex : backslashIndex;
			startIndex++;
		}
		// The first @ after the name's start ends the name and drops the start options. Without
		// one, the name runs to the end.
		int endIndex = bundleConfig.indexOf(START_OPTION_TOKEN, startIndex);
		// With no separator, startIndex stays 0, and the whole prefix, including any "reference:",
		// becomes part of the name.
		if (endIndex == -1) {
			endIndex = bundleConfig.length();
		}
		return bundleConfig.substring(startIndex, endIndex);
	}

	/*
	 * Retrieve the workspace.loc value
	 */
	public static File getWorkspaceLocation(ServletContext context,
			ServletConfig config) {
		return getWorkspaceLocation(context,
				config.getInitParameter(WORKSPACE_LOC_PARAM));
	}

	/*
	 * Retrieve the workspace.loc value
	 */
	public static File getWorkspaceLocation(ServletContext context,
			String workspaceLocationParam) {
		if (!isEmpty(workspaceLocationParam)) {
			// A non-empty parameter is used as is and is not checked to exist.
			return new File(workspaceLocationParam);
		}

		// try to compute workspace.loc from ServletContext
		File workspaceLocation = null;
		File servletTemp = (File) context
				.getAttribute("javax.servlet.context.tempdir"); //$NON-NLS-1$
		// The walk starts at the temp directory's parent, so the temp directory's own name is
		// never tested.
		File parent = servletTemp.getParentFile();
		while (parent != null) {
			// The loop keeps climbing after a match, so the outermost ".metadata" ancestor wins.
			// For example, /ws/.metadata/.plugins/x/tmp gives /ws. If no ancestor matches, the
			// result is null.
			if (METADATA_FOLDER.equals(parent.getName())) {
				workspaceLocation = parent.getParentFile();
			}
			parent = parent.getParentFile();
		}
		return workspaceLocation;
	}

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}
	
	public static File createDevProperties(File platformDirectory, String[] referencedBundles,
			ServletConfig config) {
		return createDevProperties(platformDirectory, referencedBundles, config
				.getInitParameter(ConfigPropertiesUtils.BUNDLE_CLASSPATH_ENTRIES_PARAM));
	}

	public static File createDevProperties(File platformDirectory,String[] referencedBundles,
			String classPathEntries) {
		// Both a missing and an empty parameter fall back to "bin".
		if (isEmpty(classPathEntries))
			classPathEntries = DEFAULT_CLASSPATH_ENTRIES;
		File devPropertiesFile = new File(platformDirectory, DEV_PROPERTIES_FILE);
		Properties devProperties = new Properties();
		// Every bundle gets the same value. Duplicate names collapse into a single key.
		for (int i = 0; i < referencedBundles.length; i++) {
			devProperties.setProperty(referencedBundles[i], classPathEntries);
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(devPropertiesFile);
			devProperties.store(out, ""); //$NON-NLS-1$
		} catch (IOException e) {
			// Write errors are only printed. The file handle is returned either way.
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return devPropertiesFile;
	}
	

}
