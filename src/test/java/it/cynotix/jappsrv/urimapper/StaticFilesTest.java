/*
 * Serves a www folder under /static/ and a single CSS file at /one.css through a UriMapper, with
 * secret.txt placed outside the folder. Tests cover content types, Last-Modified and Expires
 * headers, and 304 for an equal If-Modified-Since. They also cover 404 for missing files and for
 * paths that climb out with "..", single byte ranges, and no Content-Type for an unknown
 * extension.
 */
package it.cynotix.jappsrv.urimapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticFilesTest {
	@TempDir
	static Path home;
	static TestServer srv;

	@BeforeAll
	static void start() throws IOException {
		Path www = home.resolve("www");
		Files.createDirectories(www.resolve("static"));
		Files.writeString(www.resolve("static/a.txt"), "0123456789");
		Files.writeString(www.resolve("static/data.bin"), "bin");
		// Placed outside www, so getting it through /static/ would mean the path left the folder.
		Files.writeString(home.resolve("secret.txt"), "secret");
		Files.writeString(home.resolve("one.css"), "p {}");
		srv = new TestServer(home, null, as -> {
			UriMapper mapper = new UriMapper();
			mapper.addStaticFileDir("files", www, "/static/");
			// This single file takes its type from the given constant, not from its name.
			mapper.addStaticFile("one", home.resolve("one.css"), "/one.css", Const.ContentType.CSS);
			as.server().addApplication("site", ApplicationData::new).addService(mapper);
		});
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	@Test
	void filesAreServedWithTypeAndDates() throws IOException {
		TestServer.Res res = srv.get("/static/a.txt");
		assertEquals(200, res.status());
		assertEquals("0123456789", res.text());
		assertEquals("text/plain; charset=UTF-8", res.header("Content-Type"));
		assertNotNull(res.header("Last-Modified"));
		assertNotNull(res.header("Expires"));

		res = srv.get("/one.css");
		assertEquals("p {}", res.text());
		assertEquals("text/css; charset=UTF-8", res.header("Content-Type"));
	}

	@Test
	void sameIfModifiedSinceGives304() throws IOException {
		String lastMod = srv.get("/static/a.txt").header("Last-Modified");
		TestServer.Res res = srv.get("/static/a.txt", "If-Modified-Since: " + lastMod);
		assertEquals(304, res.status());
		assertEquals(0, res.body().length);
		assertEquals(304, srv.get("/one.css", "If-Modified-Since: " + srv.get("/one.css").header("Last-Modified")).status());
		// The file was written during setup, later than this date, so the full file is sent with
		// 200.
		assertEquals(200, srv.get("/static/a.txt", "If-Modified-Since: Mon, 01 Jan 2024 00:00:00 GMT").status());
	}

	@Test
	void missingFileOrPathLeavingTheFolderGives404() throws IOException {
		assertEquals(404, srv.get("/static/missing.txt").status());
		// The ".." segments must not reach home/secret.txt; the answer is 404, not the file.
		assertEquals(404, srv.get("/static/../../secret.txt").status());
	}

	@Test
	void rangeGivesPartialContent() throws IOException {
		// Byte ranges are inclusive: offsets 2 to 5 of a ten-byte file give "2345" and "bytes
		// 2-5/10".
		TestServer.Res res = srv.get("/static/a.txt", "Range: bytes=2-5");
		assertEquals(206, res.status());
		assertEquals("bytes 2-5/10", res.header("content-range"));
		assertEquals("2345", res.text());

		// An open end runs to the last byte, offset 9.
		res = srv.get("/static/a.txt", "Range: bytes=3-");
		assertEquals("bytes 3-9/10", res.header("content-range"));
		assertEquals("3456789", res.text());

		// several ranges are not supported: the whole file
		res = srv.get("/static/a.txt", "Range: bytes=0-1,3-4");
		assertEquals(200, res.status());
		assertEquals("0123456789", res.text());
	}

	@Test
	void fileOfUnknownTypeIsServedWithoutContentType() throws IOException {
		TestServer.Res res = srv.get("/static/data.bin");
		assertEquals(200, res.status());
		assertEquals("bin", res.text());
		// The .bin extension maps to no known type, so the header is left out.
		assertNull(res.header("Content-Type"));
	}
}
