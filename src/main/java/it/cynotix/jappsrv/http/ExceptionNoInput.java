/*
 * Server-control exception for a connection with no input. When a request fails with it,
 * HttpConnetion logs a short line without a stack trace.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.ExceptionServerControl;

public class ExceptionNoInput extends ExceptionServerControl {

  private static final long serialVersionUID = 1L;

  public ExceptionNoInput() {
    super();
  }

  public ExceptionNoInput(String message, Throwable cause) {
    super(message, cause);
  }

  public ExceptionNoInput(String message) {
    super(message);
  }

  public ExceptionNoInput(Throwable cause) {
    super(cause);
  }

}
