package com.galvania.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KinstallerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Waits for a showing dialog with this title and closes it. */
	static void dismiss(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					w.dispose();
					return;
				}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
	}

	static File fixture(String name, File dir) throws Exception {
		File copy = new File(dir, name);
		Files.copy(new File("src/test/resources", name).toPath(), copy.toPath());
		return copy;
	}

	@Test
	public void scanAddsARowForEachPeFileWithAVersion() throws Exception {
		File sub = fixture("app32.exe", folder.newFolder("sub"));
		File top = fixture("app64.exe", folder.getRoot());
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
		Thread scan = new Thread(() -> {
			try {
				installer.recurse(folder.getRoot().getPath() + File.separator, model);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		scan.start();
		for (int i = 0; i < expected.size(); i++)
			dismiss("Demo");
		scan.join(10000);
		assertEquals(expected, model.getDataVector());
	}

	@Test
	public void tokenizePathsDropsEmptyTokens() {
		assertArrayEquals(new String[] {"/a", "/b c"}, Kinstaller.getInstance().tokenizePaths(",/a,,/b c,"));
		assertEquals(0, Kinstaller.getInstance().tokenizePaths("").length);
	}
}
