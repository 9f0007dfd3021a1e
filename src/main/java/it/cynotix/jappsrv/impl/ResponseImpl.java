/*
 * Builds two canned responses on the request: a redirect that ends the request through
 * ExceptionCompleteRequest, and a plain-text not-found body.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.ExceptionCompleteRequest;
import it.cynotix.jappsrv.Response;

public class ResponseImpl implements Response {

	private RequestImpl req;


	public ResponseImpl(RequestImpl req) {
		this.req = req;
	}


	@Override
	public void sendFound(String newUri) {
		req.setStatusCode(Const.HttpStatusCode.FOUND.code());
		req.setHeader(Const.HttpResHeader.LOCATION, newUri);
		throw new ExceptionCompleteRequest();
	}


	/**
	 * Only writes the body; the caller completes the request.
	 */
	public void serveNotFound() {
		req.setStatusCode(Const.HttpStatusCode.NOT_FOUND.code());
		req.setContentType(Const.ContentType.TEXT.headerValueCharset());
		req.write("not found: " + req.getUri());
	}

}
