package de.dfki.inquisitor.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date computations and conversions
 */
public class DateUtils {
	
	/**
	 * The whole days (24 hours each) between the two dates, no matter which comes first
	 */
	public static long daysBetween(Date date1, Date date2) {
		// Truncates toward zero, so 47 hours gives 1. Days of 23 or 25 hours around clock changes
		// are still counted as 24.
		return Math.abs(date1.getTime() - date2.getTime()) / (24L * 60 * 60 * 1000);
	}
	
	/**
	 * The date as one sortable number yyyyMMddHHmmssSSS, in the default time zone
	 */
	public static long date2Number(Date date) {
		// A new format on each call, since SimpleDateFormat is not thread-safe. The 17 digits stay
		// well within long range.
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date));
	}
	
	/**
	 * The date in Solr's form yyyy-MM-dd'T'HH:mm:ss'Z' (UTC); null for null
	 */
	public static String date2SolrString(Date date) {
		if (date == null) return null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Without UTC, the literal 'Z' would label local time as UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
}
