/*
 * Drives Main from its arguments. One test passes a comma-separated folder list in-process, then
 * checks the window title and waits for the background scan to fill the table with one row per
 * fixture, in argument order. The other starts a separate JVM with an unknown option and checks
 * the printed usage line and the exit code.
 */
package com.galvania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filePathSetsTheTitleAndScansEachFolder() throws Exception {
		File top = KinstallerTest.fixture("app64.exe", folder.newFolder("a"));
		File sub = KinstallerTest.fixture("app32.exe", folder.newFolder("b", "sub"));
		// The second entry is the parent of "sub", so the scan must descend a level to find
		// app32.exe.
		String dirs = top.getParent() + "," + sub.getParentFile().getParent();

		Main.main(new String[] {"-FILEPATH", dirs});
		assertTrue(Main.instance.getTitle(), Main.instance.getTitle().endsWith(" - Scanning -> " + dirs));
		DefaultTableModel model = (DefaultTableModel) Main.instance.getJTable().getModel();
		// This polls for up to ten seconds, since rows arrive from the scan asynchronously.
		for (int i = 0; i < 200 && model.getRowCount() < 2; i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList(
				Arrays.asList("Fixture Sixty-Four", "Galvania Test Works", top.getCanonicalPath(), "2.5.0.1"),
				Arrays.asList("Fixture Thirty-Two", "Thirty Two Ltd", sub.getCanonicalPath(), "1.0.3")),
				model.getDataVector());
	}

	@Test
	public void unknownArgumentPrintsUsageAndExits() throws Exception {
		// A child JVM keeps the expected exit from ending the test run; it uses the same native
		// library path, and its error output is discarded.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"-Djava.library.path=" + System.getProperty("java.library.path"), Main.class.getName(), "-bogus")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(java.getInputStream().readAllBytes()).trim();
		// Exit code 0 is expected even though the argument was rejected.
		assertEquals(0, java.waitFor());
		assertEquals("Unknown argument: -bogus, please provide -filePath [PATH]", out);
	}
}
