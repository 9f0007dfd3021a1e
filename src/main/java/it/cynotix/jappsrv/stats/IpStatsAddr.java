/*
 * A snapshot of an IpStats paired with its address as an int, with equality and hash based on the
 * address alone.
 */
package it.cynotix.jappsrv.stats;

import java.util.Comparator;

public class IpStatsAddr extends IpStats{
	int ipInt;
	
	public IpStatsAddr(int ipInt,IpStats cloneFrom) {
		super(cloneFrom);
		this.ipInt=ipInt;
	}
	
	public int getIpInt() {
		return ipInt;
	}

	@Override
	public int hashCode() {
		return ipInt;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IpStatsAddr other = (IpStatsAddr) obj;
		if (ipInt != other.ipInt)
			return false;
		return true;
	}

	/**
	 * Orders by last hit time, oldest first, then by address; taking only the sign of the long
	 * difference avoids the overflow that an int cast could cause.
	 */
	static Comparator<IpStatsAddr> compByLast=(is1,is2)->{
		long delta=is1.getMilliTimeLast()-is2.getMilliTimeLast();
		if (delta!=0) return (delta<0)?-1:1;
		return Integer.compare(is1.getIpInt(),is2.getIpInt());
	};
}
