/*
 * Unchecked exception that carries a ready HTTP response. Each instance owns an HttpResData whose
 * status code is set at construction. The factories cover a bare status, a 302 Found with its
 * Location header set to the new URI, and a 404 whose message records the URI, for example "not
 * found:/x". The constructors are private, so the factories are the only way to build one.
 */
package it.cynotix.jappsrv;

import it.cynotix.jappsrv.http.HttpResData;

public class ExceptionServeResponse extends ExceptionServerControl {
	private HttpResData resData = new HttpResData();

	private static final long serialVersionUID = 1L;

	private ExceptionServeResponse(int statusCode) {
		super();
		resData.setStatusCode(statusCode);
	}

	private ExceptionServeResponse(int statusCode, String mess) {
		super(mess);
		resData.setStatusCode(statusCode);
	}

	public static ExceptionServeResponse create(int statusCode) {
		return new ExceptionServeResponse(statusCode);
	}

	public static ExceptionServeResponse create(Const.HttpStatusCode code) {
		return new ExceptionServeResponse(code.code());
	}
	
	public static ExceptionServeResponse createFound(String newUri) {
		ExceptionServeResponse ex = create(Const.HttpStatusCode.FOUND);
		ex.resData.addHeader(Const.HttpResHeader.LOCATION, newUri);
		return ex;

	}
	
	public static ExceptionServeResponse createNotFound404(String uri) {
		return new ExceptionServeResponse(Const.HttpStatusCode.NOT_FOUND.code(), "not found:"+uri);
	}
	
	
	public HttpResData getResData() {
		return resData;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
