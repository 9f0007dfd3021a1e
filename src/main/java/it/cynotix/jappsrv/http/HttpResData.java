/*
 * Holds a response status code, which defaults to 200, and response headers on top of
 * HttpDataCommon. Both setHeader overloads and the enum-based addHeader replace any existing
 * value, while addHeader(String, String) appends another one. It also formats instants as RFC 1123
 * dates in GMT.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.Const;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class HttpResData extends HttpDataCommon {

	int code;
	
	public HttpResData() {
		super();
		code = 200;
	}
	
	public void setHeader(String fieldName, String value) {
		remove(fieldName);
		super.addHeader(fieldName, value);
	}
	
	public void setHeader(String fieldName, int value) {
		remove(fieldName);
		super.addHeader(fieldName, String.valueOf(value));
	}	

	/**
	 * Despite its name, this replaces the header through setHeader.
	 */
	public void addHeader(Const.HttpResHeader field, String value) {
		setHeader(field.fieldName(),value);
	}

	@Override
	public void addHeader(String fieldName, String value) {
		super.addHeader(fieldName, value);
	}

	public void removeHeader(String fieldName) {
		super.remove(fieldName);
	}

	public int getStatusCode() {
		return code;
	}

	public void setStatusCode(int code) {
		this.code = code;
	}

	public static final ZoneId zoneIdGMT = ZoneId.of("GMT");
	
	public static final String httpDateFormat(Instant i) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(i.atZone(zoneIdGMT));
	}
		
}
