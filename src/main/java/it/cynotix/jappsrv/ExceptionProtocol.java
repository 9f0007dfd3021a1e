/*
 * Unchecked ExceptionServerControl subtype offering the four standard constructors, each passing
 * message and cause straight to the base class.
 */
package it.cynotix.jappsrv;

public class ExceptionProtocol extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;

	public ExceptionProtocol() {
		super();
	}

	public ExceptionProtocol(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionProtocol(String message) {
		super(message);
	}

	public ExceptionProtocol(Throwable cause) {
		super(cause);
	}
	
	
}
