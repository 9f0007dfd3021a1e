/*
 * Replacement for the maker's JSON library, which cannot be had: writes a tree as JSON text.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

public class JSonFormatter {

	private JSonFormatter() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public String writeToString(JSonElem elem) {
		return elem.raw().toString();
	}

	public static class Builder {
		private Builder() {
		}

		public JSonFormatter build() {
			return new JSonFormatter();
		}
	}
}
