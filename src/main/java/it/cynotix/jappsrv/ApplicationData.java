/*
 * Base class for per-application state. init binds the application and then calls the initCustom
 * hook, and subclasses override the empty hooks for setup, shutdown and JSON conversion.
 * getJSonPersist returns one JSonPersist per name, created lazily inside the application home.
 */
package it.cynotix.jappsrv;

import it.cynotix.json.JSonObj;
import it.cynotix.json.JSonPersist;

import java.nio.file.Path;
import java.util.HashMap;

public class ApplicationData {
	protected Application application;

	public Application application() {
		return application;
	}

	public final void init(Application application) {
		this.application = application;
		initCustom();
	}

	public void initCustom() {
	}

	public void shutdownCustom() {
	}

	public void toJSon(JSonObj json) {
	}

	public void fromJSon(JSonObj json) {
	}

	public JSonPersist getJSonPersist(String name) {
		return persist().getJSonPersist(name);
	}

	//==========  persist ================
	private PersistManager persistManager = null;

	/**
	 * Creates the manager on first use. It is synchronized so that concurrent first calls share
	 * one instance.
	 */
	private synchronized PersistManager persist() {
		if (persistManager == null) {
			persistManager = new PersistManager();
		}
		return persistManager;
	}
	
	private class PersistManager {
		private HashMap<String, JSonPersist> persistMap = new HashMap<>();

		/**
		 * Results are cached by name, so repeated calls return the same object; for example,
		 * "users" maps to <application home>/users.json. init must have run first, because the
		 * path comes from application.
		 */
		synchronized JSonPersist getJSonPersist(String name) {
			JSonPersist res = persistMap.get(name);
			if (res == null) {
				res = JSonPersist.create(
						Path.of(application.getApplicationHome().toString(), name + ".json"));
				persistMap.put(name, res);
			}
			return res;
		}
	}


}
