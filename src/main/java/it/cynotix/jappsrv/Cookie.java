/*
 * Models one response cookie and renders it as a Set-Cookie header value. The constructor rejects
 * names that are not tokens or that clash with attribute names, and it sets the path to "/".
 * toSetHeaderString writes only the name, value, max-age or expiry, path, SameSite and secure
 * flag. Comment, domain and version are stored but never written.
 */
package it.cynotix.jappsrv;

public class Cookie implements Cloneable {

	/**
	 * The characters besides control and non-ASCII ones that make a name invalid in isToken:
	 * comma, semicolon and space.
	 */
	private static final String T_SPECIALS = ",; "; 

	private String name;
	private String value;
	private String comment;
	private String domain;
	private String path;


	public enum SameSite {
		LAX {
			@Override
			public String value() { return "Lax"; }
		},
		STRICT {
			@Override
			public String value() { return "Strict"; }
		},
		NONE {
			@Override
			public String value() { return "None"; }
		},
;
		
		public abstract String value();
	}

	private int version=0;
	/**
	 * A positive value emits max-age. -1 emits a past expires date so the client drops the cookie.
	 * 0 or any other negative value emits neither, which leaves a session cookie.
	 */
	private int maxAge=0; // secs  // -1 delete
	private Boolean secure;
	private SameSite sameSite = null;

	/**
	 * A null name fails inside isToken with NullPointerException. Attribute names are compared
	 * case-insensitively, so "path" or "MAX-AGE" are rejected, as is any name starting with "$".
	 */
	public Cookie(String name, String value) {
		if (!isToken(name)
				|| name.equalsIgnoreCase("Comment")
				|| name.equalsIgnoreCase("Discard")
				|| name.equalsIgnoreCase("Domain")
				|| name.equalsIgnoreCase("Expires")
				|| name.equalsIgnoreCase("Path")
				|| name.equalsIgnoreCase("Version")
				|| name.equalsIgnoreCase("Max-Age")
				|| name.equalsIgnoreCase("Secure")
				|| name.equalsIgnoreCase("SameSite")				
				|| name.startsWith("$")) {
			throw new IllegalArgumentException("name="+name);
		}
		this.name = name;
		this.value = value;
		this.path = "/";
	}
	
	/**
	 * Example: name sid, value abc, maxAge 3600, default path, LAX and secure true give "sid=abc;
	 * max-age=3600; path=/; samesite=Lax; secure". The value is appended as is, without quoting.
	 */
	public String toSetHeaderString() {
		StringBuilder res = new StringBuilder();
		res.append(name);
		res.append("=");
		res.append(value);
		if (maxAge > 0) {
			res.append("; max-age=");
			res.append(maxAge);
		} else if (maxAge == -1) {
			res.append("; expires=Sun, 06 Nov 1994 08:49:37 GMT");		
		}
		if (path != null) {
			res.append("; path=");
			res.append(path);			
		}
		if (sameSite != null) {
			res.append("; samesite=");
			res.append(sameSite.value());						
		}
		if (secure!= null && secure) {
			res.append("; secure");			
		}
		return res.toString();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String purpose) {
		comment = purpose;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * The domain is stored lower-cased. A null pattern throws NullPointerException.
	 */
	public void setDomain(String pattern) {
		domain = pattern.toLowerCase();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String uri) {
		path = uri;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int v) {
		version = v;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int seconds) {
		maxAge = seconds;
	}
	
	public SameSite getSameSite() {
		return sameSite;
	}
	
	public void setSameSite(SameSite sameSite) {
		this.sameSite = sameSite;
	}
	
	/**
	 * Returns null when never set, and toSetHeaderString treats null as not secure.
	 */
	public Boolean isSecure() {
		return secure;
	}

	public void setSecure(Boolean flag) {
		secure = flag;
	}
	
	public void setSecureTest(boolean flag) {
		this.secure = flag;
	}
	

	/**
	 * An empty string passes, because the loop never runs.
	 */
	private boolean isToken(String value) {
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);

			if (c < 0x20 || c >= 0x7f || T_SPECIALS.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "Cookie [name=" + name + ", value=" + value + ", comment=" + comment + ", domain=" + domain + ", path="
				+ path + ", version=" + version + ", maxAge=" + maxAge + ", secure=" + secure + ", sameSite=" + sameSite + "]";
	}

}
