/*
 * Base for per-session state with overridable hooks. init binds the session and then calls
 * initCustom. cleanUp calls cleanUpCustom first, while the session is still reachable, and only
 * then clears it.
 */
package it.cynotix.jappsrv;

import it.cynotix.json.JSonObj;

public class SessionData {
	protected Session session;

	public Session session() {
		return session;
	}

	public Application application() {
		return session.application();
	}

	public final void init(Session session) {
		this.session = session;
		initCustom();
	}

	public final void cleanUp() {
		cleanUpCustom();
		this.session = null;
	}

	public void initCustom() {
	}

	public void cleanUpCustom() {
	}

	public void toJSon(JSonObj json) {
	}

	public void fromJSon(JSonObj json) {
	}

}
