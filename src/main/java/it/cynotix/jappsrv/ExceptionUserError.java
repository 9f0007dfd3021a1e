/*
 * Unchecked ExceptionServerControl subtype whose four constructors hand message and cause
 * unchanged to the base class.
 */
package it.cynotix.jappsrv;

public class ExceptionUserError extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;

	public ExceptionUserError() {
		super();
	}

	public ExceptionUserError(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionUserError(String message) {
		super(message);
	}

	public ExceptionUserError(Throwable cause) {
		super(cause);
	}
	
	
}
