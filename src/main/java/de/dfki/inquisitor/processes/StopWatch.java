package de.dfki.inquisitor.processes;

import java.util.Date;

import org.slf4j.LoggerFactory;

/**
 * Measures and formats durations
 */
public class StopWatch {
	
	/**
	 * Prints the current time and returns it (milliseconds), as start for the stop methods
	 */
	public static long startAndPrintTime() {
		long lNow = System.currentTimeMillis();
		System.out.println("start: " + new Date(lNow));
		return lNow;
	}
	
	/**
	 * Prints the time since the start and returns it (milliseconds)
	 */
	public static long stopAndPrintDistance(long lStartTime) {
		long lDistance = System.currentTimeMillis() - lStartTime;
		System.out.println("stop: " + new Date() + ", took " + formatTimeDistance(lDistance));
		return lDistance;
	}
	
	/**
	 * Logs (info, logger of the class) the time since the start and returns it (milliseconds)
	 */
	public static long stopAndLogDistance(long lStartTime, Class<?> clLogger) {
		long lDistance = System.currentTimeMillis() - lStartTime;
		LoggerFactory.getLogger(clLogger).info("took " + formatTimeDistance(lDistance));
		return lDistance;
	}
	
	/**
	 * The duration as readable text with its two largest units, e.g. "250 ms", "3 s", "2 min", "1 h, 5 min", "2 d, 3 h"
	 */
	public static String formatTimeDistance(long lMillis) {
		// Splits into days, hours, minutes, seconds and ms. For example, 3723004 ms gives 0 d, 1
		// h, 2 min, 3 s, 4 ms.
		long[] laParts = { lMillis / 86400000, lMillis / 3600000 % 24, lMillis / 60000 % 60, lMillis / 1000 % 60, lMillis % 1000 };
		String[] straUnits = { "d", "h", "min", "s", "ms" };
		int i = 0;
		// Skips leading zero units but stops at ms, so 0 gives "0 ms".
		while (i < 4 && laParts[i] == 0)
			i++;
		String strResult = laParts[i] + " " + straUnits[i];
		// Only the next smaller unit is added, and only when non-zero, so 1 h, 0 min, 3 s gives "1
		// h".
		if (i < 4 && laParts[i + 1] != 0) strResult += ", " + laParts[i + 1] + " " + straUnits[i + 1];
		return strResult;
	}
}
