/*
 * Starts a server with the admin application while capturing the admin login logger, where the
 * root user's auto-login URI appears. That URI opens /admin/, and the login cookie it sets then
 * opens the pages again, so the connection list and the thread dump can be checked. Requests
 * without a login get no answer at all, and URIs no application accepts get 404.
 */
package it.cynotix.jappsrv.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.TestServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
	@TempDir
	static Path home;
	static TestServer srv;
	static final Logger loginLog = Logger.getLogger("it.cynotix.jappsrv.login.LoginManager.admin");
	static final List<String> logged = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// The handler is attached before the server is built, otherwise the message logged while
		// starting would be missed.
		TestServer.capture(loginLog, logged);
		srv = new TestServer(home, c -> c.withAdmin(null), as -> {
		});
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	@Test
	void rootsAutoLoginUriOpensTheAdminPages() throws IOException {
		// Takes the query text that follows "root " in the captured messages, starting with
		// ?admin_login=.
		Matcher m = Pattern.compile("root (\\?admin_login=\\S+)").matcher(String.join("\n", logged));
		assertTrue(m.find(), logged.toString());

		TestServer.Res res;
		String page;
		try (TestServer.Conn c = srv.connect()) {
			res = c.send("GET", "/admin/" + m.group(1), null);
			assertEquals(200, res.status());
			page = res.text();
			assertTrue(page.contains("<a href=\"./threads\">threads</a>"), page);
			assertTrue(page.contains("<a href=\"?shutdown=now\">shutdown</a>"), page);
			assertTrue(page.contains("<li>0-root</li>"), page);

			// Second request on the same connection, now authenticated only by the login cookie.
			page = c.send("GET", "/admin/", null, "Cookie: " + res.setCookie("login_admin")).text();
		}
		// the connection that fetched the page, on its second request
		assertTrue(Pattern.compile("<h1>connections</h1>.*id:\\d+, created:[^,]+, lastRwait:(?!01/01/1970)[^,]+, "
				+ "lastR:(?!01/01/1970)[^,]+, lastW:(?!01/01/1970)[^,]+, dataR:[1-9]\\d*, dataW:[1-9]\\d*, "
				+ "channel\\.isCon:true, addr:/127\\.0\\.0\\.1:\\d+, requestCount:2").matcher(page).find(), page);

		// A new connection, still authenticated by the login cookie from the first answer.
		page = srv.get("/admin/threads", "Cookie: " + res.setCookie("login_admin")).text();
		assertTrue(page.contains("***** T:") && page.contains(Thread.currentThread().getName()), page);
	}

	@Test
	void nothingIsServedWithoutLogin() throws IOException {
		// null means the server closed the connection without any response.
		assertNull(srv.get("/admin/"));
		assertNull(srv.get("/admin/threads"));
	}

	@Test
	void uriThatNoApplicationMatchesIsNotFound() throws IOException {
		TestServer.Res res = srv.get("/other");
		assertEquals(404, res.status());
		assertEquals("not found: /other", res.text());
	}
}
