/*
 * Replacement for the maker's logging library, which cannot be had: one comma separated line,
 * written from the calls this project makes.
 */
package it.cynotix.log;

public class CSVLine {
	private static final char SEPARATOR = ',';
	private final StringBuilder sb;
	private boolean first = true;

	private CSVLine(int capacity) {
		sb = new StringBuilder(capacity);
	}

	public static CSVLine create(int capacity) {
		return new CSVLine(capacity);
	}

	private void separate() {
		if (!first) {
			sb.append(SEPARATOR);
		}
		first = false;
	}

	/**
	 * For values built by the caller, which hold no separator, quote or line break.
	 */
	public CSVLine addFieldAsIs(String value) {
		separate();
		sb.append(value);
		return this;
	}

	/**
	 * A value holding the separator, a quote or a line break is quoted, its quotes doubled.
	 */
	public CSVLine addFieldCheck(String value) {
		separate();
		if (value == null) {
			return this;
		}
		if (value.indexOf(SEPARATOR) < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			sb.append(value);
		} else {
			sb.append('"').append(value.replace("\"", "\"\"")).append('"');
		}
		return this;
	}

	public String string() {
		return sb.toString();
	}
}
