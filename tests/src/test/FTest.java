/*
 * Checks the F helpers that content assist rests on: splitting and joining strings, picking every
 * nth array element, splitting file names, reading text and zipping a folder, each with small
 * literal inputs.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** The rules of F that content assist rests on, as their comments give them. */
public class FTest {
	@Test
	void stringAndListRules() {
		// Empty parts are kept, both between two separators and at either end.
		assertEquals(List.of("a", "", "b"), F.explode("a..b", "."));
		assertEquals(List.of("", "a", ""), F.explode(".a.", "."));
		assertEquals("a-b-c", F.join(List.of("a", "b", "c"), "-"));
		assertEquals("", F.join(new ArrayList<String>(), "-"));
		// A step of 2 from index 0 takes elements 0 and 2, which are the types of type and name
		// pairs.
		Object[] types = F.getEach(new String[] { "t1", "v1", "t2", "v2" }, 2, 0);
		assertArrayEquals(new String[] { "t1", "t2" }, (String[]) types);
		// The name ends at the first dot, and the extension is the part after it up to the next
		// dot.
		assertEquals("a", F.getFilename("a.tar.gz"));
		assertEquals("name", F.getFilename("name"));
		assertEquals("tar", F.getFileExtension("a.tar.gz"));
		assertEquals("", F.getFileExtension("name"));
	}

	@Test
	void fileRules() throws Exception {
		Path folder = Files.createTempDirectory("nff");
		Files.writeString(folder.resolve("x.txt"), "one\ntwo");
		Files.writeString(folder.resolve("y.java"), "class Y {}");
		// Every line, the last one included, comes back ending in \r\n.
		assertEquals("one\r\ntwo\r\n", F.readFileToString(folder.resolve("x.txt").toFile()));
		// Files at the top of the folder are stored under their bare names, so y.java is found by
		// that entry name.
		File zipped = F.zipFolder(folder.toString());
		try (ZipFile zip = new ZipFile(zipped)) {
			assertEquals(2, zip.size());
			assertEquals("class Y {}", new String(zip.getInputStream(zip.getEntry("y.java")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
