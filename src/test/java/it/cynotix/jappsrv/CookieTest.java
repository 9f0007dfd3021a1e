/*
 * Checks the Set-Cookie text a Cookie builds as attributes are set and cleared, and that names
 * equal to attribute names, starting with $ or not tokens are refused.
 */
package it.cynotix.jappsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CookieTest {

	@Test
	void setCookieHeaderText() {
		Cookie c = new Cookie("n", "v");
		assertEquals("n=v; path=/", c.toSetHeaderString());
		c.setMaxAge(60);
		c.setSameSite(Cookie.SameSite.LAX);
		c.setSecure(true);
		assertEquals("n=v; max-age=60; path=/; samesite=Lax; secure", c.toSetHeaderString());
		c.setMaxAge(-1);
		c.setPath(null);
		c.setSameSite(null);
		c.setSecure(false);
		// With max age -1 the text carries a fixed past expires date instead of max-age, and a
		// null path leaves out the path attribute.
		assertEquals("n=v; expires=Sun, 06 Nov 1994 08:49:37 GMT", c.toSetHeaderString());
	}

	@Test
	void attributeNamesAndNonTokensAreRefused() {
		for (String name : new String[] { "Path", "max-age", "SameSite", "$x", "a b", "a;b", "é" }) {
			assertThrows(IllegalArgumentException.class, () -> new Cookie(name, "v"), name);
		}
	}
}
