/*
 * Replacement for the maker's JSON library, which cannot be had: a JSON object.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import org.json.JSONObject;

public class JSonObj extends JSonElem {
	private final JSONObject json;

	public JSonObj() {
		this(new JSONObject());
	}

	JSonObj(JSONObject json) {
		this.json = json;
	}

	@Override
	Object raw() {
		return json;
	}

	public JSonObj add(String name, long value) {
		json.put(name, value);
		return this;
	}

	public JSonObj add(String name, int value) {
		json.put(name, value);
		return this;
	}

	public JSonObj add(String name, String value) {
		json.put(name, value);
		return this;
	}

	public JSonObj add(String name, JSonObj value) {
		json.put(name, value.json);
		return this;
	}

	/**
	 * Null when the object has no member of that name.
	 */
	public JSonElem getElem(String name) {
		Object raw = json.opt(name);
		return raw == null ? null : wrap(raw);
	}
}
