/*
 * Checks UriMapper's registration rules: a range inside an already registered range, or the same
 * range under another id, is refused. Adding under an existing id returns the old entry and
 * replaces its mappings.
 */
package it.cynotix.jappsrv.urimapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UriMapperTest {

	@Test
	void outerPrefixFirstClashesAndSameIdReplaces() {
		UriMapper m = new UriMapper();
		m.add(UriEntry.create("a", r -> null, UriEntry.Uri.range("/a/")));
		// /a/b/ lies inside the registered range /a/, so it clashes even though its id differs.
		assertThrows(RuntimeException.class, () -> m.add(UriEntry.create("b", r -> null, UriEntry.Uri.range("/a/b/"))));
		assertThrows(RuntimeException.class, () -> m.add(UriEntry.create("c", r -> null, UriEntry.Uri.range("/a/"))));

		UriEntry old = m.getUriEntryById("a");
		assertEquals(old, m.add(UriEntry.create("a", r -> null, UriEntry.Uri.mono("/z"))));
		// Once id a is replaced, its old range /a/ is gone, so a path under it finds nothing.
		assertNull(m.getUri("/a/x"));
		assertEquals("/z", m.getUri("/z").getUri());
	}
}
