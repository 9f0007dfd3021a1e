/*
 * Checks HtmlManager, which reads HTML fragments from files under a base directory. Each
 * newFragment call hands back a separate tree, so editing one does not change what a later call
 * returns. A file changed on disk is reloaded only by a manager built with true as its second
 * argument. A name leading outside the directory fails with FileNotFoundException.
 */
package it.cynotix.jappsrv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.html.Create;
import it.cynotix.html.Fragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlManagerTest {
	@TempDir
	Path dir;

	@Test
	void fragmentIsAFreshCopyOfTheFile() throws IOException {
		Path f = dir.resolve("frag.html");
		Files.writeString(f, "<p>hi <b>you</b> &amp; me</p>");
		HtmlManager hm = new HtmlManager(dir, true);

		Fragment a = hm.newFragment("frag.html");
		assertEquals("<p>hi <b>you</b> &amp; me</p>", a.writeToString());
		// Changing the returned fragment must not change what a later call reads.
		a.add(Create.p().setText("changed"));
		assertEquals("<p>hi <b>you</b> &amp; me</p>", hm.newFragment("frag.html").writeToString());
		assertEquals(f.toFile().lastModified(), hm.lastModFragment("frag.html"));
	}

	@Test
	void changedFileIsReloadedOnlyWithCheckTime() throws IOException {
		Path f = dir.resolve("frag.html");
		Files.writeString(f, "<p>old</p>");
		HtmlManager checking = new HtmlManager(dir, true);
		HtmlManager notChecking = new HtmlManager(dir, false);
		checking.newFragment("frag.html");
		notChecking.newFragment("frag.html");
		assertFalse(checking.needReload("frag.html"));

		Files.writeString(f, "<p>new</p>");
		// Pushing the modification time 5 seconds ahead makes the change visible even where the
		// file system keeps times only to the whole second.
		assertTrue(f.toFile().setLastModified(System.currentTimeMillis() + 5000));
		assertTrue(checking.needReload("frag.html"));
		assertEquals("<p>new</p>", checking.newFragment("frag.html").writeToString());
		assertFalse(notChecking.needReload("frag.html"));
		assertEquals("<p>old</p>", notChecking.newFragment("frag.html").writeToString());

		// A name that climbs out of the directory is refused rather than read.
		assertThrows(FileNotFoundException.class, () -> checking.needReload("../frag.html"));
	}
}
