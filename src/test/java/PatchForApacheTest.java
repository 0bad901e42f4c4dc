/*
 * Runs PatchForApache end to end, each time as a separate java process started in a temporary work
 * folder. INFOHOME is passed as a system property and the user's answers are piped in on standard
 * input. setUp builds a small Apache home and a gzipped tar patch. Each test then applies a patch
 * number or rolls it back, and checks file contents, the backups under info/backup/vpatch_N and
 * the log files written there. run stores the combined process output in a shared field, so any
 * check on output must follow the run it belongs to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarEntry;
import com.ice.tar.TarHeader;
import com.ice.tar.TarOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts PatchForApache in its own JVM, as a user does, with its answers on standard input.
 */
public class PatchForApacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File apacheHome;
	private File infoHome;
	private File workDir;
	private File patch;
	private String output;

	@Before
	public void setUp() throws Exception {
		apacheHome = tmp.newFolder("apache");
		// Only a path: unlike apacheHome, the info folder is not created here.
		infoHome = new File(tmp.getRoot(), "info");
		workDir = tmp.newFolder("work");
		patch = new File(tmp.getRoot(), "patch.tar.gz");
		write("apache/bin/httpd", "httpd");
		// The indentation and the commented-out directive are what the edit test relies on: the
		// indented LoadModule line keeps its spaces, and the commented SSLHonorCipherOrder line is
		// expected back as an active "on" line.
		write("apache/conf/httpd.conf", "Listen 80\n  LoadModule a\n#SSLHonorCipherOrder off\n");
		write("apache/conf/extra/ssl.conf", "old");
		// ssl.conf replaces an existing file, while mod_x.so lands in a modules directory that
		// apacheHome lacks, so rollback can be checked by that directory disappearing.
		tarGz("conf/extra/ssl.conf", "new", "modules/new/mod_x.so", "x");
	}

	@Test
	public void applyReplacesAndAddsFilesAndBacksUpTheOldOnes() throws Exception {
		assertEquals(0, apply(1));
		assertEquals("new", read("apache/conf/extra/ssl.conf"));
		assertEquals("x", read("apache/modules/new/mod_x.so"));
		assertEquals("old", read("info/backup/vpatch_1/apache/conf/extra/ssl.conf"));
		assertTrue(logWritten(1, "backup_"));
	}

	@Test
	public void applyEditsTheConfFilesListedInUpdateFileCfg() throws Exception {
		writeUpdateCfg("conf/httpd.conf");
		assertEquals(0, apply(1));
		assertEquals("Listen 8080\n  LoadModule a b\nSSLHonorCipherOrder on\n", read("apache/conf/httpd.conf"));
		assertEquals("Listen 80\n  LoadModule a\n#SSLHonorCipherOrder off\n", read("info/backup/vpatch_1/apache/conf/httpd.conf"));
	}

	@Test
	public void rollbackRestoresOldFilesAndRemovesWhatThePatchAdded() throws Exception {
		writeUpdateCfg("conf/httpd.conf");
		assertEquals(0, apply(1));
		// The standard input holds an empty first line and then the Apache home path, the same
		// answers apply gives.
		assertEquals(0, run("\n" + apacheHome + "\n", "-v", patch.getPath(), "-n", "1", "rollback"));
		assertEquals("old", read("apache/conf/extra/ssl.conf"));
		assertEquals("Listen 80\n  LoadModule a\n#SSLHonorCipherOrder off\n", read("apache/conf/httpd.conf"));
		assertFalse(new File(apacheHome, "modules").exists());
		assertTrue(logWritten(1, "rollback_"));

		// Patch 2 was never applied, so rollback must refuse it with exit code 1.
		assertEquals(1, run("\n" + apacheHome + "\n", "-v", patch.getPath(), "-n", "2", "rollback"));
		assertTrue(output.contains("Patch has not applied yet, could not rollback!"));
	}

	@Test
	public void failedApplyRollsBackByItself() throws Exception {
		// The listed conf file does not exist, so editing it fails after the files were copied;
		// the checks confirm every change was undone.
		writeUpdateCfg("conf/missing.conf");
		assertEquals(1, apply(1));
		assertEquals("old", read("apache/conf/extra/ssl.conf"));
		assertFalse(new File(apacheHome, "modules").exists());
		assertFalse(new File(apacheHome, "conf/missing.conf").exists());
	}

	@Test
	public void reapplyAnsweredNoChangesNothing() throws Exception {
		assertEquals(0, apply(1));
		write("apache/conf/extra/ssl.conf", "changed");
		// A third answer "n" declines applying patch 1 again, so the edited file stays and the
		// first backup is not overwritten.
		assertEquals(1, run("\n" + apacheHome + "\nn\n", "-v", patch.getPath(), "-n", "1"));
		assertEquals("changed", read("apache/conf/extra/ssl.conf"));
		assertEquals("old", read("info/backup/vpatch_1/apache/conf/extra/ssl.conf"));
	}

	@Test
	public void startChecks() throws Exception {
		// With infoHome null, run leaves out the -DINFOHOME option.
		infoHome = null;
		assertEquals(1, apply(1));
		assertTrue(output.contains("INFOHOME is not defined"));

		infoHome = new File(tmp.getRoot(), "info");
		// "-n" comes without its number.
		assertEquals(1, run("\n", "-v", patch.getPath(), "-n"));
		assertTrue(output.contains("Please enter the correct command"));

		// The "../x" entry would resolve into the temporary root, outside apacheHome.
		tarGz("conf/extra/ssl.conf", "new", "../x", "x");
		// workDir is offered first as the Apache home and rejected, then apacheHome is given. The
		// asserts that follow show the unsafe entry is refused before ssl.conf or x is written.
		assertEquals(1, run("\n" + workDir + "\n" + apacheHome + "\n", "-v", patch.getPath(), "-n", "1"));
		assertTrue(output.contains("The path is not a valid Apache2.2 home path!"));
		assertTrue(output.contains("Entry path is outside of"));
		assertFalse(new File(tmp.getRoot(), "x").exists());
		assertEquals("old", read("apache/conf/extra/ssl.conf"));
	}

	@Test
	public void applyCreatesThePatchLinksAndRollbackRemovesThem() throws Exception {
		// libfoo.so is a relative symbolic link to libfoo.so.1, so reading it through the link
		// yields "lib".
		tarGz("conf/extra/ssl.conf", "new", "lib/libfoo.so.1", "lib", "lib/libfoo.so", "->libfoo.so.1");
		assertEquals(0, apply(1));
		assertEquals(Paths.get("libfoo.so.1"), Files.readSymbolicLink(new File(apacheHome, "lib/libfoo.so").toPath()));
		assertEquals("lib", read("apache/lib/libfoo.so"));
		assertEquals(0, run("\n" + apacheHome + "\n", "-v", patch.getPath(), "-n", "1", "rollback"));
		// NOFOLLOW_LINKS checks the link itself rather than its target.
		assertFalse(Files.exists(new File(apacheHome, "lib/libfoo.so").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
	}

	private int apply(int number) throws Exception {
		return run("\n" + apacheHome + "\n", "-v", patch.getPath(), "-n", String.valueOf(number));
	}

	private int run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		if (infoHome != null) {
			command.add("-DINFOHOME=" + infoHome);
		}
		command.add("PatchForApache");
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so output holds both streams.
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes());
		// Closing standard input marks the end of the given answers.
		stdin.close();
		// Reading to end of stream before waitFor drains the pipe, so the child cannot block on a
		// full output buffer.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private boolean logWritten(int number, String prefix) {
		// Expects the backup folder to exist; list returns null otherwise.
		for (String name : new File(infoHome, "backup/vpatch_" + number).list()) {
			if (name.startsWith(prefix) && name.endsWith(".log")) {
				return true;
			}
		}
		return false;
	}

	private void writeUpdateCfg(String confFile) throws Exception {
		// Each line has the form KEY=file!!directive!!value.
		write("work/updateFile.cfg", "APPEND=" + confFile + "!!LoadModule!!b\nREPLACE=" + confFile + "!!Listen!!8080\n");
	}

	private void write(String path, String content) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
	}

	/**
	 * Writes the patch archive from name, content pairs; a content "->target" makes a symbolic link.
	 */
	private void tarGz(String... entries) throws Exception {
		TarOutputStream out = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(patch)));
		// Arguments come in name, content pairs.
		for (int i = 0; i < entries.length; i += 2) {
			TarEntry entry = new TarEntry(entries[i]);
			byte[] data = entries[i + 1].getBytes();
			if (entries[i + 1].startsWith("->")) {
				entry.getHeader().linkFlag = TarHeader.LF_SYMLINK;
				entry.getHeader().linkName = new StringBuffer(entries[i + 1].substring(2));
				// A symbolic link entry carries no data, so its size is zero.
				data = new byte[0];
			}
			// The size must be set before putNextEntry, which writes the header.
			entry.setSize(data.length);
			out.putNextEntry(entry);
			out.write(data);
			out.closeEntry();
		}
		out.close();
	}
}
