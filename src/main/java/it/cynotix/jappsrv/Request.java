/*
 * Contract for one HTTP request in progress, which also drives its response. Besides reading the
 * method, URI, parameters, headers, cookies and remote address, it sets the response status,
 * headers and cookies and writes body text or bytes. Extending Appendable lets formatting code
 * write the body directly. It also links to the owning application, server, session, listener and
 * per-request data.
 */
package it.cynotix.jappsrv;

import it.cynotix.jappsrv.urimapper.UriEntry;

import java.io.IOException;

public interface Request extends Appendable {

	RequestData data();

	Session session();

	Response response();

	Const.HttpMethod httpMethod();

	String getParameter(String name);

	Integer getParameterInteger(String name);

	Iterable<String> getParameterValues(String name);

	Iterable<String> getParameterNames();

	Iterable<String> getHeadersNames();

	String getRemoteAddr();

	UriEntry uriEntry();

	Listener getListener();

	// add header in response
	void addHeader(String name, String value);
	void setContentType(String contentType);

	String getHeader(Const.HttpReqHeader header);

	String getHeader(String name);

	void setHeader(Const.HttpResHeader header, String value);

	void setHeader(String name, String value);

	void removeHeader(String name);

	void addCookie(Cookie cookie);

	Cookie getCookie(String name);

	void setStatusCode(int statusCode);

	String getHost();

	String getUserAgent();

	void write(String text);

	void write(byte[] bytes);

	// ============ stuff ==============
	Application application();

	Server server();

	String getUri();
	UriEntry.Uri uri();

	String toString();

	boolean clearResponse();

	boolean isSslProxied();

	Appendable append(CharSequence csq) throws IOException;

	Appendable append(CharSequence csq, int start, int end) throws IOException;

	Appendable append(char c) throws IOException;
	
}
