/*
 * Tracks the response state of a request and counts body bytes while passing them to a
 * RequestOutputStream, set up with a 64 KiB buffer limit and a write-ahead size of 1024. The
 * status only moves forward: every write raises it to SERVED, which is how ApplicationImpl tells
 * that a service already wrote something.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.http.HttpRequest;
import it.cynotix.jappsrv.http.HttpResData;

import java.io.IOException;

class RequestInner {	
	
	public static enum Status { READY, SERVED, COMMITTED, COMPLETED	}
	protected Status status = Status.READY;
	private RequestOutputStream ros;
	private int writeByteCount = 0;
	
	protected HttpResData httpResData = new HttpResData();
	
	
	RequestInner(HttpRequest httpRequest) {
		// The cast requires each instance to be a RequestImpl; the stream reads the HTTP method
		// and response data from it.
		this.ros = new RequestOutputStream((RequestImpl)this, httpRequest.outputStream(), 64*1024, 1024);
	}

	
	/**
	 * Compares by enum order, so asking for SERVED after COMMITTED changes nothing.
	 */
	protected void upgradeStatus(Status s) {
		if(s.ordinal() > status.ordinal()) {
			status = s;
		}
	}
	
	protected void flushInner() {
		ros.flush();
	}

	protected void committableInner() {
		ros.committable();
	}

	protected void completeInner() {
		ros.complete();
	}		
	
	protected void writeInner(int b) throws IOException {
		upgradeStatus(Status.SERVED);		
		writeByteCount++;
		ros.write(b);
	}

	protected void writeInner(byte[] data) {
		upgradeStatus(Status.SERVED);
		writeByteCount += data.length;
		ros.write(data);
	}
	
	protected void writeInner(byte[] data, int off, int len) {
		upgradeStatus(Status.SERVED);
		writeByteCount += len;
		ros.write(data, off, len);
	}
	
	public Status getStatus() {
		return status;
	}
	
	public HttpResData getResData() {
		return httpResData;
	}
	
	
	public int getWriteByteCount() {
		return writeByteCount;
	}

}
