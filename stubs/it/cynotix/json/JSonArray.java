/*
 * Replacement for the maker's JSON library, which cannot be had: a JSON array.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import org.json.JSONArray;

public class JSonArray extends JSonElem {
	private final JSONArray json;

	public JSonArray() {
		this(new JSONArray());
	}

	JSonArray(JSONArray json) {
		this.json = json;
	}

	@Override
	Object raw() {
		return json;
	}

	public JSonArray add(JSonElem elem) {
		json.put(elem.raw());
		return this;
	}

	public int size() {
		return json.length();
	}
}
