/*
 * Abstract unchecked base for the server's control exceptions, so one catch clause handles the
 * whole family. Its constructors just forward message and cause.
 */
package it.cynotix.jappsrv;

public abstract class ExceptionServerControl extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExceptionServerControl() {
		super();
	}

	public ExceptionServerControl(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionServerControl(String message) {
		super(message);
	}

	public ExceptionServerControl(Throwable cause) {
		super(cause);
	}
	
}
