/*
 * Maps a request to its Session and takes a supplier for per-session data, plus an enabled flag.
 */
package it.cynotix.jappsrv;

import java.util.function.Supplier;

public interface SessionManager {

	Session fromRequest(Request request);

	void setSessionDataSupplier(Supplier<SessionData> sessionDataSupplier);

	boolean isEnabled();
}
