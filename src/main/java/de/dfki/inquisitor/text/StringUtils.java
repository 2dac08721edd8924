package de.dfki.inquisitor.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers for texts and regular expressions
 */
public class StringUtils {
	
	/**
	 * Whether the text is null, empty or only white space
	 */
	public static boolean nullOrWhitespace(String strText) {
		return strText == null || strText.isBlank();
	}
	
	/**
	 * Whether the text holds something besides white space
	 */
	public static boolean notNullOrWhitespace(String strText) {
		return !nullOrWhitespace(strText);
	}
	
	/**
	 * How often the part occurs in the text, without overlaps (0 for an empty part or null)
	 */
	public static int countMatches(String strText, String strPart) {
		// An empty part would match at every position, so it counts as zero.
		if (strText == null || strPart == null || strPart.isEmpty()) return 0;
		int iCount = 0;
		// The search restarts after the end of each match: "aaaa" holds "aa" twice, not three
		// times.
		for (int i = strText.indexOf(strPart); i >= 0; i = strText.indexOf(strPart, i + strPart.length()))
			iCount++;
		return iCount;
	}
	
	/**
	 * The first match of the regex found in the text, null when there is none
	 */
	public static MatchResult findFirstMatch(String strRegex, String strText) {
		// The regex is compiled on every call. find searches anywhere in the text rather than
		// requiring the whole text to match.
		Matcher matcher = Pattern.compile(strRegex).matcher(strText);
		// toMatchResult gives a snapshot that stays valid independently of the matcher.
		return matcher.find() ? matcher.toMatchResult() : null;
	}
	
	/**
	 * Group n of the first match of the regex found in the text, null when there is none
	 */
	public static String findGroup(String strRegex, String strText, int iGroup) {
		MatchResult match = findFirstMatch(strRegex, strText);
		// A group that took no part in the match also gives null; an index above the group count
		// throws.
		return match == null ? null : match.group(iGroup);
	}
	
	/**
	 * The groups 0 (the whole match) to n of the first match of the regex found in the text, null when there is none
	 */
	public static List<String> findGroups(String strRegex, String strText) {
		MatchResult match = findFirstMatch(strRegex, strText);
		if (match == null) return null;
		List<String> lGroups = new ArrayList<>();
		// Groups that did not match are added as null, so the list always has groupCount + 1
		// entries.
		for (int i = 0; i <= match.groupCount(); i++)
			lGroups.add(match.group(i));
		return lGroups;
	}
	
	/**
	 * The number with ',' as thousands separator, e.g. "1,234,567"
	 */
	public static String beautifyNumber(long lNumber) {
		// Locale.ROOT fixes ',' as separator whatever the default locale.
		return String.format(Locale.ROOT, "%,d", lNumber);
	}
}
