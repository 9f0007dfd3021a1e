/*
 * Replacement for the maker's JSON library, which cannot be had: a JSON string, number, boolean or null.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

public class JSonValue extends JSonElem {
	private final Object value;

	JSonValue(Object value) {
		this.value = value;
	}

	@Override
	Object raw() {
		return value;
	}

	public long longValue() {
		return ((Number) value).longValue();
	}

	public int intValue() {
		return ((Number) value).intValue();
	}

	public String stringValue() {
		return value.toString();
	}
}
