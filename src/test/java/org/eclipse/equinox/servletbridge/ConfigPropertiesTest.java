/*
 * Tests how ConfigProperties reads an osgi.bundles line from a temporary config.ini or from a
 * stream, and what it does with it. Entries starting with ${workspace_loc} become reference:file:
 * URLs under the given workspace. Spaces around entries are trimmed once anything is referenced.
 * Bundle names are collected from every reference: entry, and the dirty flag is set only when the
 * value was rewritten. Each test writes its own files in the per-test TemporaryFolder.
 */
package org.eclipse.equinox.servletbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigPropertiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a one-line config.ini holding only osgi.bundles; TemporaryFolder.newFile throws if
	 * the file already exists, so each test calls this at most once.
	 */
	private File configIni(String osgiBundles) throws IOException {
		File file = folder.newFile("config.ini");
		Files.write(file.toPath(), ("osgi.bundles=" + osgiBundles + "\n").getBytes("UTF-8"));
		return file;
	}

	@Test
	public void loadRewritesWorkspaceBundles() throws IOException {
		File workspace = folder.newFolder("ws");
		ConfigProperties config = new ConfigProperties();
		// Traced: "${workspace_loc}/a@start" becomes "reference:file:<ws>/a@start", "
		// reference:file:/x/b.jar@2:start " is only trimmed, and "c" stays as is and is not
		// counted as referenced.
		config.load(configIni("${workspace_loc}/a@start, reference:file:/x/b.jar@2:start ,c"), workspace);
		assertEquals("reference:file:" + workspace.getAbsolutePath() + "/a@start,reference:file:/x/b.jar@2:start,c",
				config.getProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY));
		assertArrayEquals(new String[] { "a", "b.jar" }, config.getReferencedBundles());
		// Dirty because the first entry was rewritten.
		assertTrue(config.isDirty());
	}

	@Test
	public void saveWritesRewrittenBundlesBack() throws IOException {
		File workspace = folder.newFolder("ws");
		File file = configIni("${workspace_loc}/a");
		ConfigProperties config = new ConfigProperties();
		config.load(file, workspace);
		// Writes the rewritten value back to the file load was given, which clears the dirty flag.
		config.save();
		assertFalse(config.isDirty());

		// The saved file holds reference: entries alone: referenced, but nothing to save.
		ConfigProperties reloaded = new ConfigProperties();
		reloaded.load(file, workspace);
		assertEquals("reference:file:" + workspace.getAbsolutePath() + "/a",
				reloaded.getProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY));
		assertArrayEquals(new String[] { "a" }, reloaded.getReferencedBundles());
		assertFalse(reloaded.isDirty());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void bundlesWithoutReferencesStayAsReadAndStreamLoadCannotSave() throws IOException {
		ConfigProperties config = new ConfigProperties();
		// A stream has no file behind it, so there is nothing save could write to.
		config.load(new ByteArrayInputStream("osgi.bundles=a, b@start \n".getBytes("UTF-8")),
				folder.getRoot());
		// With no reference: entry the value is kept exactly as Properties read it, inner and
		// trailing spaces included.
		assertEquals("a, b@start ", config.getProperty(ConfigProperties.OSGI_BUNDLES_PROPERTY));
		assertEquals(0, config.getReferencedBundles().length);
		assertFalse(config.isDirty());
		// The expected UnsupportedOperationException must come from this call, so all the
		// assertions above have to pass first.
		config.save();
	}
}
