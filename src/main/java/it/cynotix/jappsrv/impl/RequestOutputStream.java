/*
 * Buffers a response body and writes it as HTTP/1.1 to the connection's output stream, sending the
 * status line and headers at the first flush. The framing is fixed at that first flush. If the
 * request was already marked committable, the body goes out once with a Content-Length; otherwise
 * it is sent in chunks, and a HEAD request gets headers only. Writes flush when the buffer passes
 * its limit, or at once after committable is set. Once a Content-Length body or the final chunk is
 * sent, any further flush throws.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.http.HttpResData;
import it.cynotix.jappsrv.utils.ByteBufferSmart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class RequestOutputStream extends OutputStream {
	
	enum WriteMode { LENGHT, CHUNKED, NONE };
	private ByteBufferSmart buffer;
	private int maxBufferSize;
	private OutputStream out;
	private HttpResData resData;
	private boolean writing = false;
	private boolean committable = false;
	private boolean committed = false;
	private WriteMode writeMode = null;
	private RequestImpl request;

	public RequestOutputStream(RequestImpl request, OutputStream out, int maxBufferSize, int writeAheadSize) {
		buffer = new ByteBufferSmart(writeAheadSize);
		this.maxBufferSize = maxBufferSize;
		this.out = out;
		this.request = request;
		this.resData = request.getResData();
	}
	
	private void writeHeaders() {
		if(writeMode == null) {
			// For example, complete() with 10 bytes buffered and nothing flushed yields
			// Content-Length: 10. If 65,537 bytes arrive first, the size limit triggers a flush
			// while not committable, so the body becomes chunked.
			writeMode = committable ? WriteMode.LENGHT : WriteMode.CHUNKED;
			if(request.httpMethod() == Const.HttpMethod.HEAD) {
				writeMode = WriteMode.NONE;
			}
		}
		if(writeMode == WriteMode.LENGHT) {
			// Committed is set before the body is written, so a Content-Length body can never be
			// followed by another flush.
			committed = true;
			resData.setHeader(Const.HttpResHeader.CONTENT_LENGTH.fieldName(), buffer.size());
		} else if(writeMode == WriteMode.CHUNKED) {
			resData.setHeader(Const.HttpResHeader.TRANSFER_ENCODING.fieldName(), Const.TRANSFER_ENCODING_CHUNKED);			
		} else if(writeMode == WriteMode.NONE) {
		} else {
			throw new RuntimeException("unsupported writeMode="+writeMode);
		}
		
		// A Date header is added only when none was set.
		if(resData.getHeader(Const.HttpResHeader.DATE.fieldName()) == null) {
			resData.addHeader(Const.HttpResHeader.DATE, HttpResData.httpDateFormat(Instant.now()));
		}
		writeHeadersDo();
	}
	

	@Override
	public  void flush() {
		if(committed) {
			throw new RuntimeException("commited");
		}
		if(!writing) {
			writeHeaders();
			writing = true;
		}
		if(writeMode == WriteMode.LENGHT) {
			try {
				if(buffer.size() > 0) {
					buffer.writeTo(out);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if(writeMode == WriteMode.CHUNKED) {
		try {
			if(buffer.size() > 0) {
				// The chunk size is in hex: a 65,537-byte buffer starts its chunk with 10001.
				out.write(Integer.toHexString(buffer.size()).getBytes(StandardCharsets.US_ASCII));
				writeDoInnerNl();
				buffer.writeTo(out);
				writeDoInnerNl();
			}
			if(committable) {
				// last chunk terminates the body
				out.write("0".getBytes(StandardCharsets.US_ASCII));
				writeDoInnerNl();
				writeDoInnerNl();
				committed = true;
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
				
		} else if(writeMode == WriteMode.NONE) {
		} else {
			throw new RuntimeException("unsupported writeMode="+writeMode);
		}
		// For HEAD the buffered body is dropped here without being sent.
		buffer.clear();
	}

	public void committable() {
		committable = true;
	}

	public void complete() {
		committable = true;
		flush();
	}

	private void check() {
		if(committed) {
			throw new RuntimeException("commited");
		}
		// Once committable, every write flushes straight away rather than buffering.
		if(committable || buffer.size() > maxBufferSize) {
			flush();
		}
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
		check();
	}

	@Override
	public void write(byte[] data) {
		buffer.write(data,0,data.length);		
		check();
	}
	
	@Override
	public void write(byte[] data, int off, int len) {
		buffer.write(data,off,len);		
		check();
	}


	private void writeHeadersDo() {
		//firstLine
		writeDoHeaderFirstLine(resData.getStatusCode());
		writeDoInnerNl();
		
		//headers
		resData.all((name, v) -> {
			writeDoInnerHeader(name);
			writeDoInnerHeader(": ");
			writeDoInnerHeader(v);
			writeDoInnerNl();			
		});
		
		writeDoInnerNl();
	}


	private void writeDoHeaderFirstLine(int statusCode) {
		writeDoInnerHeader("HTTP/1.1 ");
		writeDoInnerHeader(String.valueOf(statusCode));
		writeDoInnerHeader(" ");
		writeDoInnerHeader(Const.responseCodeDescSafe(statusCode));
	}
	
	
	private void writeDoInnerHeader(String s) {
		// Header text is encoded as US-ASCII, so characters outside that set go out as '?'.
		writeInnerDo(s.getBytes(StandardCharsets.US_ASCII));

	}

	private void writeDoInnerNl() {
		writeInnerDo(Const.CRLFBytes);
	}
	
	private void writeInnerDo(byte[] bytes) {
		try {
			out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
