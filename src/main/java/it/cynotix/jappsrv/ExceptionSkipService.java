/*
 * Unchecked ExceptionServerControl subtype with only the default constructor, carrying no message.
 */
package it.cynotix.jappsrv;

public class ExceptionSkipService extends ExceptionServerControl {
	private static final long serialVersionUID = 1L;
	
}
