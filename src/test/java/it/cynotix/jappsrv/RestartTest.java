/*
 * Starts a server, opens a session, takes an auto-login token for uid 0 and stores a persisted
 * value, then closes it and starts another server on the same home directory. The second run must
 * accept the old session cookie and token, keep the same session id without sending a new cookie,
 * and read the stored value back. The application data's shutdownCustom must have run once, at the
 * first close.
 */
package it.cynotix.jappsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.impl.SessionManagerImpl;
import it.cynotix.jappsrv.login.LoginUser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartTest {
	@TempDir
	Path home;
	Application app;

	static class Data extends ApplicationData {
		static int shutdowns;

		@Override
		public void shutdownCustom() {
			shutdowns++;
		}
	}

	TestServer start() throws IOException {
		TestServer srv = new TestServer(home, null, as -> {
			app = as.server().addApplication("app", Data::new);
			((SessionManagerImpl) app.sessionManager()).setSessionsDbPath(home.resolve("sessions.json").toString());
			app.addService(r -> {
				LoginUser u = r.session().login(r);
				r.write(r.session().id() + " " + (u == null ? "none" : u.getContact()));
				return null;
			});
		});
		app.loginManager().addUser(new LoginUser.Descr("bob", LoginUser.Status.ACTIVE));
		return srv;
	}

	@Test
	void sessionsLoginSecretAndDataSurviveARestart() throws IOException {
		TestServer srv = start();
		TestServer.Res res = srv.get("/");
		String id = res.text().split(" ")[0];
		String cookie = res.setCookie("ses_app");
		String token = app.loginManager().autoLoginParam(0);
		app.data().getJSonPersist("prefs").setString("k", "v");
		assertTrue(Files.exists(home.resolve("app/prefs.json")));
		srv.close();
		assertEquals(1, Data.shutdowns);

		srv = start();
		try {
			res = srv.get("/?" + token, "Cookie: " + cookie);
			assertEquals(id + " bob", res.text());
			assertNull(res.setCookie("ses_app"));
			assertEquals("v", app.data().getJSonPersist("prefs").getString("k"));
		} finally {
			srv.close();
		}
	}
}
