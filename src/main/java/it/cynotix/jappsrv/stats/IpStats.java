/*
 * Per-address counters kept by IpStatsManager: hit count, last hit time, summed execution time,
 * and the two limit times that its FrequencyLimits advance. The class has no locking of its own;
 * the manager synchronizes on the instance around every change.
 */
package it.cynotix.jappsrv.stats;

public class IpStats{
	/*
	 * timestamp di creazione 
	 */
	private long milliTimeCreated;
	private long milliTimeLast;
	
	private int count=0;
	private long limit0;
	private long limit1;
	
	private int execTime=0;
		
	IpStats(long now){
		milliTimeLast=now;
		milliTimeCreated=now;
	}
	
	
	/**
	 * Copies every field, giving IpStatsAddr a snapshot that later hits do not alter.
	 */
	protected IpStats(IpStats cloneFrom) {
		this.milliTimeCreated=cloneFrom.milliTimeCreated;
		this.milliTimeLast=cloneFrom.milliTimeLast;
		this.count=cloneFrom.count;
		this.execTime=cloneFrom.execTime;
		this.limit0=cloneFrom.limit0;
		this.limit1=cloneFrom.limit1;
	}
	
	void hit(long now) {	
		milliTimeLast=now;
		count++;
	}

	void hitPost(long now,long execTime) {
		// Milliseconds are summed into an int; the now argument is not used.
		this.execTime+=(int)execTime;
	}
	
	public long getMilliTimeCreated() {
		return milliTimeCreated;
	}

	public long getMilliTimeLast() {
		return milliTimeLast;
	}

	public int getExecTime() {
		return execTime;
	}
	public int getCount() {
		return count;
	}
	public long getLimit0() {
		return limit0;
	}
	public long getLimit1() {
		return limit1;
	}


	public void setLimit0(long limit0) {
		this.limit0 = limit0;
	}


	public void setLimit1(long limit1) {
		this.limit1 = limit1;
	}


	@Override
	public String toString() {
		return "IpStats [milliTimeCreated=" + milliTimeCreated + ", milliTimeLast=" + milliTimeLast + ", count=" + count
				+ ", execTime=" + execTime + ", limit0=" + limit0 + ", limit1=" + limit1 + "]";
	}
	
	
}
