/*
 * Converts epoch milliseconds to a LocalDateTime in the JVM default zone and formats it day first;
 * the shared DateTimeFormatter is immutable, so concurrent calls can share it.
 */
package it.cynotix.jappsrv.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date helpers in the local time zone.
 */
public class DateUtils {
	private static final DateTimeFormatter DMYhms = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	public static LocalDateTime milli2LDT(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	/**
	 * Example: "05/03/2026 09:07:01".
	 */
	public static String formatDMYhms(long millis) {
		return DMYhms.format(milli2LDT(millis));
	}
}
