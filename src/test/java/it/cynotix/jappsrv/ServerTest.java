/*
 * Runs one server for the whole class with three applications and checks routing, request
 * accessors, response framing and the CSV access log. The first and req applications accept URIs
 * by prefix, while map sets no matcher and routes through a UriMapper. Within an application, a
 * service that throws ExceptionSkipService lets the next service answer. All tests share srv and
 * its log directory, so the log checks pick lines by URI.
 */
package it.cynotix.jappsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.cynotix.jappsrv.urimapper.UriEntry;
import it.cynotix.jappsrv.urimapper.UriMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
	@TempDir
	static Path home;
	static TestServer srv;

	/**
	 * A marker type, so that echo can report whether the supplier set with setReqDataSupplier
	 * built the request data.
	 */
	static class Data extends RequestData {
	}

	/**
	 * Builds a service that writes a fixed text, so the mapping test can tell which entry
	 * answered.
	 */
	static Service write(String text) {
		return r -> {
			r.write(text);
			return null;
		};
	}

	@BeforeAll
	static void start() throws IOException {
		srv = new TestServer(home, c -> c.enableHttpLogs(home.resolve("logs"), "http"), as -> {
			Application first = as.server().addApplication("first", ApplicationData::new);
			first.setAppMatcher(r -> r.getUri().startsWith("/first/"));
			// Always skips, so every /first/ request is answered by the next service.
			first.addService(r -> {
				throw new ExceptionSkipService();
			});
			first.addService(r -> {
				r.write("first " + r.getUri());
				return null;
			});

			Application req = as.server().addApplication("req", ApplicationData::new);
			req.setAppMatcher(r -> r.getUri().startsWith("/req/"));
			req.setReqDataSupplier(Data::new);
			req.addService(ServerTest::echo);

			Application map = as.server().addApplication("map", ApplicationData::new);
			UriMapper mapper = new UriMapper();
			// One exact entry and two prefix ranges; the mapping test expects the exact entry to
			// win first, then the longest matching prefix.
			mapper.add(UriEntry.create("exact", write("exact"), UriEntry.Uri.mono("/map/x/y")));
			mapper.add(UriEntry.create("x", write("x"), UriEntry.Uri.range("/map/x/")));
			mapper.add(UriEntry.create("root", write("root"), UriEntry.Uri.range("/map/")));
			map.addService(mapper);
		});
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	/**
	 * Dispatches on the URI: fixed cases cover a large body, a redirect, an error status and a
	 * repeated header. The default case answers 201 and echoes the method, parameters, a header, a
	 * cookie, the remote address and the request data type.
	 */
	static Void echo(Request r) {
		switch (r.getUri()) {
			// 70000 zero bytes; for this size the test expects chunked encoding and no
			// Content-Length.
			case "/req/big" -> r.write(new byte[70000]);
			case "/req/found" -> r.response().sendFound("/req/echo");
			// The thrown exception becomes the response, here status 410.
			case "/req/gone" -> throw ExceptionServeResponse.create(Const.HttpStatusCode.GONE);
			case "/req/date" -> {
				// The second set replaces the first, so only one Date header goes out.
				r.setHeader(Const.HttpResHeader.DATE, "Mon, 01 Jan 2024 00:00:00 GMT");
				r.setHeader(Const.HttpResHeader.DATE, "Tue, 02 Jan 2024 00:00:00 GMT");
				r.write("date");
			}
			default -> {
				r.setStatusCode(201);
				r.setContentType("text/x-test");
				r.addCookie(new Cookie("k", "v"));
				Cookie c = r.getCookie("c");
				r.write(r.httpMethod() + " a=" + r.getParameter("a") + " m=" + String.join("+", r.getParameterValues("m"))
						+ " n=" + r.getParameterInteger("n") + " names=" + String.join("+", r.getParameterNames())
						+ " hdr=" + r.getHeader("x-test") + " c=" + (c == null ? null : c.getValue())
						+ " addr=" + r.getRemoteAddr() + " data=" + (r.data() instanceof Data));
			}
		}
		return null;
	}

	@Test
	void keepAliveConnectionServesSeveralRequests() throws IOException {
		// Three requests on one socket check that the connection is kept alive between answers.
		try (TestServer.Conn c = srv.connect()) {
			for (String uri : List.of("/first/a", "/first/b", "/first/c")) {
				TestServer.Res res = c.send("GET", uri, null);
				assertEquals(200, res.status());
				assertEquals("first " + uri, res.text());
			}
		}
	}

	@Test
	void firstMatchingApplicationServesAndSkippedServicesPassOn() throws IOException {
		TestServer.Res res = srv.get("/first/z");
		assertEquals(200, res.status());
		assertEquals("first /first/z", res.text());

		// No application accepts /nowhere, so the server's own 404 text answers.
		res = srv.get("/nowhere");
		assertEquals(404, res.status());
		assertEquals("not found: /nowhere", res.text());
	}

	@Test
	void requestGivesWhatTheClientSent() throws IOException {
		// The Cookie header carries two cookies; only c is read back.
		TestServer.Res res = srv.get("/req/echo?a=1&m=x&m=y&n=7", "X-Test: hv", "Cookie: z=1; c=cv");
		assertEquals(201, res.status());
		assertEquals("text/x-test", res.header("Content-Type"));
		assertEquals("k=v; path=/", res.header("Set-Cookie"));
		assertEquals(String.valueOf(res.body().length), res.header("Content-Length"));
		assertEquals("GET a=1 m=x+y n=7 names=a+m+n hdr=hv c=cv addr=127.0.0.1 data=true", res.text());

		try (TestServer.Conn c = srv.connect()) {
			// The form body adds to the query parameters: m, n and b, which has no value, are
			// taken. The entry with an empty name and q with a broken percent escape do not appear
			// in names. No X-Test header or Cookie is sent this time.
			res = c.send("POST", "/req/echo?a=q", "m=p&n=8&b&=x&q=50%", "Content-Type: application/x-www-form-urlencoded");
			assertEquals("POST a=q m=p n=8 names=a+m+n+b hdr=null c=null addr=127.0.0.1 data=true", res.text());
		}
	}

	@Test
	void largeBodyIsChunkedHeadHasNoBodyAndRedirects() throws IOException {
		TestServer.Res res = srv.get("/req/big");
		// The client reassembles the chunks, so the body length still comes out at 70000.
		assertEquals("chunked", res.header("Transfer-Encoding"));
		assertNull(res.header("Content-Length"));
		assertEquals(70000, res.body().length);

		try (TestServer.Conn c = srv.connect()) {
			// HEAD keeps the GET status and headers but sends no body.
			res = c.send("HEAD", "/req/echo", null);
			assertEquals(201, res.status());
			assertEquals("text/x-test", res.header("Content-Type"));
			// nothing after the headers: the next answer on the connection is read whole
			assertEquals("first /first/h", c.send("GET", "/first/h", null).text());
		}

		res = srv.get("/req/found");
		assertEquals(302, res.status());
		assertEquals("/req/echo", res.header("Location"));
		assertEquals(410, srv.get("/req/gone").status());
	}

	@Test
	void headerSetTwiceIsSentOnce() throws IOException {
		// headers returns every Date line, so a second copy would fail the list comparison.
		assertEquals(List.of("Tue, 02 Jan 2024 00:00:00 GMT"), srv.get("/req/date").headers("Date"));
	}

	@Test
	void uriMappingExactBeforeLongestPrefix() throws IOException {
		// /map/x/y is also covered by both ranges, yet the exact entry answers.
		assertEquals("exact", srv.get("/map/x/y").text());
		assertEquals("x", srv.get("/map/x/z").text());
		assertEquals("root", srv.get("/map/q").text());
		// sorts after "/map/x/" without starting with it
		assertEquals("root", srv.get("/map/y").text());
		// /other is not covered by any mapper entry, and no other application accepts it.
		assertEquals(404, srv.get("/other").status());
	}

	@Test
	void httpLogWritesOneCsvLineARequest() throws Exception {
		srv.get("/first/logged", "User-Agent: ua-test");
		Optional<String> line = Optional.empty();
		// Polls up to 100 times at 50 ms, about five seconds, because the line may appear after
		// the answer has arrived.
		for (int i = 0; i < 100 && line.isEmpty(); i++) {
			Thread.sleep(50);
			line = logLines(home).stream().filter(l -> l.contains(",/first/logged,")).findFirst();
		}
		// Nine comma fields: a millisecond timestamp first, then fields 3 to 8 hold method,
		// status, URI, 19 (the byte length of "first /first/logged"), the server address and the
		// user agent.
		String[] f = line.orElseThrow().split(",");
		assertEquals(9, f.length);
		assertTrue(f[0].matches("\\d{4}-\\d{2}-\\d{2}:\\d{2}:\\d{2}:\\d{2}\\.\\d{3}"), f[0]);
		assertEquals(List.of("GET", "200", "/first/logged", "19", "127.0.0.1:" + srv.port, "ua-test"),
				List.of(f).subList(3, 9));
	}

	@Test
	void httpLogLinesOfConcurrentRequestsStayWhole() throws Exception {
		List<Thread> threads = new ArrayList<>();
		// 16 threads each send 100 requests on their own connection, so 1600 log lines are
		// expected.
		for (int t = 0; t < 16; t++) {
			String uri = "/first/t" + t;
			Thread th = new Thread(() -> {
				try (TestServer.Conn c = srv.connect()) {
					for (int i = 0; i < 100; i++) {
						c.send("GET", uri, null);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			th.start();
			threads.add(th);
		}
		for (Thread t : threads) {
			t.join();
		}
		List<String> lines = List.of();
		for (int i = 0; i < 100 && lines.size() < 1600; i++) {
			Thread.sleep(50);
			lines = logLines(home).stream().filter(l -> l.contains(",/first/t")).toList();
		}
		assertEquals(1600, lines.size());
		for (String l : lines) {
			// Each line must have exactly these fields: the URI sixth, then size 15 or 16 ("first
			// /first/t0" up to "first /first/t15"), and an empty user agent at the end, so
			// interleaved writes would not match.
			assertTrue(l.matches("[^,]+(,[^,]*){4},/first/t\\d+,1[56],[^,]*,"), l);
		}
	}

	@Test
	void httpLogWritesALineWhenTheHeadersFailToParse(@TempDir Path dir) throws Exception {
		// A separate server on its own directory, so its log holds only this one request.
		try (TestServer s = new TestServer(dir, c -> c.enableHttpLogs(dir.resolve("logs"), "http"), as -> {
		}); TestServer.Conn c = s.connect()) {
			// A header line without a colon makes the server close the connection with no answer,
			// yet one log line with method GET is still written.
			assertNull(c.send("GET", "/", null, "no colon"));
		}
		List<String> lines = logLines(dir);
		assertEquals(1, lines.size());
		assertEquals("GET", lines.get(0).split(",")[3]);
	}

	/**
	 * The lines of every access log file under home/logs.
	 */
	static List<String> logLines(Path home) throws IOException {
		// Lists home/logs and joins the lines of every file; an IOException inside the stream is
		// rethrown unchecked.
		try (var files = Files.list(home.resolve("logs"))) {
			return files.flatMap(f -> {
				try {
					return Files.readAllLines(f).stream();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).toList();
		}
	}
}
