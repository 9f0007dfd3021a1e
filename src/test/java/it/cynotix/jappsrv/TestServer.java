/*
 * Builds an AppServer on a home directory, applies optional configuration, picks a free loopback
 * port, lets the caller add applications and then starts it. Tests talk to it through Conn, a
 * hand-written HTTP/1.1 client over a plain socket. Conn writes raw request text and parses the
 * status line, the headers and a body framed by Content-Length or chunked encoding. This lets
 * tests see exact header values, reuse of one connection and connections closed without an answer.
 * close shuts the server down.
 */
package it.cynotix.jappsrv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * An AppServer on a free loopback port, built and started as a caller does, and a plain HTTP/1.1
 * client for it.
 */
public class TestServer implements AutoCloseable {
	public final AppServer appServer;
	public final int port;

	/**
	 * conf may be null; apps runs after the listen address is added and before start, so the
	 * applications exist before any request can arrive.
	 */
	public TestServer(Path home, Consumer<AppServer.AppServerConf> conf, Consumer<AppServer> apps) throws IOException {
		AppServer.AppServerConf c = AppServer.conf().withServerHome(home);
		if (conf != null) {
			conf.accept(c);
		}
		appServer = c.build();
		// Port 0 lets the system choose a free port, which is read and released before the server
		// binds to it.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = ss.getLocalPort();
		}
		appServer.httpServer().addListenAddr(port, false);
		apps.accept(appServer);
		appServer.start();
	}

	/**
	 * The listener binds on its own thread, so the first connect is retried briefly.
	 */
	public Conn connect() throws IOException {
		// Retries a refused connect every 50 ms and throws the last ConnectException after 102
		// failed attempts, about five seconds.
		for (int i = 0;; i++) {
			try {
				return new Conn(new Socket(InetAddress.getLoopbackAddress(), port));
			} catch (ConnectException e) {
				if (i > 100) {
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	/**
	 * One GET on a new connection; headers as "Name: value".
	 */
	public Res get(String uri, String... headers) throws IOException {
		try (Conn c = connect()) {
			return c.send("GET", uri, null, headers);
		}
	}

	@Override
	public void close() {
		appServer.shutdownInner();
	}

	/**
	 * Adds to the logger a handler that puts each message in the list, and returns it.
	 */
	public static Handler capture(Logger logger, List<String> messages) {
		// flush and close do nothing; callers detach the handler with removeHandler when done.
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(h);
		return h;
	}

	/**
	 * headers keeps each received line as a name and value pair in arrival order, so repeated
	 * names stay separate; body is null only in the interim Res built inside response.
	 */
	public record Res(int status, List<String[]> headers, byte[] body) {
		/**
		 * First value of the named header, compared case-insensitively, or null.
		 */
		public String header(String name) {
			List<String> all = headers(name);
			return all.isEmpty() ? null : all.get(0);
		}

		public List<String> headers(String name) {
			return headers.stream().filter(h -> h[0].equalsIgnoreCase(name)).map(h -> h[1]).toList();
		}

		/**
		 * "name=value" of the Set-Cookie of that name, or null.
		 */
		public String setCookie(String name) {
			// Matches on the name followed by "=" and drops the attributes: "k=v; path=/" gives
			// "k=v".
			return headers("Set-Cookie").stream().filter(c -> c.startsWith(name + "=")).map(c -> c.split(";")[0]).findFirst()
					.orElse(null);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public class Conn implements AutoCloseable {
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			// A 10-second read timeout makes a server that never answers fail the test instead of
			// blocking it.
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		/**
		 * Null when the server closes the connection without an answer.
		 */
		public Res send(String method, String uri, String body, String... headers) throws IOException {
			request(method, uri, body, headers);
			return response(method);
		}

		public void request(String method, String uri, String body, String... headers) throws IOException {
			StringBuilder sb = new StringBuilder(method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n");
			for (String h : headers) {
				sb.append(h).append("\r\n");
			}
			byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Content-Length is added only for a non-null body: null sends neither length nor
			// bytes, while an empty string sends length 0.
			if (body != null) {
				sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
			}
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.write(bodyBytes);
			out.flush();
		}

		public Res response(String method) throws IOException {
			String status;
			try {
				// A reset connection, like end of stream, counts as no answer.
				status = line();
			} catch (SocketException e) {
				status = null;
			}
			if (status == null) {
				return null;
			}
			List<String[]> resHeaders = new ArrayList<>();
			// Headers end at the first empty line; each line is split at its first colon and both
			// parts are trimmed.
			for (String l = line(); !l.isEmpty(); l = line()) {
				int idx = l.indexOf(':');
				resHeaders.add(new String[] { l.substring(0, idx).trim(), l.substring(idx + 1).trim() });
			}
			// The status code is the second word of a line such as "HTTP/1.1 200 OK".
			Res res = new Res(Integer.parseInt(status.split(" ")[1]), resHeaders, null);
			ByteArrayOutputStream resBody = new ByteArrayOutputStream();
			// A HEAD answer has headers but no body; reading one would swallow the next answer on
			// the connection.
			if (method.equals("HEAD")) {
				// no body
			} else if ("chunked".equals(res.header("Transfer-Encoding"))) {
				// Each chunk starts with a hex size line, followed by that many bytes and a CRLF
				// consumed by line(). Size 0 ends the loop, and the line() after it consumes the
				// blank line that closes the body.
				for (int len = Integer.parseInt(line(), 16); len > 0; len = Integer.parseInt(line(), 16)) {
					resBody.write(in.readNBytes(len));
					line();
				}
				line();
			} else if (res.header("Content-Length") != null) {
				resBody.write(in.readNBytes(Integer.parseInt(res.header("Content-Length"))));
			}
			// With neither chunked encoding nor Content-Length, the body stays empty and nothing
			// waits for the connection to close.
			return new Res(res.status(), resHeaders, resBody.toByteArray());
		}

		private String line() throws IOException {
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			// Reads single bytes up to LF and drops every CR, so no bytes past the line are taken
			// from the stream that readNBytes reads next. At end of stream it returns the partial
			// line, or null if nothing was read.
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0) {
					return sb.size() == 0 ? null : sb.toString(StandardCharsets.US_ASCII);
				}
				if (c != '\r') {
					sb.write(c);
				}
			}
			return sb.toString(StandardCharsets.US_ASCII);
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
