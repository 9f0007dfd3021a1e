/*
 * Abstract base for per-request state; init stores the owning request.
 */
package it.cynotix.jappsrv;

public abstract class RequestData {
	protected Request request;


	public void init(Request request) {
		this.request = request;
	}
}
