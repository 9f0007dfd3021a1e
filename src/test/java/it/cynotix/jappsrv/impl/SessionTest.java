/*
 * One application keeps a hit counter in each session's Counter data and answers with the session
 * id and the new count. Tests check that a returned ses_app cookie keeps the same session, with no
 * new cookie sent. Altered, malformed, empty or expired cookies each start a new session with
 * count 1 and a fresh cookie.
 */
package it.cynotix.jappsrv.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.Session;
import it.cynotix.jappsrv.SessionData;
import it.cynotix.jappsrv.TestServer;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {
	@TempDir
	static Path home;
	static TestServer srv;

	static class Counter extends SessionData {
		int hits;
	}

	@BeforeAll
	static void start() throws IOException {
		srv = new TestServer(home, null, as -> {
			Application app = as.server().addApplication("app", ApplicationData::new);
			app.sessionManager().setSessionDataSupplier(Counter::new);
			app.addService(r -> {
				Session s = r.session();
				// ?expire=1 sets the session timeout to 0 seconds, so the next request carrying
				// its cookie finds the session expired.
				if (r.getParameter("expire") != null) {
					((SessionImpl) s).setTimeOutSec(0);
				}
				r.write(s.id() + " " + ++((Counter) s.data()).hits);
				return null;
			});
		});
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	@Test
	void cookieKeepsTheSession() throws IOException {
		TestServer.Res res = srv.get("/");
		String cookie = res.setCookie("ses_app");
		String id = res.text().split(" ")[0];
		assertEquals(id + " 1", res.text());

		res = srv.get("/", "Cookie: " + cookie);
		assertEquals(id + " 2", res.text());
		assertNull(res.setCookie("ses_app"));
	}

	@Test
	void forgedOrExpiredCookieGivesANewSession() throws IOException {
		TestServer.Res res = srv.get("/");
		String cookie = res.setCookie("ses_app");
		String id = res.text().split(" ")[0];

		// Replaces the four characters after the first hyphen with AAAA, keeping the cookie's
		// length and shape while changing its content.
		String forged = cookie.substring(0, cookie.indexOf('-') + 1) + "AAAA" + cookie.substring(cookie.indexOf('-') + 5);
		for (String c : new String[] { forged, "ses_app=zz", "ses_app=" }) {
			res = srv.get("/", "Cookie: " + c);
			assertNotEquals(id, res.text().split(" ")[0]);
			assertTrue(res.text().endsWith(" 1"));
			assertNotNull(res.setCookie("ses_app"));
		}

		// The answer is ignored; this request only marks the session for expiry.
		srv.get("/?expire=1", "Cookie: " + cookie);
		res = srv.get("/", "Cookie: " + cookie);
		assertNotEquals(id, res.text().split(" ")[0]);
		assertNotNull(res.setCookie("ses_app"));
	}
}
