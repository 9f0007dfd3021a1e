/*
 * Replacement for the maker's JSON library, which cannot be had: the base of the JSON tree classes.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a JSON tree: an object, an array or a plain value.
 */
public abstract class JSonElem {

	/**
	 * The org.json value this node stands for.
	 */
	abstract Object raw();

	public JSonObj asObj() {
		return (JSonObj) this;
	}

	public JSonValue asValue() {
		return (JSonValue) this;
	}

	static JSonElem wrap(Object raw) {
		if (raw instanceof JSONObject o) {
			return new JSonObj(o);
		}
		if (raw instanceof JSONArray a) {
			return new JSonArray(a);
		}
		return new JSonValue(raw);
	}
}
