/*
 * Serves one fixed file for every request it handles. Conf holds the path and content type; it is
 * created by conf(path) and finished by withContentType and build. apply answers 404 when the file
 * is absent or unreadable, and 304 when If-Modified-Since equals the file's formatted modification
 * time. Otherwise it sends the whole file as the body.
 */
package it.cynotix.jappsrv.urimapper;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.ExceptionServeResponse;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Service;
import it.cynotix.jappsrv.http.HttpResData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

public class StaticFile implements Service {
	private Conf conf; 
	
	private StaticFile(Conf conf) {
		this.conf=conf;

	}
	

	@Override
	public Void apply(Request req) {
		req.setHeader(Const.HttpResHeader.VARY.fieldName(),"Accept-Encoding");
		var uri=req.getUri();
		// Null only when the path does not exist, which ends the request with 404 before any
		// header below is set.
		Long lastMod = getLastMod(); 
		if (lastMod==null) throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_FOUND);
		
		String lastModeStr=HttpResData.httpDateFormat(Instant.ofEpochMilli(lastMod));
		req.setHeader(Const.HttpResHeader.LAST_MODIFIED.fieldName(), lastModeStr);
		req.setContentType(conf.contentTypeStr);
		
		var ims=req.getHeader(Const.HttpReqHeader.IF_MODIFIED_SINCE); 
		// The test is an exact string match against the formatted date sent in Last-Modified, so a
		// client that echoes that header gets 304 and any other date gets the full body.
		if (ims!=null && lastModeStr!=null && ims.equals(lastModeStr)) throw ExceptionServeResponse.create(Const.HttpStatusCode.NOT_MODIFIED);
		
		byte[] buf=null;
		try {
			buf=Files.readAllBytes(conf.filePath);
		} catch (IOException e) {
			throw ExceptionServeResponse.createNotFound404(uri);
		}
		req.write(buf);
		return null;
	}
	
	private Long getLastMod() {
		if (!conf.filePath.toFile().exists()) return null;
		return conf.filePath.toFile().lastModified();
	}


	public static Conf conf(Path filePath) {
		return new Conf(filePath);
	}

	public static class Conf {
		
		private Path filePath;
		private String contentTypeStr; 

		private Conf(Path filePath) {
			this.filePath = filePath;
		}

		public Conf withContentType(Const.ContentType contentType) {
			return withContentType(contentType.headerValueCharset());
		}

		public Conf withContentType(String contentType) {
			this.contentTypeStr=contentType;
			return this;
		}

		public StaticFile build() {
			return new StaticFile(this);
		}
		
	}
	
	

}
