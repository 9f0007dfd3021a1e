/*
 * Replacement for the maker's JSON library, which cannot be had: reads JSON text into a tree.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import org.json.JSONTokener;

public class JSonParser {

	/**
	 * A JSonObj for an object text, a JSonArray for an array text.
	 */
	public static JSonElem parse(String text) {
		return JSonElem.wrap(new JSONTokener(text).nextValue());
	}
}
