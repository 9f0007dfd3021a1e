package it.cynotix.jappsrv.utils;

public class Sleep {
	/**
	 * On interrupt it returns early without throwing, and the interrupt flag stays set.
	 */
	public static final void milli(long milli){
		try {
			Thread.sleep(milli);
		} catch (InterruptedException e) {
			// keeps the interrupt for the caller
			Thread.currentThread().interrupt();
		}
	}
}
