/*
 * Unchecked ExceptionServerControl subtype whose four constructors only forward their message and
 * cause to the base class.
 */
package it.cynotix.jappsrv;

public class ExceptionNotFound extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;

	public ExceptionNotFound() {
		super();
	}

	public ExceptionNotFound(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionNotFound(String message) {
		super(message);
	}

	public ExceptionNotFound(Throwable cause) {
		super(cause);
	}
	
}
