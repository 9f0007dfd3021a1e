/*
 * Binds a service to one or more URIs, each with an optional locale and either exact or a prefix
 * range. The UriEntry constructor points every Uri back at its entry, which is how a lookup that
 * finds a Uri reaches the service. Entry identity, for equals, hashCode and ordering, is the id
 * alone. Uri identity is its uri string alone, with the locale ignored. The getUri variants and
 * uriByMloc pick the URI to use for a locale.
 */
package it.cynotix.jappsrv.urimapper;

import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Service;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * note: must be equal to another with same id
 */
public class UriEntry implements Comparable<UriEntry> {
	public static class Uri implements Comparable<Uri> {
		Locale locale;
		String uri;
		UriEntry entry;
		boolean range=false;
		
		private Uri(Locale locale, String uri) {
			this.locale = locale;
			if (uri.endsWith("*")) {
				range=true;
				uri=uri.substring(0, uri.length()-1);
			}
			this.uri = uri;
			if (uri.indexOf('#')>=0) throw new RuntimeException("illegal:"+uri);
			if (uri.indexOf('?')>=0) throw new RuntimeException("illegal:"+uri);
		}
		public Locale getLocale() {
			return locale;
		}
		public String getUri() {
			return uri;
		}
		
		public boolean hasLocale(Locale locale) {
			return Objects.equals(this.locale,locale);
		}
		

		@Override
		public String toString() {
			return "Uri [locale=" + locale + ", uri=" + uri + "]";
		}
		/**
		 * Compact form: language (or "-"), uri, and "*" for ranges.
		 */
		public String dump() {
			return (locale==null?"-":locale.getLanguage())+uri+(range?"*":"");
		}
		@Override
		public int compareTo(Uri o) {
			return uri.compareTo(o.uri);
		}
		@Override
		public int hashCode() {
			return uri.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Uri) return ((Uri)obj).uri.equals(uri);
			return false;
		}
		
		public boolean isRange() {
			return range;
		}
		public UriEntry uriEntry() {
			return entry;
		}
		
		

		private static Uri[] create(Locale[] locales, String[] uris, boolean range) {
			Objects.requireNonNull(locales);
			Objects.requireNonNull(uris);
			if (locales.length!=uris.length) throw new IllegalArgumentException("locales.length="+locales.length+" uris.length="+uris.length);
			Uri[] res=new Uri[locales.length];
			for (int i=0; i<locales.length; i++) {
				res[i]=new Uri(locales[i], uris[i]);
				// Overwrites the flag the constructor set from a trailing "*", so the factory used
				// decides: mono("/a*") stores "/a" but is not a range.
				res[i].range=range;
			}
			return res;
		}
		
		public static Uri[] mono(Locale locale, String uri) {
			return create(new Locale[]{locale}, new String[]{uri},false);
		}

		public static Uri[] mono(String uri) {
			return mono(null, uri);
		}

		public static Uri[] range(String uri) {
			return create(new Locale[]{null}, new String[]{uri},true);
		}
		public static Uri[] create(Locale[] locales, String[] uris) {
			return create(locales, uris,false);
		}

		public static Uri[] createRange(Locale[] locales, String[] uris) {
			return create(locales, uris, true);
		}
		
		
	}
	
	
	protected Service service=null;
	private String id=null;
	private Uri[] uris;
	
	protected Object extra=null;
	
	protected UriEntry(Uri[] uris) { 
		this.uris=uris; 
		if (uris==null || uris.length==0) throw new IllegalArgumentException();
		// Each Uri keeps a single back-link, so a Uri reused in a second entry ends up pointing at
		// the later one.
		for (var u: uris) {
			u.entry=this;
		}
	}
	
	protected UriEntry(String id, Service service, Uri[] uris) {
		this(uris);
		this.id=id; 
		this.service=service;
	}

	public static UriEntry create(String id, Service service, Uri[] uris) {
		return new UriEntry(id, service, uris);
	}
	public static UriEntry create(String id, Service service, Uri[] uris, Object extra) {
		var res=new UriEntry(id, service, uris);
		res.setExtra(extra);
		return res;
	}
	
	public static UriEntry create(String id, Service service, Uri uri) {
		return new UriEntry(id, service, new Uri[] {uri});
	}
	
	public String getId() {
		return id;
	}

	public Uri[] getUris() {
		return uris;
	}
	public boolean isMono() {
		if (uris.length==1) return true;
		return false;
	}

	@Override
	public int compareTo(UriEntry o) {
		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return "UriEntry [service=" + service.toString() + ", id=" + id + ", uris=" + Arrays.toString(uris) + "]";
	}
	
	public String serviceDescr() {
		return service==null?"null":service.toString();
	}
	
	public void service(Request req) {
		service.apply(req);
	}

	
	
	public String getUri() { //defaults, without locale
		return uris.length==0?null:uris[0].uri;
	}
	public String getUri(Locale locale) {
		for (var u: uris) {
			if (u.hasLocale(locale)) {
				return u.uri;
			}
		}
		return null;
	}
	public String getUri(String currentUri, Locale locale) { 
		String suffix=null;
		String prefix=null;
		for (var u: uris) {
			// suffix is the part of currentUri past one of this entry's URIs that prefixes it;
			// prefix is the URI for the wanted locale. With "/en/docs" and "/it/doc" for Italian,
			// "/en/docs/p1" becomes "/it/doc/p1".
			if (currentUri.startsWith(u.uri)) suffix=currentUri.substring(u.uri.length());
			if (u.hasLocale(locale)) {
				prefix=u.uri;
			}
		}
		return prefix+(suffix==null?"":suffix);
	}
	
	
	public Uri uriByMloc(Locale locale) {
		for (var u: uris) {
			if (u.hasLocale(locale)) {
				return u;
			}
		}
		// Falls back to the URI with no locale when none matches the requested one; returns null
		// only when neither exists.
		for (var u: uris) { //default
			if (u.hasLocale(null)) {
				return u;
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UriEntry) return ((UriEntry)obj).id.equals(id);
		return false;
	}
	public Service getService() {
		return service;
	}





	public Object extra() {
		return extra;
	}



	public void setExtra(Object extra) {
		this.extra = extra;
	}
	

		
	
}
