/*
 * Unchecked ExceptionServerControl subtype that carries no message or cause.
 */
package it.cynotix.jappsrv;

public class ExceptionCompleteRequest extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;
}
