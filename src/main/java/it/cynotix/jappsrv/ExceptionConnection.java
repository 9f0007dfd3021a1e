/*
 * Unchecked ExceptionServerControl subtype whose four constructors pass their message and cause
 * unchanged to the base class.
 */
package it.cynotix.jappsrv;

public class ExceptionConnection extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;

	public ExceptionConnection() {
		super();
	}

	public ExceptionConnection(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionConnection(String message) {
		super(message);
	}

	public ExceptionConnection(Throwable cause) {
		super(cause);
	}
}
