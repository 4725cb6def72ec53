/*
 * Tests the AddIdComments tool, which reads resource ids from res/values/public.xml and appends "#
 * @type/name" comments after matching hex ids in smali files. The first two tests start main in a
 * child JVM through run, so exit codes and console output can be checked. The third calls patch
 * directly twice in this JVM with System.out redirected.
 */
package ru.solranor.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddIdCommentsTest {
	/**
	 * Only the first two entries put type before name. The third, with name first, is expected to
	 * be left out of the count, so its id stays untagged.
	 */
	private static final String PUBLIC_XML = "<resources>\n"
			+ "    <public type=\"string\" name=\"app_name\" id=\"0x7f0a0001\" />\n"
			+ "    <public type=\"layout\" name=\"main\" id=\"0x7f0b0002\" />\n"
			+ "    <public name=\"other_order\" type=\"id\" id=\"0x7f0c0003\" />\n"
			+ "</resources>\n";

	@TempDir
	Path tmp;

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * Starts a fresh JVM with this test's classpath, so the tool's exit code can be read without
	 * ending the test run. Stderr is merged into stdout, and output is read in full before waitFor
	 * so the child cannot stall on a full pipe. Returns {exit code, output}.
	 */
	private static String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AddIdComments.class.getName()));
		cmd.addAll(List.of(args));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] {String.valueOf(process.waitFor()), out};
	}

	@Test
	void mainTagsIdLinesInSmaliFolders() throws Exception {
		Path decoded = tmp.resolve("decoded");
		write(decoded.resolve("res/values/public.xml"), PUBLIC_XML);
		write(decoded.resolve("smali/com/example/A.smali"), ".class Lcom/example/A;\n"
				+ "    const v0, 0x7f0a0001\n"
				+ "    .array-data 4 0x7f0b0002 0x7f0a0001 .end\n"
				+ "    const v1, 0x7f0c0003");
		// The smali_classes2 folder is expected to be scanned just like smali.
		write(decoded.resolve("smali_classes2/B.smali"), "    const v0, 0x7f0b0002");
		String noId = ".class Lcom/example/C;\r\n    const v0, 0x1\r\n";
		// CRLF line endings and no known id, so the file must come back byte for byte unchanged.
		write(decoded.resolve("smali/com/example/C.smali"), noId);
		String outside = "    const v0, 0x7f0a0001\n";
		// This file sits outside any smali folder and must be left alone even though it holds a
		// known id.
		write(decoded.resolve("other/D.smali"), outside);

		String[] result = run(decoded.toString(), tmp.toString());

		assertEquals("0", result[0], result[1]);
		// The array-data line is expected to get one comment, placed after its last id and naming
		// that id's resource, ahead of .end.
		assertEquals(".class Lcom/example/A;\n"
				+ "    const v0, 0x7f0a0001 # @string/app_name\n"
				+ "    .array-data 4 0x7f0b0002 0x7f0a0001 # @string/app_name .end\n"
				+ "    const v1, 0x7f0c0003", Files.readString(decoded.resolve("smali/com/example/A.smali")));
		assertEquals("    const v0, 0x7f0b0002 # @layout/main", Files.readString(decoded.resolve("smali_classes2/B.smali")));
		assertEquals(noId, Files.readString(decoded.resolve("smali/com/example/C.smali")));
		assertEquals(outside, Files.readString(decoded.resolve("other/D.smali")));
		assertTrue(result[1].contains("Found 2 public items."), result[1]);
		assertTrue(result[1].contains("Processed \"" + File.separator + "smali_classes2" + File.separator + "B.smali\""), result[1]);
		// Three files sit in smali folders, yet the expected count is 2, so C, with nothing to
		// tag, must not be counted.
		assertTrue(result[1].contains("Processed smali files: 2."), result[1]);
		assertTrue(result[1].matches("(?s).*Time spent: \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\R.*"), result[1]);
	}

	@Test
	void wrongInputExitsWithOne() throws Exception {
		// A single path argument must be rejected.
		String[] result = run(tmp.toString());
		assertEquals("1", result[0]);
		assertTrue(result[1].contains("Invalid arguments, exit!"), result[1]);

		result = run(tmp.toString(), tmp.toString());
		assertEquals("1", result[0]);
		assertTrue(result[1].contains("File \"public.xml\" not found, exit!"), result[1]);

		// An empty resources element passes the file check but yields zero items.
		write(tmp.resolve("res/values/public.xml"), "<resources>\n</resources>\n");
		result = run(tmp.toString(), tmp.toString());
		assertEquals("1", result[0]);
		assertTrue(result[1].contains("Public items not found, exit!"), result[1]);
	}

	@Test
	void secondPatchCallCountsOnlyItsOwnFiles() throws Exception {
		// Each pass builds its own tree with two taggable files. The output is reset before each
		// call, so the final check sees only the second run and would read 4 if the count carried
		// over between calls.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (String name : new String[] {"first", "second"}) {
				Path decoded = tmp.resolve(name);
				write(decoded.resolve("res/values/public.xml"), PUBLIC_XML);
				write(decoded.resolve("smali/A.smali"), "const v0, 0x7f0a0001");
				write(decoded.resolve("smali/B.smali"), "const v0, 0x7f0b0002");
				out.reset();
				System.setOut(new PrintStream(out, true, "UTF-8"));
				AddIdComments.patch(null, tmp.toString(), decoded.toString(), null);
			}
		} finally {
			// Restores the real stdout even if a patch call throws.
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains("Processed smali files: 2."), out.toString("UTF-8"));
	}
}
