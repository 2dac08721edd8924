/*
 * Parses Brandwatch JSON whose top level is an array of records. Fields of each array element are
 * mapped to attribute names through a shared multi-valued path table, so one field can feed
 * several attributes. Before the inherited handling runs, handleMetadata rewrites each record: the
 * date becomes a number, a hyphenated continent code becomes its two-letter form, the source URL
 * is also kept as sourceUrl, and leading www prefixes are stripped from globalSource. The mapping
 * table, the continent table and one date format are static and shared by every instance, and the
 * date format is used only under its own lock.
 */
package de.dfki.leech.earlyTrendRadar;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.text.DateUtils;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;
import de.dfki.leech.AbstractJsonParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 * Parser implementation for Brandwatch (Twitter and Web Crawl) subset of JSON.
 * 
 */
public class BrandwatchJsonParser extends AbstractJsonParser
{

	/** The static serial uid. */
	private static final long serialVersionUID = 2872726190507335529L;

	/** The supported file types of this parser. */
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
			MediaType.application("vnd.etr.brandwatch"), MediaType.application("vnd.etr.brandwatch_zip"), MediaType.application("vnd.etr.brandwatch_gzip"))));

	/**
	 * Six hyphenated continent codes mapped to their two-letter forms, used only to rewrite the
	 * first continentCode value.
	 */
	protected static HashMap<String, String> hsContinentCodeOld2New = new HashMap<String, String>();

	/**
	 * A key can carry several attribute names, so each matching field value is stored under every
	 * name listed for its path.
	 */
	protected static MultiValueHashMap<String, String> hsPath2AttName = new MultiValueHashMap<String, String>();

	protected static SimpleDateFormat dateFormat;

	static
	{

		// Each "$[*]" path addresses one field of every element of the top-level array.
		hsPath2AttName.add("$[*].fulltext", "body");
		hsPath2AttName.add("$[*].date", "date");
		hsPath2AttName.add("$[*].date", TikaCoreProperties.MODIFIED.getName());
		// The raw date string also becomes the fingerprint, and handleMetadata later rewrites only
		// modified and date, so the fingerprint keeps the original text.
		hsPath2AttName.add("$[*].date", "dataEntityContentFingerprint");
		// The URL serves both as the source and as the entity id.
		hsPath2AttName.add("$[*].url", "source");
		hsPath2AttName.add("$[*].url", "dataEntityId");
		hsPath2AttName.add("$[*].author", TikaCoreProperties.CREATOR.getName());
		hsPath2AttName.add("$[*].title", TikaCoreProperties.TITLE.getName());
		hsPath2AttName.add("$[*].countryCode", "origin");
		hsPath2AttName.add("$[*].countryCode", "countryCode");
		// globalSource later loses its www prefix, while domain keeps the value unchanged.
		hsPath2AttName.add("$[*].domain", "globalSource");
		hsPath2AttName.add("$[*].domain", "domain");

		// Keys are the hyphenated forms, e.g. "n-a" maps to "na".
		hsContinentCodeOld2New.put("a-f", "af");
		hsContinentCodeOld2New.put("a-n", "an");
		hsContinentCodeOld2New.put("a-s", "as");
		hsContinentCodeOld2New.put("a-u", "au");
		hsContinentCodeOld2New.put("n-a", "na");
		hsContinentCodeOld2New.put("s-a", "sa");

		// This static SimpleDateFormat is shared by every instance and is not thread-safe, so it is
		// only used while holding its lock.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	}

	/**
	 * Demo entry point that parses one gzip file and prints the full metadata of only the first
	 * new entity.
	 */
	public static void main(String[] args) throws Exception
	{
		String strSource = "/home/jdoe/muell/brandwatch507.bw.json.gz";
		Leech leech = new Leech();
		DataSinkContentHandler handler = new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all)
		{
			// Once set, all later new entities are silently skipped.
			boolean m_bFirst = false;

			@Override
			public void processNewData(Metadata metadata, String strFulltext)
			{
				if(!m_bFirst)
				{
					super.processNewData(metadata, strFulltext);
					m_bFirst = true;
				}
			}
		};
		leech.parse(strSource, handler, new ParseContext());
	}

	public BrandwatchJsonParser()
	{
		super();
		// Switches the inherited history flag on for every instance.
		ignoreHistory = true;
	}

	@Override
	public MultiValueHashMap<String, String> getPath2AttNameMappings()
	{
		return hsPath2AttName;
	}

	@Override
	public String getPath2JsonObjectOrArray2Extract()
	{
		// The root path, which the "$[*]" mapping keys build on.
		return "$";
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<MediaType> getSupportedTypes(ParseContext context)
	{
		return SUPPORTED_TYPES;
	}

	@Override
	protected void handleMetadata(MultiValueHashMap<String, String> hsAttName2Value, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception
	{
		// convert date to timestamp number
		String strDate = hsAttName2Value.getFirst(TikaCoreProperties.MODIFIED.getName());
		// A missing or blank date leaves modified and date as they are.
		if(!StringUtils.nullOrWhitespace(strDate))
		{
			Date parsedDate;
			synchronized(dateFormat)
			{
				// DateFormat.parse reads only a leading "yyyy-MM-dd" and ignores trailing text, so
				// "2015-03-01T10:00" parses as that day; a ParseException leaves the method before
				// the superclass is called.
				parsedDate = dateFormat.parse(strDate);
			}
			String strNewDate = String.valueOf(DateUtils.date2Number(parsedDate));

			// Removing before adding ensures only the converted number remains under modified and
			// date.
			hsAttName2Value.remove(TikaCoreProperties.MODIFIED.getName());
			hsAttName2Value.add(TikaCoreProperties.MODIFIED.getName(), strNewDate);
			hsAttName2Value.remove("date");
			hsAttName2Value.add("date", strNewDate);
		}

		// change hyphenated continent codes to 2 letter ones
		String strAttName = "continentCode";
		Collection<String> colContinentCode = hsAttName2Value.get(strAttName);
		// Only the first value is examined: "s-a" becomes "sa", while a code not in the table,
		// such as "eu", stays as it is.
		if(colContinentCode.size() > 0 && colContinentCode.iterator().next() != null)
		{
			String strOld = colContinentCode.iterator().next();
			String strNew = hsContinentCodeOld2New.get(strOld);
			if(strNew != null)
			{
				// Removes just this one value, so any further continentCode values are kept.
				hsAttName2Value.remove(strAttName, strOld);
				hsAttName2Value.add(strAttName, strNew);
			}
		}

		// keep the full source URL in an own attribute
		hsAttName2Value.addAll("sourceUrl", hsAttName2Value.get("source"));

		// remove www, www1 etc for the globalSource attribute
		strAttName = "globalSource";
		// Only the first globalSource value is rewritten.
		Collection<String> colGlobalSource = hsAttName2Value.get(strAttName);
		if(colGlobalSource.size() > 0 && colGlobalSource.iterator().next() != null)
		{
			String strOld = colGlobalSource.iterator().next();
			// The prefixes are tried in order, each anchored at the start and quoted literally:
			// "www2.example.com" becomes "example.com", while "wwwexample.com" stays the same.
			LinkedList<String> llPrefixes = CollectionUtilz.createLinkedList("www.", "www1.", "www2.", "www3.");

			String strNew = strOld;
			for(String strPrefix : llPrefixes)
			{
				strNew = strNew.replaceFirst("^" + Pattern.quote(strPrefix), "");
			}
			hsAttName2Value.remove(strAttName, strOld);
			hsAttName2Value.add(strAttName, strNew);
		}

		// The superclass receives the rewritten map.
		super.handleMetadata(hsAttName2Value, handler, metadata, context);
	}

}
