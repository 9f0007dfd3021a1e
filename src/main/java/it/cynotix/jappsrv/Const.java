/*
 * HTTP protocol constants: status codes with reason phrases, request and response header names,
 * methods, transfer encodings, and content types tied to file extensions. Two lookup maps are
 * built when the class loads. One goes from numeric code to status, the other from file extension
 * to content type. Building the extension map throws during class initialisation if two content
 * types claim the same extension, which leaves Const unusable.
 */
package it.cynotix.jappsrv;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Const {
	
	public static final String TRANSFER_ENCODING_CHUNKED = "chunked";
	
	public enum HttpTransfertEncoding {
		chunked,
		compress,
		deflate,
		gzip,
		identity;
	}
	
	/**
	 * Each constant is also registered in responseCodeMap under its numeric code. Adding a
	 * constant here is what makes responseCodeDesc able to resolve that code.
	 */
	public enum HttpStatusCode {
		OK(200, "OK"),
		MOVED_PERMANENTLY(301, "Moved Permanently"),
		FOUND(302, "Found"),
		SEE_OTHER(303, "See Other"),
		NOT_MODIFIED(304, "Not Modified"),
		BAD_REQUEST(400, "Bad Request"),
		UNAUTHORIZED(401, "Unauthorized"),
		NOT_FOUND(404, "Not Found"),
		METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
		GONE(410, "Gone"),
		INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
		SERVICE_UNAVAILABLE(503, "Service Unavailable"),
		;

		private int code;
		private String mess;

		private HttpStatusCode(int code, String mess) {
			this.code = code;
			this.mess = mess;
		}

		public int code() {
			return code;
		}

		public String mess() {
			return mess;
		}
	}
	
	public enum HttpResHeader {
		CACHE_CONTROL("Cache-Control"),
		LOCATION("Location"),
		CONTENT_LENGTH("Content-Length"),
		CONTENT_TYPE("Content-Type"),
		DATE("Date"),
		ACCESS_CONTROL_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials"),
		ACCESS_CONTROL_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
		X_ROBOTS("X-Robots-Tag"),
		LAST_MODIFIED("Last-Modified"),
		EXPIRES("Expires"),
		TRANSFER_ENCODING("Transfer-Encoding"),
		PRAGMA("Pragma"),
		SETCOOKIE("Set-Cookie"),
		VARY("Vary"),
		;
		
		private String fieldName;

		private HttpResHeader(String fieldName) {
			this.fieldName = fieldName;
		}
		
		public String fieldName() {
			return fieldName;
		}
	}
	public enum HttpReqHeader {
		HOST("Host"),
		COOKIE("Cookie"),
		USER_AGENT("User-Agent"),
		CONTENT_LENGTH("Content-Length"),
		CONTENT_TYPE("Content-Type"),
		IF_MODIFIED_SINCE("If-Modified-Since"),
		IF_NONE_MATCH("If-None-Match"),
		ACCEPT_LANGUAGE("Accept-Language"),
		RANGE("Range");
		
		private String fieldName;
		/**
		 * A lower-case copy computed once per constant, for example "content-type" for
		 * CONTENT_TYPE.
		 */
		private String fieldNameLC;

		private HttpReqHeader(String fieldName) {
			this.fieldName = fieldName;
			this.fieldNameLC = fieldName.toLowerCase();
		}
		public String fieldName() {
			return fieldName;
		}
		public String fieldNameLC() {
			return fieldNameLC;
		}
	}

	public enum HttpMethod {
		GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE;
	}

	/**
	 * needCharset controls whether headerValueCharset appends a UTF-8 charset. Each file extension
	 * may belong to only one constant.
	 */
	public enum ContentType {

		HTML("text/html", true, "html"),

		XML("text/xml", true, "xml"),

		TEXT("text/plain", true, "txt"),

		CSS("text/css", true, "css"),

		JS("application/javascript", true, "js"),

		JSON("application/json", true, "json"),

		PDF("application/pdf", false, "pdf"),

		JPEG("image/jpeg", false, new String[] { "jpg", "jpeg" }),

		GIF("image/gif", false, "gif"),

		PNG("image/png", false, "png"),

		WEBP("image/webp", false, "webp"),

		ICO("image/vnd.microsoft.icon", false, "ico"),

		SVG("image/svg+xml", true, "svg"),

		MP3("audio/mpeg", false, new String[] { "mp3", "mpeg" }),

		WOFF2("font/woff2", false, "woff2"),

		/**
		 * It has no extensions, so contentTypeByFileExt can never return it.
		 */
		URLENCODED("application/x-www-form-urlencoded", false, new String[] {}),

		;

		private String headerValue;

		private String[] fileExts;
		private boolean needCharset;

		private ContentType(String headerValue, boolean needCharset, String fileExt) {
			this(headerValue, needCharset, new String[] { fileExt });
		}

		private ContentType(String headerValue, boolean needCharset, String[] fileExts) {
			this.headerValue = headerValue;
			this.needCharset = needCharset;
			this.fileExts = fileExts;
		}

		public String headerValue() {
			return headerValue;
		}

		/**
		 * For example, HTML gives "text/html; charset=UTF-8", while PNG gives "image/png"
		 * unchanged.
		 */
		public String headerValueCharset() {
			return needCharset ? headerValue + "; charset=UTF-8" : headerValue;
		}
	}

	private static final Map<Integer, HttpStatusCode> responseCodeMap = new HashMap<>();
	static {
		for (HttpStatusCode sc : HttpStatusCode.values()) {
			responseCodeMap.put(sc.code(), sc);
		}
	}
	
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String CRLF = "\r\n";
	/**
	 * The two ASCII bytes 13 and 10.
	 */
	public static final byte[] CRLFBytes = CRLF.getBytes(StandardCharsets.US_ASCII);

	private static Map<String, ContentType> fileExtMap = new HashMap<>();
	static {
		for (ContentType ct : ContentType.values()) {
			if (ct.fileExts != null) {
				for (String ext : ct.fileExts) {
					// Map.put returns the previous mapping, so a non-null result means another
					// content type already owns this extension.
					ContentType res = fileExtMap.put(ext, ct);
					if (res != null) {
						throw new RuntimeException("duplicated file extension res="+res);
					}
				}
			}
		}
	}

	/**
	 * Throws NullPointerException for a code that has no HttpStatusCode constant, such as 418. Use
	 * responseCodeDescSafe when the code may be unknown.
	 */
	public static String responseCodeDesc(int code) {
		return responseCodeMap.get(code).mess();
	}
	
	/**
	 * Returns an empty string instead of failing when the code is unknown.
	 */
	public static String responseCodeDescSafe(int code) {
		HttpStatusCode res = responseCodeMap.get(code);
		return (res == null) ? "": res.mess();
	}

	/**
	 * The match is exact and case-sensitive, with no leading dot. "jpg" and "jpeg" both give JPEG,
	 * while "JPG" or ".jpg" give null.
	 */
	public static ContentType contentTypeByFileExt(String fileExt) {
		return fileExtMap.get(fileExt);
	}

}
