/*
 * Round-trips folders through ZipUtil in a temporary folder. It checks that nested paths and
 * content survive, that unZip with overwrite false keeps a file already at the target, and that a
 * file as the target is rejected.
 */
package com.solrifen.emap.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsAFolderAndUnzipsItBack() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "sub/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// The archive is kept outside src, so it is not among the files being zipped.
		File zip = new File(tmp.getRoot(), "out.zip");

		ZipUtil.zip(src, zip);
		File dest = new File(tmp.getRoot(), "dest");
		// dest does not exist yet, so unZip must create it.
		ZipUtil.unZip(zip, dest);

		// The entry keeps its path relative to src, so it lands at dest/sub/a.txt.
		assertEquals("hello", new String(Files.readAllBytes(new File(dest, "sub/a.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unzipKeepsExistingFilesWhenNotOverwriting() throws Exception {
		File src = tmp.newFolder("src");
		Files.write(new File(src, "a.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipUtil.zip(src, zip);
		File dest = tmp.newFolder("dest");
		File old = new File(dest, "a.txt");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// Moves the existing file a minute ahead, so it is also newer than the archived entry.
		old.setLastModified(System.currentTimeMillis() + 60000L);

		ZipUtil.unZip(zip, dest, false);

		// The archived "new" must not have replaced it.
		assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unzipRefusesAFileAsTarget() throws Exception {
		File src = tmp.newFolder("src");
		Files.write(new File(src, "a.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipUtil.zip(src, zip);
		// A non-empty archive shows the expected exception comes from unZip, not from a failed
		// zip.
		assertFalse(zip.length() == 0);
		// The target is an existing plain file, which must raise IllegalArgumentException.
		ZipUtil.unZip(zip, new File(src, "a.txt"));
	}
}
