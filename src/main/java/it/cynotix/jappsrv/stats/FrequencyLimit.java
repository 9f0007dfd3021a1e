/*
 * Keeps a limit time per client that each hit moves forward by one period, starting no further
 * back than bonusHits periods; the limit is reached once that time passes now.
 */
package it.cynotix.jappsrv.stats;

/*
 * usata per definire soglie di frequenza di hit
 */
public class FrequencyLimit {
	private long periodMilli;
	private int bonusHits;
	
	public FrequencyLimit(long periodMilli,int bonusHits) {
		this.periodMilli=periodMilli;
		this.bonusHits=bonusHits;
		if (bonusHits<1) {
			throw new IllegalArgumentException("bonusHits<1 bonusHits="+bonusHits);
		}
	}
	
	private long minTime(long now) {
		return now-(periodMilli*bonusHits);
	}
	
	public long hit(long limitTime,long now) {
		// With period 100 and 30 bonus hits, the first hit of a burst at one instant gives
		// now-2900, and the 31st gives now+100, which reaches the limit.
		return Math.max(limitTime,minTime(now))+periodMilli;
	}
	
	public boolean isLimitReached(long limitTime,long now) {
		if (limitTime>now) return true;
		return false;
	}

	public long getPeriodMilli() {
		return periodMilli;
	}

	public int getBonusHits() {
		return bonusHits;
	}

	
}
