/*
 * Loads a launcher properties file and rewrites its osgi.bundles list so that entries starting
 * with the workspace wildcard point at a concrete workspace URL. Loading runs the rewrite and
 * records the names of the bundles that are referenced or workspace-relative, so callers can read
 * them afterwards. A rewrite marks the object dirty. After a file-based load, save() writes every
 * property back to the same file and clears that flag.
 */
package org.eclipse.equinox.servletbridge;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigProperties extends Properties {

	private static final long serialVersionUID = 1402607628806306670L;

	public static final String OSGI_BUNDLES_PROPERTY = "osgi.bundles";

	public static final String WORKSPACE_LOC_WILDCARD = "${workspace_loc}/"; //$NON-NLS-1$

	private static final String SEPARATOR = ","; //$NON-NLS-1$

	/**
	 * Holds the names collected by the last osgi.bundles rewrite. It stays empty if the property
	 * is missing or needs no processing.
	 */
	private String[] referencedBundles = ConfigPropertiesUtils.EMPTY_STRING_ARRAY;

	/**
	 * Set only by load(File, File). save() refuses to run while it is null, so a stream-only load
	 * cannot be saved.
	 */
	private File configFile;

	private boolean dirty = false;

	public synchronized void load(File configFile, File workspaceLocation)
			throws IOException {
		// The file is stored before it is opened, so save() targets this path even if reading
		// later fails.
		this.configFile = configFile;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(configFile));
			load(is, workspaceLocation);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void load(InputStream inStream, File workspaceLocation)
			throws IOException {
		super.load(inStream);
		// The rewrite runs after every load, so it sees the merged property set.
		processOSGIBundlesIfNeeded(workspaceLocation);
	}

	private void processOSGIBundlesIfNeeded(File workspaceLocation) {
		String osgiBundles = super
				.getProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY);
		if (ConfigPropertiesUtils.isEmpty(osgiBundles))
			return;
		boolean hasOneBundleWithWorkspaceLoc = osgiBundles
				.indexOf(WORKSPACE_LOC_WILDCARD) != -1;// user
														// use
														// ${workspace_loc}/
														// in
														// config.ini
		boolean process = hasOneBundleWithWorkspaceLoc
				|| osgiBundles.indexOf(ConfigPropertiesUtils.REFERENCE_SCHEME) != -1;
		if (!process)
			return;

		// The wildcard "${workspace_loc}/" becomes, for example, "reference:file:/ws/". An
		// existing directory's URL ends in a slash, so the separator is kept.
		String workspaceLocationValue = (hasOneBundleWithWorkspaceLoc ? ConfigPropertiesUtils
				.getReferencedURL(workspaceLocation) : null);
		processOSGIBundles(osgiBundles, workspaceLocationValue);
	}

	/*
	 * Process bundles file every reference file before saving back the
	 * information
	 */
	private void processOSGIBundles(String osgiBundles,
			String workspaceLocationValue) {
		StringBuffer newOSGIBundles = new StringBuffer();
		List referencedBundlesList = new ArrayList();
		String referencedBundleName = null;
		String bundleConfig = null;
		// Entries are trimmed and rejoined with a bare comma. "a, b" is therefore stored as "a,b"
		// even when nothing else changes.
		String[] bundleConfigs = osgiBundles.split(SEPARATOR);
		for (int i = 0; i < bundleConfigs.length; i++) {
			bundleConfig = bundleConfigs[i].trim();
			referencedBundleName = null;
			if (bundleConfig.startsWith(ConfigPropertiesUtils.REFERENCE_SCHEME)) {
				// The name is taken before any replacement, so both entry kinds give the same kind
				// of name. For example, "${workspace_loc}/b@start" yields "b".
				referencedBundleName = ConfigPropertiesUtils
						.getBundleName(bundleConfig);
			} else if (bundleConfig.startsWith(WORKSPACE_LOC_WILDCARD)) {
				referencedBundleName = ConfigPropertiesUtils
						.getBundleName(bundleConfig);
				bundleConfig = bundleConfig.replace(WORKSPACE_LOC_WILDCARD,
						workspaceLocationValue);
				// Only wildcard substitution marks the properties dirty. Reference entries are
				// recorded but left as written.
				dirty = true;
			}

			if (referencedBundleName != null)
				referencedBundlesList.add(referencedBundleName);
			if (i > 0)
				newOSGIBundles.append(SEPARATOR);
			newOSGIBundles.append(bundleConfig);
		}
		referencedBundles = (String[]) referencedBundlesList
				.toArray(ConfigPropertiesUtils.EMPTY_STRING_ARRAY);

		super.setProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY,
				newOSGIBundles.toString());
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public String[] getReferencedBundles() {
		return referencedBundles;
	}

	public void save() throws IOException {
		if (configFile == null)
			throw new UnsupportedOperationException(
					"config.ini file is null."); //$NON-NLS-1$
		OutputStream out = null;
		try {
			out = new FileOutputStream(configFile);
			super.store(out, ""); //$NON-NLS-1$
		} finally {
			if (out != null) {
				out.close();
			}
		}
		// The flag is cleared only after the store and close succeed. A failed write leaves it
		// set.
		dirty = false;
	}

}
