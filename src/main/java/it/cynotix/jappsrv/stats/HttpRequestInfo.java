/*
 * Carries a request's client address and start time, which IpStatsManager reads.
 */
package it.cynotix.jappsrv.stats;

public class HttpRequestInfo {
	String realIp;
	long executionStartTime;

	public HttpRequestInfo(String realIp, long executionStartTime) {
		this.realIp = realIp;
		this.executionStartTime = executionStartTime;
	}
}
