/*
 * Represents one HTTP request on its way through an application, joining read access to the
 * request (method, URI, headers, parameters, cookies) with the response side inherited from
 * RequestInner. Query and POST parameters and cookies are parsed on first access and cached for
 * the rest of the request. Response headers go into the shared HttpResData and body bytes into the
 * buffered RequestOutputStream, so a header only takes effect if set before the stream's first
 * flush. ApplicationImpl sets the application before services run, and session lookup depends on
 * that.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.Cookie;
import it.cynotix.jappsrv.Listener;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.RequestData;
import it.cynotix.jappsrv.Server;
import it.cynotix.jappsrv.Session;
import it.cynotix.jappsrv.http.HttpRequest;
import it.cynotix.jappsrv.urimapper.UriEntry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RequestImpl extends RequestInner implements Request {
	private ServerImpl server = null;
	private Application application = null;
	private RequestData data = null;
	private Session session = null;
	private String remoteAddr = null;
	private int localPort = 0;
	private UriEntry.Uri uriEntryUri = null;
	private UriParams params = null;
	private UriEntry uriEntry = null;
	private Throwable lastExcpetion = null;
	private HttpRequest httpRequest;
	
	public RequestImpl(ServerImpl server, HttpRequest httpRequest) {
		super(httpRequest);
		this.server = server;
		this.httpRequest = httpRequest;
		this.remoteAddr = httpRequest.getRemoteAddr();
	}
	
	void setApplication(Application application) {
		this.application = application;
	}
	

	void data(RequestData data) {
		this.data = data;
	}
	
	@Override
	public RequestData data() {
		return data;
	}


	
	@Override
	public Session session() {
		
		// The session manager is asked again on each call while no session is cached, so a null
		// result is retried next time. This needs setApplication to have run, since application is
		// null before it.
		if(session == null && application.sessionManager().isEnabled()) {
			session = application.sessionManager().fromRequest(this);
		}
		
		return session;
	}



	
	/**
	 * Splits on '&'; pieces starting with '=' or holding a bad %-escape are dropped and a name with
	 * no '=' gets an empty value, e.g. "a&b=2&=x&c=%z" gives a="" and b="2".
	 */
	private void parseParamsStr(String pStr) {
		String enc = StandardCharsets.UTF_8.name();
		for(String p:pStr.split(Pattern.quote("&"))) {
			int idxeq = p.indexOf('=');
			if(idxeq == 0) {
				continue;
			}
			if(idxeq < 0 || idxeq == p.length()) { // no value
				try {
					params.add(URLDecoder.decode(p, enc), "");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException("enc="+enc, e);
				} catch (IllegalArgumentException e) { // a '%' not followed by two hex digits: piece skipped
				}
				continue;
			}
			try {
				// The piece is cut at its first raw '=' before decoding. An escaped %3D therefore
				// stays inside the name or value, and any later '=' belongs to the value: x=1=2
				// gives x="1=2".
				params.add(
						URLDecoder.decode(p.substring(0, idxeq), enc), 
						URLDecoder.decode(p.substring(idxeq+1), enc)
						);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("enc="+enc, e);
			} catch (IllegalArgumentException e) { // a '%' not followed by two hex digits: piece skipped
			}
		}		
	}
	
	
	
	private void parseParamsGet() {
		if(httpRequest.getReqData().getParamStr() != null) {
			parseParamsStr(httpRequest.getReqData().getParamStr());
		}
	}
	
	
	/**
	 * The whole body is read and decoded as UTF-8 whatever the content type says, and its pairs
	 * are added after those of the query string.
	 */
	private void parseParamsPost() {

		if(httpMethod() == Const.HttpMethod.POST) {
			AppServer.log.fine("parseParamsPost");
			byte[] body = httpRequest.retriveBody();
			
			String bodyStr = new String(body, StandardCharsets.UTF_8);
			parseParamsStr(bodyStr);
		}
		
	}
	
	
	/**
	 * Parses at most once: afterwards params is non-null and every later call reuses it.
	 */
	private void parseParams() {
		if(params == null) {
			params = new UriParams();
			parseParamsGet();
			parseParamsPost();
		}
	}
	
	@Override
	public String getParameter(String name) {
		parseParams();
		return params.getFirst(name);
	}
	
	@Override
	public Integer getParameterInteger(String name) {
		parseParams();
		try {
			String s = params.getFirst(name);
			return Integer.parseInt(s);
		} catch(Exception e) {
			return null;
		}		
	}

	
	
	@Override
	public Iterable<String> getParameterValues(String name) {
		parseParams();
		return params.getValues(name);
	}

	@Override
	public Iterable<String> getParameterNames() {
		parseParams();
		return params.iterableKeys();
	}


	@Override
	public Iterable<String> getHeadersNames() {
		return httpRequest.getReqData().getHeaderNames();
	}


	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public UriEntry uriEntry() {
		return uriEntry;
	}


	@Override
	public void addHeader(String key, String value) {
		getResData().addHeader(key, value);
	}


	@Override
	public void setContentType(String contentType) {
		setHeader(Const.HttpResHeader.CONTENT_TYPE, contentType);
	}

	@Override
	public String getHeader(Const.HttpReqHeader reqH) {
		return getHeader(reqH.fieldName());
	}

	@Override
	public String getHeader(String fieldName) {
		return httpRequest.getReqData().getHeader(fieldName);
	}

	@Override
	public void setHeader(Const.HttpResHeader respH, String value) {
		setHeader(respH.fieldName(), value);
	}

	@Override
	public void setHeader(String key, String value) {
		httpResData.setHeader(key, value);
	}

	@Override
	public void removeHeader(String key) {
		httpResData.removeHeader(key);
	}


	@Override
	public void addCookie(Cookie c) {
		// A cookie whose secure flag was left unset takes the listener's SSL-proxied flag. Each
		// cookie adds its own Set-Cookie header rather than replacing an earlier one.
		if(c.isSecure() == null) {
			c.setSecure(httpRequest.getListener().isSslProxied());
		}
		System.err.println("********* addCookie "+c.getName());
		httpResData.addHeader(Const.HttpResHeader.SETCOOKIE.fieldName(), c.toSetHeaderString());
	}

	private List<Cookie> cookies = null;
	
	private void parseCookie() {
		if(cookies != null) {
			return;
		}
		
		cookies = new ArrayList<>(8);
		for(String h: httpRequest.getReqData().getHeaderValues(Const.HttpReqHeader.COOKIE.fieldName())) {
			try {
				for(String c: h.split(";")) {
					c = c.trim();
					int idx = c.indexOf('=');
					String name;
					String value = null;
					// idx < 1 covers both a missing '=' and a leading '=', and a trailing '=' also
					// leaves the value null. For example, "a=1; b=; =c; d" gives a="1", then b,
					// "=c" and d, the last three with no value.
					if(idx < 1) {
						name = c;
					} else {
						name = c.substring(0, idx);
						if(idx < c.length() - 1) {
							value = c.substring(idx + 1);
						}
					}
					cookies.add(new Cookie(name, value));
				}
			} catch(Exception e) { //catch parsing exeption
				AppServer.log.warning("h="+h, e);
			}
		}
		
	}
	
	@Override
	public Cookie getCookie(String name) {
		parseCookie();
		// The first cookie with that name wins, so a later duplicate is never returned.
		for(Cookie c: cookies) {
			if(c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public void setStatusCode(int code) {
		httpResData.setStatusCode(code);
	}

	
	@Override
	public String getHost() {
		return getHeader(Const.HttpReqHeader.HOST);
	}

	@Override
	public String getUserAgent() {
		return httpRequest.getReqData().getHeader(Const.HttpReqHeader.USER_AGENT.fieldName());
	}
	

	@Override
	public void write(String s) {
		// Text is always sent as UTF-8 bytes.
		write(s.getBytes(StandardCharsets.UTF_8));
	}

	
	private boolean responseHeaderToWrite = true;
	private Object writeMutex = new Object();
	
	

	public void flush() {
		flushInner();
	}

	public void committable() {
		committableInner();
	}

	public void complete() {
		completeInner();
	}

	public void write(int b) throws IOException {
		writeInner(b);
	}
	
	public void write(byte[] data, int off, int len) {
		writeInner(data, off, len);
	}

	private ResponseImpl response = new ResponseImpl(this);
	
	@Override
	public Application application() {
		return application;
	}

	@Override
	public Server server() {
		return server;
	}

	@Override
	public String getUri() {
		return httpRequest.getReqData().getUri();
	}

	@Override
	public UriEntry.Uri uri() {
		return uriEntryUri;
	}

	/**
	 * Sets the URI and its entry together, so uriEntry() always belongs to uri().
	 */
	public void uri(UriEntry.Uri uri) {
		this.uriEntryUri = uri;
		this.uriEntry = uriEntryUri.uriEntry();
	}


	@Override
	public String toString() {
		return "Request [method=" + httpMethod() + ", uri=" + getUri() + "]";
	}
	
	/**
	 * Always reports success. ApplicationImpl throws when this returns false, so a prepared
	 * response is always applied.
	 */
	@Override
	public boolean clearResponse() {
		return true;
	}


	/**
	 * Each Appendable call goes through write(String), so characters are encoded as UTF-8.
	 */
	@Override
	public Appendable append(CharSequence csq) throws IOException {
		write(csq.toString());
		return this;
	}


	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException {
		write(csq.subSequence(start, end).toString());
		return this;
	}


	@Override
	public Appendable append(char c) throws IOException {
		write(String.valueOf(c));
		return this;
	}

	/**
	 * Creates an empty set without parsing. Since parseParams only parses while params is null,
	 * values added here before any getParameter call are all that later lookups will see.
	 */
	public UriParams getParams() {
		if(params == null) {
			params = new UriParams();
		}
		return params;
	}

	@Override
	public boolean isSslProxied() {
		return httpRequest.getListener().isSslProxied();
	}

	@Override
	public void write(byte[] bytes) {
		writeInner(bytes);
	}

	@Override
	public ResponseImpl response() {
		return response;
	}


	@Override
	public Listener getListener() {
		return httpRequest.getListener();
	}


	@Override
	public Const.HttpMethod httpMethod() {
		return httpRequest.getReqData().getMethod();
	}

}
