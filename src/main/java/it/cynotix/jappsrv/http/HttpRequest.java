/*
 * Reads one HTTP/1.1 request head from a connection byte by byte, fills an HttpReqData with the
 * method, path, query string and headers, and then hands the request to the server to execute. run
 * drives the sequence. parseHeaders feeds bytes to clientDataHeaderChar, which builds lines and
 * sends the first one to parseHeaderFirstLine and the rest to parseHeaderLine until a short line
 * ends the head. Every byte read or written updates the connection's stats counters and
 * timestamps. The body is read only when retriveBody is called.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.ExceptionConnection;
import it.cynotix.jappsrv.ExceptionProtocol;
import it.cynotix.jappsrv.Listener;
import it.cynotix.jappsrv.impl.RequestImpl;
import it.cynotix.jappsrv.stats.HttpRequestInfo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class HttpRequest {

	enum ResponseStatus {
		NOTCOMMITED,
		COMMITTED,
		CLOSED,
		ABORTED
	}
	
	/**
	 * Only READY and HEADER are set here: status leaves READY once the first byte has been
	 * consumed. This lets the error paths tell a connection that sent nothing apart from one that
	 * dropped mid-request.
	 */
	enum InputStatus {
		READY,
		HEADER,
		REQUEST,
		BODY,
		END
	}

	private static final AtomicInteger idGen = new AtomicInteger(0);
	/**
	 * Taken from a static counter, so ids are unique within the process and start at 1.
	 */
	private int id = idGen.incrementAndGet();

	private LocalDateTime created;
	private HttpConnetion connection;
	private HttpReqData reqData;

	private RequestImpl requestImpl = null;
	
	private InputStatus inputStatus = InputStatus.READY;

	HttpRequest(HttpConnetion connetion) {
		this.created = LocalDateTime.now();
		this.reqData = new HttpReqData();
		this.connection = connetion;
	}

	/**
	 * header line currently being read
	 */
	private StringBuilder headerLine = new StringBuilder(128);

	/**
	 * Loops until clientDataHeaderChar reports the end of the head. End of stream becomes an
	 * IOException. Every exception, including protocol errors raised by the parsers, is rewrapped
	 * below: ExceptionNoInput if no byte was consumed yet, otherwise ExceptionConnection.
	 */
	private void parseHeaders() {

		InputStream is = connection.inputStream();

		try {
			for (;;) {
				int c = is.read();
				if (c < 0) {
					throw new IOException();
				}
				connection.stats.dataRead++;
				connection.stats.lastRead = connection.server.millis();
				if (clientDataHeaderChar(c)) {
					return;
				}

				// Only reached when the head is not finished, so after the first byte the status
				// is no longer READY.
				inputStatus = InputStatus.HEADER;
			}
		} catch (Exception e) {
			if (inputStatus == InputStatus.READY) {
				throw new ExceptionNoInput("headerLine='" + headerLine + "' req id=" + id(), e);
			} else {
				throw new ExceptionConnection("line='" + headerLine + "' req id=" + id(), e);
			}
		}

	}

	/**
	 * Runs on a pool thread. It parses the head, records optional per-address stats around
	 * executeRequest, and writes an access log entry in the finally block.
	 */
	void run() {
		Throwable ex = null;
		try {
			AppServer.log.info("HttpRequest run begin id=" + id());
			try {
				parseHeaders();
			} catch (Throwable e) {
				// The parse failure is kept on the request data before rethrowing.
				reqData.setExParseHeader(e);
				// Connections that closed before sending anything are not logged as severe.
				if (!(e instanceof ExceptionNoInput)) {
					AppServer.log.log(Level.SEVERE, "parseHeaders exception", e);
				}
				throw e;
			}

			if (HttpServerImpl.log.isLoggable(Level.FINE)) {
				HttpServerImpl.log.fine("HttpRequest run parsedHeaders done id=" + id());
			}

			HttpRequestInfo info = null;
			if (connection.server.isIpStatsEnabled()) {
				info = new HttpRequestInfo(getRemoteAddr(), System.currentTimeMillis());
				connection.server.ipStatsManager().hit(info);
			}
			try {
				connection.server.getServer().executeRequest(this);
			} finally {
				if (info != null) {
					connection.server.ipStatsManager().hitPost(info, System.currentTimeMillis());
				}
			}
		} catch (Throwable e) {
			// Remembered so the finally block can skip logging when no input arrived at all.
			ex = e;
			throw e;
		} finally {
			// requestImpl is whatever setRequestImpl stored, or null if it was never called.
			if (connection.server.httpLogs() != null && !(ex instanceof ExceptionNoInput)) {
				connection.server.httpLogs().log(requestImpl, this);
			}
		}
	}

	/**
	 * Returns true when the head has ended. Only bytes 1..127 are accepted and '\r' is dropped, so
	 * both CRLF and bare LF end a line. For example, "Host: x\r\n" yields headerLine "Host: x" at
	 * '\n', which is parsed and then cleared.
	 */
	private boolean clientDataHeaderChar(int curByte) throws IOException {

		if (HttpServerImpl.log.isLoggable(Level.FINER)) {
			HttpServerImpl.log.finer("HttpRequest clientDataHeaderChar req=" + id() + " con=" + connection.id() + " curByte="
					+ curByte + " char=" + (char) curByte);
		}

		if (curByte == -1) {
			if (inputStatus == InputStatus.READY) {
				throw new ExceptionNoInput();
			} else {
				throw new ExceptionConnection("closed");
			}
		}

		if (curByte > 0 && curByte <= 127) {
			char c = (char) curByte;
			if (c == '\n') {
				// A line of two characters or fewer at '\n' ends the head; an empty line from
				// "\r\n" has length 0.
				if (headerLine.length() <= 2) {
					return true;
				} else {
					try {
						// A null method means the request line has not been parsed yet.
						if (reqData.method == null) {
							parseHeaderFirstLine(headerLine.toString());
						} else {
							parseHeaderLine(headerLine.toString());
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					headerLine.setLength(0);
				}
			} else {
				if (c != '\r') {
					headerLine.append(c);
				}
			}
		} else {
			throw new ExceptionProtocol("non ascii header curByte=" + curByte + " line=" + headerLine);
		}

		return false;
	}

	// METHOD /req/path?par1=valore1&par2= HTTP/1.1
	private final static List<Const.HttpMethod> allowedMethods = List.of(Const.HttpMethod.GET, Const.HttpMethod.POST,
			Const.HttpMethod.HEAD);

	/**
	 * Example: "GET /a/b?x=1 HTTP/1.1". Method GET matches as a prefix. "HTTP/1.1" sits at index
	 * 13, so substring(4, 12) gives "/a/b?x=1", which splits into uri "/a/b" and paramStr "x=1".
	 * This assumes single spaces around the target.
	 */
	private void parseHeaderFirstLine(String line) {

		if (HttpServerImpl.log.isLoggable(Level.FINER)) {
			HttpServerImpl.log.finer("HttpRequest parseHeaderFirstLine req=" + id() + " con=" + connection.id() + " line='" + line
					+ "'");
		}

		reqData.method = null;
		// The first enum constant whose name is a prefix of the line wins, so the declaration
		// order of the constants matters.
		for (Const.HttpMethod m : Const.HttpMethod.values()) {
			if (line.startsWith(m.name())) {
				reqData.method = m;
				break;
			}
		}

		if (reqData.method == null) {
			HttpServerImpl.log.warning("HttpRequest parseHeaderFirstLine req=" + id() + " con=" + connection.id()
					+ " invalid method '" + line + "'");
			throw new ExceptionProtocol("invali method'" + line + "'");
		}

		// Only GET, POST and HEAD are accepted, even when another known method was matched.
		if (!allowedMethods.contains(reqData.method)) {
			HttpServerImpl.log.warning("HttpRequest parseHeaderFirstLine req=" + id() + " con=" + connection.id()
					+ " invalid method '" + line + "'");
			throw new ExceptionProtocol("invali method'" + line + "'");
		}

		int idx = line.lastIndexOf("HTTP/1.1");
		if (idx < 0) {
			HttpServerImpl.log.warning("HttpRequest parseHeaderFirstLine req=" + id() + " con=" + connection.id() + " not http/1.1 '"
					+ line + "'");
			throw new ExceptionProtocol("not http/1.1'" + line + "'");
		}
		String uriTmp = line.substring(reqData.method.name().length() + 1, idx - 1);
		int idxQM = uriTmp.indexOf('?');
		if (idxQM < 0) {
			reqData.uri = uriTmp;
		} else {
			reqData.uri = uriTmp.substring(0, idxQM);
			reqData.paramStr = uriTmp.substring(idxQM + 1);
		}
	}

	/**
	 * Splits at the first colon only, so "Host: a:8080" gives name "Host" and value "a:8080", both
	 * trimmed.
	 */
	protected void parseHeaderLine(String line) {
		int idx = line.indexOf(':');
		if (idx < 0) {
			HttpServerImpl.log.warning("HttpRequest parseHeaderLine req=" + id() + " con=" + connection.id() + " unknown header '"
					+ line + "'");
			throw new ExceptionProtocol("unknown header '" + line + "'");
		}
		String name = line.substring(0, idx).trim();
		String value = line.substring(idx + 1).trim();
		reqData.addHeader(name, value);
	}

	public HttpReqData getReqData() {
		return reqData;
	}

	int id() {
		return id;
	}

	String debug() {
		return "todo debug";
	}

	@Override
	public String toString() {
		return "HttpRequest [id=" + id + ", connection=" + connection + ", reqData=" + reqData + "]";
	}

	/**
	 * Each call returns a new wrapper over the connection's stream. Single-byte writes go through
	 * the array write so counting happens in one place. FilterOutputStream's default array write
	 * would otherwise loop over write(int).
	 */
	public OutputStream outputStream() {
		return new FilterOutputStream(connection.outputStream()) {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				connection.stats.dataWrite += len;
				connection.stats.lastWrite = connection.server.millis();
			}
		};
	}

	/**
	 * Reads exactly Content-Length bytes, or fewer if the stream ends first, and stats count the
	 * actual length. A second call reads further bytes from the stream. A missing header throws,
	 * and a non-numeric value throws NumberFormatException.
	 */
	public byte[] retriveBody() {
		byte[] res = null;
		String lenStr = reqData.getHeader(Const.HttpReqHeader.CONTENT_LENGTH.fieldName());
		if (lenStr != null) {
			int len = Integer.valueOf(lenStr);
			if (len < 0) {
				throw new ExceptionConnection("retriveBody invalid len=" + len);
			}
			try {
				res = connection.inputStream().readNBytes(len);
				connection.stats.dataRead += res.length;
				connection.stats.lastRead = connection.server.millis();
				return res;
			} catch (IOException e) {
				throw new ExceptionConnection("retriveBody len=" + len, e);
			}
		}
		throw new ExceptionConnection("retriveBody no content len");
	}

	public Listener getListener() {
		return connection.getListener();
	}

	public String getRemoteAddr() {
		return connection.getRemoteAddr();
	}

	public LocalDateTime getCreated() {
		return created;
	}

	public void setRequestImpl(RequestImpl requestImpl) {
		this.requestImpl = requestImpl;
	}

}
