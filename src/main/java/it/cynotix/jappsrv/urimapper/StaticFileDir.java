/*
 * Serves files from a base directory for request URIs, with hooks around the lookup. apply wraps
 * the request in ReqWrapStatic, whose relFilePath starts as the URI and may be rewritten by
 * preFilter. The modification time comes from a cache filled through load, then Last-Modified,
 * cache headers and a content type are set, and If-Modified-Since may end the request with 304.
 * The file is sent whole or as a byte range, and any path that normalizes outside basePath gets
 * 404.
 */
package it.cynotix.jappsrv.urimapper;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.ExceptionServeResponse;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Service;
import it.cynotix.jappsrv.http.HttpResData;
import it.cynotix.jappsrv.utils.Debug;
import it.cynotix.jappsrv.utils.RangeRequest;
import it.cynotix.lib.collections.ExpiringCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.Consumer;

public class StaticFileDir implements Service {
	private String basePath=null;
	/**
	 * Defaults to a 30-day Expires header; setSetCacheHeaders swaps in any other Service, which
	 * runs for each file found, before the 304 check.
	 */
	private Service setCacheHeaders=StaticFileDir::writeCacheMedium;
	private Consumer<ReqWrapStatic> preFilter=null; 
	private Consumer<ReqWrapStatic> fileNotFound=null;
	
	
	StaticFileDir(String basePath) {
		this.basePath=basePath;
	}

	
	@Override
	public Void apply(Request req) {
		service(new ReqWrapStatic(req));
		return null;
	}
		

	protected void service(ReqWrapStatic reqWrap) {
		Request req=reqWrap.request();
		String uri=req.getUri();	
		
		if (preFilter!=null) preFilter.accept(reqWrap);
		
		// Read after preFilter, so a filter that rewrites relFilePath changes which file is
		// served, while the content type below still follows the request URI.
		String filePath=reqWrap.relFilePath.toString();
		Long lastMod=fileLastModGet(filePath); 
		// fileNotFound throws a 404 after running the optional hook, so lastMod is non-null past
		// here.
		if (lastMod==null) fileNotFound(reqWrap);
		
		String lastModeStr=HttpResData.httpDateFormat(Instant.ofEpochMilli(lastMod));
		req.setHeader(Const.HttpResHeader.LAST_MODIFIED.fieldName(), lastModeStr);
		
		setCacheHeaders.apply(req); 
		
		int lastDot=uri.lastIndexOf('.');
		String fileExt=null;
		// The extension is what follows the last dot: "/js/app.min.js" gives "js". A URI with no
		// dot, or one ending in a dot, gives null, and no content type is set.
		if (lastDot>=0 && lastDot<uri.length()-1) fileExt=uri.substring(lastDot+1);
		Const.ContentType contentType=null;
		if (fileExt!=null) contentType=Const.contentTypeByFileExt(fileExt); 
		if (contentType==null) AppServer.log.warning("contentType==null fileExt="+fileExt+" uri="+uri);
		
		if (contentType!=null) req.setContentType(contentType.headerValueCharset());
		
		var ims=req.getHeader(Const.HttpReqHeader.IF_MODIFIED_SINCE.fieldName()); 
		if (ims!=null && lastModeStr!=null && ims.equals(lastModeStr)) throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_MODIFIED);
		
		byte[] buf=null;
		try {
			buf=Files.readAllBytes(realPath(filePath));
		} catch (IOException e) {
			fileNotFound(reqWrap);
		}
		try {
			RangeRequest rr=null;
			if (RangeRequest.isRange(req)) {
				rr = RangeRequest.fromReq(req);
				if (!rr.isSupported()) rr=null;
			}
			if (rr==null) {
				req.write(buf);
			} else {
				// small first chunk when the range starts at 0, larger chunks afterwards
				rr.computeRes(buf.length, (rr.getStart()==null || rr.getStart().intValue()!=0)?(60*1024):(2*1024));
				rr.adjust(req);
				// copyOfRange takes an exclusive end, hence the +1 on the inclusive range end.
				req.write(Arrays.copyOfRange(buf, rr.getResStart().intValue(), rr.getResEnd().intValue()+1));
			}
		} catch (Exception e) {
			throw new RuntimeException("StaticFileDir.service "+Debug.request(reqWrap.request()),e);
		}
	}


	private void fileNotFound(ReqWrapStatic reqWrap) {
		if (fileNotFound!=null) fileNotFound.accept(reqWrap);
		throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_FOUND);
	}

	
	public Path realPath(String uri) {
		Path res=resolveInBase(uri);
		if (res==null) throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_FOUND);
		return res;
	}
	
	private Path resolveInBase(String uri) {
		// Both paths are made absolute and normalized so ".." segments resolve before the prefix
		// test: with basePath "www", "/../etc/x" normalizes to etc/x beside www and yields null.
		Path base=Paths.get(basePath).toAbsolutePath().normalize();
		Path res=Paths.get(basePath, uri).toAbsolutePath().normalize();
		return res.startsWith(base)?res:null;
	}
	
	public Long lastModFileDirect(String uri) {
		return load(uri);
	}
	
	/**
	 * Returns null both for paths outside basePath and for missing files, so callers cannot tell
	 * the two apart.
	 */
	private Long load(String key) {
		var p=resolveInBase(key);
		if (p!=null && p.toFile().exists()) {
			return p.toFile().lastModified();
		}
		return null;
	}
	public ExpiringCache<String,Long> fileLastModCache=new ExpiringCache<String,Long>(this::load,10000L);
	
	private Long fileLastModGet(String uri) {
		return fileLastModCache.get(uri);
	}
	
	public void fileLastModCacheReset() {
		fileLastModCache.reset();
	}
	public int fileLastModCacheSize() {
		return fileLastModCache.size();
	}
	public String getUriCacheSafe(String uri) {
		var lastMod=fileLastModGet(uri);
		if (lastMod==null) throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_FOUND);
		// Appends a token from the modification time at 10-second steps, cut to 24 bits. For
		// example, lastMod 1700000000000 gives 170000000 % 16777216 = 2227840, so
		// "/a.css?c=21fe80".
		return uri+"?c="+Long.toHexString((lastMod/10000L)%0x1000000L);
	}

	
	public void setSetCacheHeaders(Service setCacheHeaders) {
		this.setCacheHeaders = setCacheHeaders;
	}

	@Override
	public String toString() {
		return "StaticFileDir [basePath=" + basePath + ", fileLastModCache=" + fileLastModCache + "]";
	}




	public void setPreFilter(Consumer<ReqWrapStatic> preFilter) {
		this.preFilter = preFilter;
	}


	
	public void setNotFound(Consumer<ReqWrapStatic> fileNotFound) {
		this.fileNotFound = fileNotFound;
	}


	public static Void writeCacheMedium(Request req) {
		req.setHeader(Const.HttpResHeader.VARY.fieldName(),"Accept-Encoding");
		req.setHeader(Const.HttpResHeader.EXPIRES.fieldName(),HttpResData.httpDateFormat(Instant.now().plus(Duration.ofDays(30))));
		return null;
	}




	

	static public class ReqWrapStatic {
		private Request request;
		public String uri;
		public Path relFilePath;

		protected ReqWrapStatic(Request request) {
			this.request=request;
			uri=request.getUri();
			relFilePath=Path.of(uri);
		}

		public Request request() {
			return request;
		}

		@Override
		public String toString() {
			return "ReqWrapStatic [uri=" + uri + ", relFilePath=" + relFilePath + "]";
		}
		
		
		
	}
	
}
