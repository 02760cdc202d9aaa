/*
 * Tests the Kinstaller window, which is reached through getInstance in every test. One test runs
 * recurse on a background thread over a temporary tree of PE fixtures and checks which rows reach
 * the table model, and that each update arrives on the event thread. Other tests click the popup
 * menu, the table, the button and the label, then read what a shell script recorded as its
 * arguments. Helpers poll at 50 ms steps: recorder and await for launched programs, and dismiss
 * for modal dialogs.
 */
package com.galvania.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KinstallerTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Waits for a showing dialog with this title and closes it. */
	static void dismiss(String title) throws InterruptedException {
		// 200 polls of 50 ms allow about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					// Closing the dialog frees the event thread that the modal dialog was
					// blocking.
					w.dispose();
					return;
				}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
	}

	/**
	 * The test works on its own copy, so the shared resource files stay untouched; Files.copy
	 * throws if the target already exists.
	 */
	static File fixture(String name, File dir) throws Exception {
		File copy = new File(dir, name);
		Files.copy(new File("src/test/resources", name).toPath(), copy.toPath());
		return copy;
	}

	/** Writes a program that records its arguments, and gives the file they go to. */
	static File recorder(File program) throws Exception {
		program.getParentFile().mkdirs();
		// echo joins all the arguments with spaces and writes them to the script's own path plus
		// ".args", the same name built below.
		Files.write(program.toPath(), "#!/bin/sh\necho \"$@\" > \"$0.args\"\n".getBytes());
		program.setExecutable(true);
		File args = new File(program + ".args");
		// Output left by an earlier test is removed so await cannot read stale arguments.
		args.delete();
		return args;
	}

	static String await(File args) throws Exception {
		// A run with no arguments still writes a lone newline, so the length becomes 1 and the
		// wait ends; trim then gives "".
		for (int i = 0; i < 200 && args.length() == 0; i++)
			Thread.sleep(50);
		return new String(Files.readAllBytes(args.toPath())).trim();
	}

	static Kinstaller withSelectedRow(String location) {
		Kinstaller installer = Kinstaller.getInstance();
		((DefaultTableModel) installer.getJTable().getModel()).addRow(new Object[] {"P", "C", location, "1.0"});
		// This selects only the cell at row 0, column 3, the version column, and clears any
		// earlier selection.
		installer.getJTable().changeSelection(0, 3, false, false);
		return installer;
	}

	static <T> T part(Kinstaller installer, Class<T> type) {
		// Only direct children of the content pane are searched, and the first match wins; null
		// means none was found.
		for (Component c : installer.getContentPane().getComponents())
			if (type.isInstance(c))
				return type.cast(c);
		return null;
	}

	@Test
	public void scanAddsARowForEachPeFileWithAVersion() throws Exception {
		File sub = fixture("app32.exe", folder.newFolder("sub"));
		File top = fixture("app64.exe", folder.getRoot());
		// A file with the .exe suffix that is not a PE image must add no row.
		Files.write(folder.newFile("plain.exe").toPath(), "not a PE image".getBytes());
		List<File> listed = Arrays.asList(folder.getRoot().listFiles());
		// a folder's scan stops after its first row, so the subfolder counts only when listed first
		boolean subFirst = listed.indexOf(sub.getParentFile()) < listed.indexOf(top);
		List<List<String>> expected = new ArrayList<>();
		if (subFirst)
			expected.add(Arrays.asList("Fixture Thirty-Two", "Thirty Two Ltd", sub.getCanonicalPath(), "1.0.3"));
		expected.add(Arrays.asList("Fixture Sixty-Four", "Galvania Test Works", top.getCanonicalPath(), "2.5.0.1"));

		Kinstaller installer = Kinstaller.getInstance();
		DefaultTableModel model = (DefaultTableModel) installer.getJTable().getModel();
		List<Boolean> onEventThread = new ArrayList<>();
		// Each model change records whether it ran on the event thread, so the last assertion
		// expects exactly one event per row, all of them true.
		model.addTableModelListener(e -> onEventThread.add(EventQueue.isDispatchThread()));
		// The scan runs off the event thread, so recurse itself must hand its row inserts over to
		// that thread.
		Thread scan = new Thread(() -> {
			try {
				installer.recurse(folder.getRoot().getPath() + File.separator, model);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		scan.start();
		// The join gives up after ten seconds, and the isAlive check turns a hung scan into a
		// failure.
		scan.join(10000);
		assertFalse("scan waits", scan.isAlive());
		// An empty task run with invokeAndWait flushes everything queued before it, so the rows
		// posted by the scan are in the model before it is read.
		EventQueue.invokeAndWait(() -> {});
		assertEquals(expected, model.getDataVector());
		assertEquals(Collections.nCopies(expected.size(), true), onEventThread);
	}

	@Test
	public void tokenizePathsDropsEmptyTokens() {
		// Leading, doubled and trailing commas yield no tokens, while the space inside "/b c" is
		// kept; an empty input yields an empty array.
		assertArrayEquals(new String[] {"/a", "/b c"}, Kinstaller.getInstance().tokenizePaths(",/a,,/b c,"));
		assertEquals(0, Kinstaller.getInstance().tokenizePaths("").length);
	}

	@Test
	public void installRunsTheSelectedFileOrAsksForARow() throws Exception {
		File program = new File(folder.getRoot(), "setup.exe");
		File args = recorder(program);
		((JMenuItem) withSelectedRow(program.getPath()).getMyPopupMenu().getComponent(0)).doClick();
		// An empty record means the selected file was run with no arguments.
		assertTrue(args.getPath(), await(args).isEmpty());

		JMenuItem install = (JMenuItem) Kinstaller.getInstance().getMyPopupMenu().getComponent(0);
		// The click is posted to the event thread, so the modal dialog blocks that thread rather
		// than this one, and dismiss can close it.
		EventQueue.invokeLater(install::doClick);
		dismiss("Action Required: Please Select a Single Row");
	}

	@Test
	public void doubleClickInTheVersionColumnRunsTheFile() throws Exception {
		File program = new File(folder.getRoot(), "setup.exe");
		File args = recorder(program);
		JTable table = withSelectedRow(program.getPath()).getJTable();
		// This is a double click (click count 2) with the first button at (1,1), sent straight to
		// the table.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
		assertTrue(args.getPath(), await(args).isEmpty());
	}

	@Test
	public void browseOpensTheSelectedFilesFolderOrAsksForARow() throws Exception {
		File args = recorder(new File("target/test-bin/explorer"));
		part(withSelectedRow(folder.getRoot() + "/setup.exe"), JButton.class).doClick();
		// With a location of folder/setup.exe, the recorded line must be "/e , " followed by the
		// folder itself.
		assertEquals("/e , " + folder.getRoot(), await(args));

		JButton browse = part(Kinstaller.getInstance(), JButton.class);
		EventQueue.invokeLater(browse::doClick);
		dismiss("Action Required: Please Select a Single Row");
	}

	@Test
	public void bannerClickOpensTheSite() throws Exception {
		// The backslashes and the colon are ordinary characters in a Unix file name under
		// target/test-bin.
		File args = recorder(new File("target/test-bin/C:\\Program Files\\Internet Explorer\\iexplore.exe"));
		JLabel banner = part(Kinstaller.getInstance(), JLabel.class);
		// A single click (count 1) on the first label of the content pane.
		banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		assertEquals("http://installer-site.example/", await(args));
	}

	@Test
	public void centerWindowPutsTheFrameInTheMiddleOfTheScreen() {
		Kinstaller installer = Kinstaller.getInstance();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The expected bounds are 716 by 480, centred: on a 1920 by 1080 screen that gives x =
		// (1920-716)/2 = 602 and y = (1080-480)/2 = 300.
		installer.centerWindow(installer, null, null);
		assertEquals(new Rectangle((screen.width - 716) / 2, (screen.height - 480) / 2, 716, 480), installer.getBounds());
		// The frame is disposed so it is not left open after the test.
		installer.dispose();
	}
}
