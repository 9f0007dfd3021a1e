/*
 * Counts requests per IPv4 address and warns when an address exceeds either of two rate limits.
 * hit and hitPost turn the address into an int key and fetch or create its IpStats under the map's
 * lock. They then update it under the entry's own lock and return an IpStatsAddr snapshot, so
 * logging works on copies. Once the map reaches maxMapSize entries, it is roughly halved by
 * last-hit time.
 */
package it.cynotix.jappsrv.stats;

import it.cynotix.jappsrv.utils.DateUtils;
import it.cynotix.log.LogHelper;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpStatsManager{
	/**
	 * Reaching this size on an insert triggers cleanMap.
	 */
	private int maxMapSize=4096;

	private Map<Integer,IpStats> map=new HashMap<>();	
		
	/**
	 * The rate is 100 ms per hit with 30 bonus hits, so a burst of 31 hits at one instant reaches
	 * the limit.
	 */
	private FrequencyLimit limitHF=new FrequencyLimit(100,30);
		
	/**
	 * The same scheme at 600 ms per hit with 200 bonus hits, so a burst of 201 hits reaches it.
	 */
	private FrequencyLimit limitMF=new FrequencyLimit(600,200);
	
	static LogHelper log=LogHelper.fromName(IpStatsManager.class.getName());

	public IpStatsAddr hit(HttpRequestInfo req) {
		long now=System.currentTimeMillis();
		return hit(req,now);
	}
	
	public IpStatsAddr hitPost(HttpRequestInfo req,long now) {
		return hitPostInner(req,now);
	}
	
	/**
	 * Runs inside getOrCreateIpStats with the map's lock held. It drops every entry whose last hit
	 * is not after the median: with 4096 entries the time at sorted index 2048 is the cut, so at
	 * most 2047 entries survive, and fewer when times tie.
	 */
	private void cleanMap() {
		long now=System.currentTimeMillis();
		
		//calcola la mediana dei last hit.
		//si assume essere uno smistamento casuale almeno nei primi maxMapSize hit
		long[] lastHitTimes=new long[map.size()];
		int idx=0;
		for(IpStats is:map.values()) {
			lastHitTimes[idx++]=is.getMilliTimeLast();
			if (idx>=lastHitTimes.length) break;
		}
		Arrays.sort(lastHitTimes);		
		
		long middleTime=lastHitTimes[lastHitTimes.length>>1];
		
		//cannot remove in for each... we need to map again a new map
		List<Map.Entry<Integer,IpStats>> allEntris=new ArrayList<>(map.entrySet());
		map.clear();
		for(Map.Entry<Integer,IpStats> e:allEntris) {
			if (e.getValue().getMilliTimeLast()>middleTime) {
				map.put(e.getKey(),e.getValue());
			}else {
				log.info("IpStatsManager purged="+ipStat2Str(e.getKey(),e.getValue(),now));
			}
		}
		
		log.warning("IpStatsManager map resized from "+lastHitTimes.length+" to "+map.size()+" middleTime="+dtfCreated.format(DateUtils.milli2LDT(middleTime))+
				" exec time milli="+(System.currentTimeMillis()-now));
	}
	
	private IpStats getOrCreateIpStats(int ipInt,long now) {
		synchronized (map) {
			IpStats res=map.get(ipInt);
			if (res==null) {
				res=new IpStats(now);
				map.put(ipInt,res);
				if (map.size()>=maxMapSize) cleanMap();
			}
			return res;
		}
	}
	
	/**
	 * An address that fails to parse is logged and replaced by one fixed address, so all such
	 * requests share a single counter.
	 */
	private IPv4Address req2ipv4(HttpRequestInfo req) {
		IPv4Address addr=null;
		
		try {
			addr=new IPv4Address(req.realIp);
		}catch(Exception e) {
			log.warning("IpStatsManager "+req.realIp,e);
			addr=new IPv4Address("127.0.0.255");
		}
		return addr;
	}
	
	private IpStatsAddr hit(HttpRequestInfo req,long now) {
		IPv4Address addr=req2ipv4(req);
		IpStats ipStats=getOrCreateIpStats(addr.getValue(),now);
		return hit(addr,ipStats,now);
	}

	private IpStatsAddr hitPostInner(HttpRequestInfo req,long now) {
		IPv4Address addr=req2ipv4(req);
		IpStats ipStats=getOrCreateIpStats(addr.getValue(),now);
		// The elapsed time from the request's start to now, added to the address's total.
		long execTime=now-req.executionStartTime;
		return hitPost(addr,ipStats,now,execTime);
	}
	
	/**
	 * Shows the day of month and the time only; both formatters use the same pattern.
	 */
	private static final DateTimeFormatter dtfCreated=DateTimeFormatter.ofPattern("dd HH:mm:ss.SSS");
	private static final DateTimeFormatter dtfLast=DateTimeFormatter.ofPattern("dd HH:mm:ss.SSS");

	public String ipStat2Str(IpStatsAddr ips) {
		return ipStat2Str(ips,System.currentTimeMillis());
	}
	
	public String ipStat2Str(IpStatsAddr ips,long now) {
		long createdTime=ips.getMilliTimeCreated();			
		long lastTime=ips.getMilliTimeLast();			
		// The remaining allowance in periods: right after a first hit limit0 is now-2900, giving
		// 29, and a negative value means the limit is exceeded.
		int limit0margin=(int)((now-ips.getLimit0())/limitHF.getPeriodMilli());
		int limit1margin=(int)((now-ips.getLimit1())/limitMF.getPeriodMilli());
		StringBuilder sb=new StringBuilder(128);
		sb.append(new IPv4Address(ips.getIpInt()).getAddress());
		sb.append(": createdTime=");
		sb.append(dtfCreated.format(DateUtils.milli2LDT(createdTime)));
		sb.append(" lastTime=");
		sb.append(dtfLast.format(DateUtils.milli2LDT(lastTime)));
		sb.append(" count=");
		sb.append(String.valueOf(ips.getCount()));
		sb.append(" execTime=");
		sb.append(String.valueOf(ips.getExecTime()));
		sb.append(" limit0margin=");
		sb.append(String.valueOf(limit0margin));
		sb.append(" limit1margin=");
		sb.append(String.valueOf(limit1margin));
		return sb.toString();
	}
	
	public String ipStat2Str(int ipInt,IpStats ips,long now) {
		IpStatsAddr ipsa;
		// Copies under the entry's lock so that all fields are read together.
		synchronized (ips) {
			ipsa=new IpStatsAddr(ipInt,ips);
		}
		return ipStat2Str(ipsa,now);
	}
	
	public String dunpAll() {
		
		List<Map.Entry<Integer,IpStats>> allEntries;
		// Entries are copied under the map's lock and each stats object under its own, so
		// formatting and sorting run on snapshots.
		synchronized (map) {
			allEntries=new ArrayList<Map.Entry<Integer,IpStats>>(map.entrySet());
		}
		
		List<IpStatsAddr> allIpStatsAddr=new ArrayList<IpStatsAddr>(allEntries.size());
		
		allEntries.forEach(e->{
			IpStats is=e.getValue();
			IpStatsAddr isa;
			synchronized (is) {
				isa=new IpStatsAddr(e.getKey(),e.getValue());
			}
			allIpStatsAddr.add(isa);
		});
		
		StringBuilder sb=new StringBuilder(128*allIpStatsAddr.size());
		
		long now=System.currentTimeMillis();
		sb.append(dtfCreated.format(DateUtils.milli2LDT(now)));
		sb.append('\n');
		allIpStatsAddr.sort(IpStatsAddr.compByLast);
		for(IpStatsAddr ips:allIpStatsAddr) {
			sb.append(ipStat2Str(ips));
			sb.append('\n');
		}
		return sb.toString();
	}
	
	private IpStatsAddr hitPost(IPv4Address addr,IpStats ipStats,long now,long execTime) {
		IpStatsAddr res=null;
		synchronized (ipStats) {
			ipStats.hitPost(now,execTime);
			res=new IpStatsAddr(addr.getValue(),ipStats);	
		}
		
		return res;
		
	}
	
	private IpStatsAddr hit(IPv4Address addr,IpStats ipStats,long now) {
		IpStatsAddr res=null;
		long limitTime0,limitTime1;
		
		// Both limits are read, advanced and stored in one locked step, so concurrent hits from
		// one address each advance them exactly once.
		synchronized (ipStats) {
			limitTime0=ipStats.getLimit0();
			limitTime1=ipStats.getLimit1();
			
			ipStats.hit(now);
			limitTime0=limitHF.hit(limitTime0,now);
			ipStats.setLimit0(limitTime0);
			limitTime1=limitMF.hit(limitTime1,now);
			ipStats.setLimit1(limitTime1);			
			res=new IpStatsAddr(addr.getValue(),ipStats);
		}
		
		// The warnings test the values computed inside the lock and log the snapshot, which keeps
		// the lock short.
		if (limitHF.isLimitReached(limitTime0,now)) {
			log.warning("IpStatsManager limitHF reached "+ipStat2Str(res));
		}
		
		if (limitMF.isLimitReached(limitTime1,now)) {
			log.warning("IpStatsManager limitMF reached "+ipStat2Str(res));
		}
		
		return res;
		
	}
}
