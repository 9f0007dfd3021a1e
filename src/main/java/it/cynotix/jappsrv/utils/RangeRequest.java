/*
 * Parses a single-range "bytes=start-end" Range header, then sizes and announces the partial
 * response. Callers check isSupported, call computeRes once the resource size is known, then call
 * adjust to set status 206 and Content-Range.
 */
package it.cynotix.jappsrv.utils;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.Request;

import java.util.regex.Pattern;

public class RangeRequest {
	private boolean supported = true;
	private Integer start = null;
	private Integer end = null;
	private static final String DASH_QUOTED = Pattern.quote("-");
	
	/**
	 * These stay -1 until computeRes runs.
	 */
	private Integer resStart=-1;
	private Integer resEnd=-1;
	private Integer totSize=-1; // size del file RISORSA

	public static RangeRequest fromReq(Request req){
		return new RangeRequest(req);
	}
	
	
	public static boolean isRange(Request req){
		if (req.getHeader(Const.HttpReqHeader.RANGE) != null) return true;
		return false;
	}


	public boolean isSupported() { return supported; }
	
	public Integer getStart() { return start; }
	public Integer getEnd() { return end; }
	public Integer getResStart() { return resStart; }
	public Integer getResEnd() { return resEnd; }
	public Integer getTotSize() { return totSize; }
	public void computeRes(int totSize, int defSize){
		this.totSize = totSize;
		// A suffix range such as "bytes=-500" leaves start null and throws here.
		if (this.start == null) throw new RuntimeException("to be developed");
		resStart = this.start;
		// Open end: start 100, defSize 1000, totSize 5000 gives min(1099, 4999) = 1099. An
		// explicit end is clamped to the last byte.
		if (this.end == null) 
			resEnd = Math.min ( resStart + (defSize-1), totSize-1);
		else 
			resEnd = Math.min(this.end, totSize-1);
	}
	public void adjust(Request req){
		req.setStatusCode(206);
		// For example "bytes 100-1099/5000".
		req.setHeader("content-range", "bytes " + resStart + "-"+resEnd+"/"+totSize);
	}
	private RangeRequest(Request req){
		// Stays false unless parsing finishes. A missing header, non-numeric bounds or a missing
		// "bytes=" all leave it false.
		supported = false; // speriamo che cambi
		try{
			String value = req.getHeader(Const.HttpReqHeader.RANGE);
			int idx = value.indexOf("bytes=");
			if (idx < 0) return;
			value = value.substring(idx+"bytes=".length());
			if (value.indexOf(',') >= 0) return; // multipart ranges not supported
			// "100-" splits to ["100"] because trailing empty strings are dropped, hence the
			// length check.
			String rr[] = value.split(DASH_QUOTED);
			if (rr[0].trim().length() > 0) start = Integer.parseInt(rr[0]);
			if (rr.length > 1 && rr[1].trim().length() > 0) end = Integer.parseInt(rr[1]);
			supported = true;
		}catch(Exception e){}
	}

	@Override
	public String toString() {
		return "RangeRequest [supported=" + supported + ", start=" + start + ", end=" + end  
		 + ", resStart=" + resStart+ ", resEnd=" + resEnd+ ", totSize=" + totSize + "]";
	}
}
