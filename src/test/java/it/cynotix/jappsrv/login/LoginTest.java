/*
 * Adds an active user, bob, and a suspended user, sam, to an application whose service logs in the
 * request and writes the user's contact or "none". Tests check that an auto-login token in the
 * query logs in and sets a login_app cookie that works on its own. A login request must log the
 * user's auto-login URI. Tokens with a changed check, another uid, an old time, an inactive user
 * or shifted digits are refused. aged rebuilds a token with an earlier time and a matching check.
 */
package it.cynotix.jappsrv.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.TestServer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginTest {
	@TempDir
	static Path home;
	static TestServer srv;
	static Application app;
	static LoginManager lm;
	static LoginUser bob;
	static LoginUser sam;

	@BeforeAll
	static void start() throws IOException {
		srv = new TestServer(home, null, as -> {
			app = as.server().addApplication("app", ApplicationData::new);
			app.addService(r -> {
				LoginUser u = r.session().login(r);
				r.write(u == null ? "none" : u.getContact());
				return null;
			});
		});
		lm = app.loginManager();
		bob = lm.addUser(new LoginUser.Descr("bob", LoginUser.Status.ACTIVE));
		sam = lm.addUser(new LoginUser.Descr("sam", LoginUser.Status.SUSPENDED));
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	/**
	 * Moves the token time back by age and recomputes the check, so only the age is wrong and the
	 * check still matches.
	 */
	static String aged(LoginUser u, Duration age) {
		LoginManager.Token t = lm.token(u.getId());
		t.time = Instant.now().minus(age);
		t.check = t.computeCheck(t.uid, t.time);
		return t.str();
	}

	@Test
	void tokenLogsInAndSetsTheLoginCookie() throws IOException {
		assertEquals("none", srv.get("/").text());

		TestServer.Res res = srv.get("/?" + lm.autoLoginParam(bob.getId()));
		assertEquals("bob", res.text());
		String cookie = res.setCookie("login_app");
		assertTrue(cookie != null);

		assertEquals("bob", srv.get("/", "Cookie: " + cookie).text());
	}

	@Test
	void loginRequestLogsTheUsersAutoLoginUri() throws IOException {
		List<String> logged = new CopyOnWriteArrayList<>();
		Handler h = TestServer.capture(lm.log, logged);
		try {
			assertEquals("none", srv.get("/?app_req=bob").text());
		} finally {
			lm.log.removeHandler(h);
		}
		assertTrue(logged.stream().anyMatch(m -> m.contains(" bob ?app_login=app_0_")), logged.toString());
	}

	@Test
	void tamperedExpiredOrInactiveTokenDoesNotLogIn() throws IOException {
		String good = lm.token(bob.getId()).str();
		// Flips the last character between 0 and 1, so the check no longer matches.
		String badCheck = good.substring(0, good.length() - 1) + (good.endsWith("0") ? "1" : "0");
		// Changes the uid after the app_ prefix from 0 to 1, keeping the check and time.
		String otherUid = good.replaceFirst("^app_0_", "app_1_");
		String old = aged(bob, Duration.ofDays(4));
		String inactive = lm.token(sam.getId()).str();
		// Users are added until 22 exist, so that uid 21 can have a token.
		while (lm.users().size() < 22) {
			lm.addUser(new LoginUser.Descr("u" + lm.users().size(), LoginUser.Status.ACTIVE));
		}
		// uid 21's check fits uid 2 with the "1" moved to the front of the time
		String forged = lm.token(21).str().replaceFirst("^app_21_", "app_2_1");
		for (String t : new String[] { badCheck, otherUid, old, inactive, forged }) {
			assertEquals("none", srv.get("/?app_login=" + t).text(), t);
		}
		// a login cookie lasts longer than a token in the uri
		assertEquals("bob", srv.get("/", "Cookie: login_app=" + old).text());
		// 91 days is too old even for a cookie, while the 4-day-old token above is still accepted.
		assertEquals("none", srv.get("/", "Cookie: login_app=" + aged(bob, Duration.ofDays(91))).text());
	}
}
