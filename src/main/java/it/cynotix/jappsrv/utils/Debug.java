/*
 * Builds a one-line dump of a request: the URI, then each header as name:value, separated by
 * semicolons.
 */
package it.cynotix.jappsrv.utils;

import it.cynotix.jappsrv.Request;

public class Debug {
	public static String request(Request req){
		StringBuilder res = new StringBuilder(1024);
		res.append("uri:"+req.getUri());
		if (req.getHeadersNames() != null){
			for(String hn : req.getHeadersNames()){
				res.append(";");
				res.append(hn);
				res.append(":");
				res.append(req.getHeader(hn));
			}
		}
				
		return res.toString();
	}
}
