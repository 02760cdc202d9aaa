/*
 * Checks that the static Version getters read each string of a PE version resource. A missing
 * string, a non-PE file, a truncated image or a file that does not exist must each give "" rather
 * than an exception.
 */
package com.galvania.installer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsEachStringOfTheVersionResource() {
		String file = "src/test/resources/app64.exe";
		assertEquals("Galvania Test Works", Version.getCompanyName(file));
		assertEquals("Fixture Sixty-Four", Version.getProductName(file));
		assertEquals("fix64", Version.getInternalName(file));
		assertEquals("app64.exe", Version.getOriginalFileName(file));
		assertEquals("2.5.0.1", Version.getVersion(file));
		assertEquals("Fixture Thirty-Two", Version.getProductName("src/test/resources/app32.exe"));
	}

	@Test
	public void givesBlankWhereThereIsNoSuchString() throws Exception {
		File text = folder.newFile("x.exe");
		Files.write(text.toPath(), "not a PE image".getBytes());
		// the headers of a PE image without the resource section they point to
		File cut = folder.newFile("cut.exe");
		// Arrays.copyOf keeps only the first 0x800 bytes of the fixture.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("src/test/resources/app64.exe")), 0x800));

		// app32.exe has a product name but no internal name, so only the missing entry is blank.
		assertEquals("", Version.getInternalName("src/test/resources/app32.exe"));
		assertEquals("", Version.getProductName(text.getPath()));
		assertEquals("", Version.getProductName(cut.getPath()));
		// The file is never created, and the getter must still return "".
		assertEquals("", Version.getProductName(new File(folder.getRoot(), "none.exe").getPath()));
	}
}
