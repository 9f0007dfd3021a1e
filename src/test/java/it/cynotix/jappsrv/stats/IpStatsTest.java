package it.cynotix.jappsrv.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.TestServer;
import it.cynotix.jappsrv.http.HttpServerImpl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpStatsTest {
	@TempDir
	Path home;

	TestServer start() throws IOException {
		return new TestServer(home, null, as -> {
			((HttpServerImpl) as.httpServer()).setIpStatsEnabled(true);
			as.server().addApplication("app", ApplicationData::new).addService(r -> {
				r.write("ok");
				return null;
			});
		});
	}

	@Test
	void dumpCountsTheRequestsOfEachAddress() throws IOException {
		try (TestServer srv = start()) {
			srv.get("/");
			srv.get("/");
			String dump = ((HttpServerImpl) srv.appServer.httpServer()).ipStatsDump();
			assertTrue(dump.matches("(?s).*\n127\\.0\\.0\\.1: createdTime=.* count=2 execTime=\\d+ .*"), dump);
		}
	}

	@Test
	void quickHitsPassTheHighFrequencyLimit() throws IOException {
		List<String> warnings = new CopyOnWriteArrayList<>();
		// The warnings are captured through the manager's logger, and the handler is removed in
		// finally so later tests keep no extra handler.
		Handler h = TestServer.capture(IpStatsManager.log.logger(), warnings);
		try (TestServer srv = start(); TestServer.Conn c = srv.connect()) {
			// sent at once, so the server reads each as soon as the one before is answered
			for (int i = 0; i < 60; i++) {
				c.request("GET", "/", null);
			}
			for (int i = 0; i < 60; i++) {
				// Every answer still reads ok: here, passing the limit logs a warning without
				// refusing any request.
				assertEquals("ok", c.response("GET").text());
			}
			String first = warnings.stream().filter(w -> w.startsWith("IpStatsManager limitHF reached 127.0.0.1: ")).findFirst()
					.orElseThrow(() -> new AssertionError(warnings));
			// 30 hits are the allowance
			Matcher m = Pattern.compile(" count=(\\d+) ").matcher(first);
			assertTrue(m.find() && Integer.parseInt(m.group(1)) > 30, first);
		} finally {
			IpStatsManager.log.logger().removeHandler(h);
		}
	}
}
