package de.dfki.inquisitor.text;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Parses date texts in the forms that reach it
 */
public class DateParser {
	
	/**
	 * ISO 8601 as Tika writes it (with or without offset and fraction), yyyy-MM-dd HH:mm:ss(.SSS), yyyy-MM-dd and
	 * d.M.yyyy (also dd.MM.yyyy)
	 */
	protected static final DateTimeFormatter[] FORMATS = { DateTimeFormatter.ISO_DATE_TIME,
					DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss[.SSS]").withResolverStyle(ResolverStyle.STRICT), DateTimeFormatter.ISO_LOCAL_DATE,
					DateTimeFormatter.ofPattern("d.M.uuuu").withResolverStyle(ResolverStyle.STRICT) };
	
	
	/**
	 * The date of the text, or null when no form fits. Texts without zone are read in the default time zone
	 */
	public static Date parseDateString(String strDate) {
		if (strDate == null) return null;
		// Forms are tried in order and the first that parses wins. STRICT resolving rejects a day
		// that does not exist in its month, and it needs the year written as uuuu.
		for (DateTimeFormatter format : FORMATS) {
			try {
				// parseBest takes the richest type the text holds: with a zone or offset a
				// ZonedDateTime, with a time a LocalDateTime, otherwise a LocalDate.
				TemporalAccessor parsed = format.parseBest(strDate.trim(), ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
				ZonedDateTime zoned;
				if (parsed instanceof ZonedDateTime)
					zoned = (ZonedDateTime) parsed;
				else if (parsed instanceof LocalDateTime)
					zoned = ((LocalDateTime) parsed).atZone(ZoneId.systemDefault());
				else
					zoned = ((LocalDate) parsed).atStartOfDay(ZoneId.systemDefault());
				return Date.from(zoned.toInstant());
			} catch (DateTimeParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
