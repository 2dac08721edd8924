/*
 * Turns a search-result URL into the address of its CSV export, downloads that CSV and hands it to
 * the inherited CSV parsing, while processSubDataEntity receives one entry's attribute map at a
 * time. For each entry the column values are copied into metadata, the author string is split into
 * single names, and the item page is fetched with Jsoup to read a date. The item URL is then
 * checked against the incremental crawling history. A new entry gets its full text from a nested
 * parse of its PDF, or else from the page's abstract, and is emitted as a sub data entity. A
 * static counter pauses the thread after every iSleepIntervall entries.
 */
package de.dfki.leech.foresight;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingHistory;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingParser;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;
import de.dfki.km.leech.sax.PrintlnContentHandler;
import de.dfki.leech.AbstractCsvParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.URLName;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parser for Springer Link result lists. 
 * Extracts just the meta data from the CSV result list and finds the full text if available.
 * Uses incremental crawling. 
 */
public class SpringerLinkResultListCsvParser extends AbstractCsvParser
{

	private static final long serialVersionUID = 2806053179884244671L;

	/**
	 * Only this one custom media type is declared, and getSupportedTypes returns the same
	 * unmodifiable set whatever the context.
	 */
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays
					.asList(new MediaType[] { MediaType.application("vnd.fs.springerlinkSearch") })));

	/**
	 * Static, so the count is shared by every instance in the JVM and carries over between parse
	 * calls; it goes back to 0 at each pause.
	 */
	protected static int iCurrentItemIndex = 0;

	/**
	 * Pause length in milliseconds: 2 * 60 * 1000 = 120000.
	 */
	protected static int iSleepDuration = 2 * 60 * 1000; // 2min

	/**
	 * Number of entries handled between two pauses.
	 */
	protected static int iSleepIntervall = 100; // each 100 items

	/**
	 * Manual entry point: parses a fixed search URL and prints all output.
	 */
	public static void main(String[] args) throws Throwable
	{

		Leech l = new Leech();
		String strSource = "http://link.springer.com/search?query=AND+multiscale+AND+modeling+AND+simulation&date-facet-mode=between&previous-end-year=2015&facet-start-year=2009&showAll=false&facet-end-year=2015&previous-start-year=1959";

		ParseContext pc = new ParseContext();

		l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
	};

	
	@Override
	public MultiValueHashMap<String, String> getAttributeMappings()
	{
		  // Keys are CSV column headers and values are the metadata names they are stored under,
		  // so the "Content Type" column ends up as "Item Type".
		  MultiValueHashMap<String, String> hsAttMappings = new MultiValueHashMap<String, String>();

	        hsAttMappings.add("Item Title",    TikaCoreProperties.TITLE.getName());
	        hsAttMappings.add("Authors",    TikaCoreProperties.CREATOR.getName());
	        hsAttMappings.add("Content Type",    "Item Type");
	        
	        return hsAttMappings;
	}
	
	public Set<MediaType> getSupportedTypes(ParseContext context)
	{
		return SUPPORTED_TYPES;
	}

	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException
	{
		// If no source is set, get returns null and the replace call below throws a
		// NullPointerException.
		String strLink2Csv = metadata.get("source");
		// Only the path is rewritten and the query is kept, e.g.
		// "//link.springer.com/search?query=x" becomes "//link.springer.com/search/csv?query=x";
		// the second line does the same for the other host.
		strLink2Csv = strLink2Csv.replace("//link.springer.com/search", "//link.springer.com/search/csv");
		strLink2Csv = strLink2Csv.replace("//rd.springer.com/search", "//rd.springer.com/search/csv");

		// An unchanged string means neither host pattern matched, so nothing is emitted and the
		// incoming stream is never read.
		if (strLink2Csv.equals(metadata.get("source")))
		{
			LoggerFactory.getLogger(SpringerLinkResultListCsvParser.class.getName()).warn("Error: could not transform springerlink url to csv query: "+strLink2Csv);
			return;
		}
		
		Leech l = new Leech();

		// The whole CSV export is loaded into memory as one string by a separate Leech instance.
		String strCsvResultList = l.parseToString(new URLName(strLink2Csv));

		// The newline count is used only for the log message.
		int iLines = StringUtils.countMatches(strCsvResultList, "\n");
		LoggerFactory.getLogger(SpringerLinkResultListCsvParser.class.getName()).info("Will crawl "+iLines+" csv entries for "+strLink2Csv);

		
		// The downloaded text replaces the original stream; getBytes() encodes it with the
		// platform default charset.
		TikaInputStream tikacsvis = TikaInputStream.get(strCsvResultList.getBytes());

		super.parse(tikacsvis, handler, metadata, context);
	}

	@Override
	protected void processCurrentDataEntity(InputStream stream, Metadata metadata2use4recursiveCall, ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception
	{	
		//nothing to do
	}

	

	@Override
	protected void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, final Metadata metadata2use4recursiveCall, final ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception
	{
	
		// Every column value is stored as its toString() form, added alongside any values already
		// under that key.
		for (Map.Entry<String, Object> attName2Value : subDataEntityInformation.entryList())
		{
			metadata2use4recursiveCall.add(attName2Value.getKey(), attName2Value.getValue().toString());
		}

		
		//convert multi author name string into multiple single author names 
		String strCreatorz = metadata2use4recursiveCall.get(TikaCoreProperties.CREATOR);
		
		// The combined author string is removed so that only the split names remain.
		metadata2use4recursiveCall.remove(TikaCoreProperties.CREATOR.getName());
		if (!StringUtils.nullOrWhitespace(strCreatorz))
		{
			// Splits before an uppercase letter that follows a lowercase letter or other non-space
			// character, or before an uppercase-lowercase pair not after whitespace; e.g. "John
			// SmithJane Doe" splits at the "J" of Jane (preceded by "h") but not at "S" (preceded
			// by a space), giving "John Smith" and "Jane Doe".
			for (String strCreatorSplitted : strCreatorz.split("(?<!(^|[A-Z]|\\s))(?=[A-Z])|(?<!^|\\s)(?=[A-Z][a-z])"))
			{
				metadata2use4recursiveCall.add(TikaCoreProperties.CREATOR.getName(), strCreatorSplitted.trim());
			}
		}
		
		// The "URL" column holds the item page, which replaces the search URL as source.
		String strDocUrl = metadata2use4recursiveCall.get("URL");
		metadata2use4recursiveCall.remove("source");
		metadata2use4recursiveCall.add("source", strDocUrl);
		
		
		// The page is fetched before the history check, so every entry costs one request even when
		// it is skipped.
		Document doc = Jsoup.connect(strDocUrl).get();
		
		//remember date in some record attribute
		Elements docSiteDate = doc.select("#abstract-about-cover-date");
		// A date found on the page replaces any modified value already present.
		if (!docSiteDate.isEmpty()){
			String strDocSiteDate = docSiteDate.text();
			
			metadata2use4recursiveCall.remove(TikaCoreProperties.MODIFIED.getName());
			metadata2use4recursiveCall.add(TikaCoreProperties.MODIFIED.getName(),strDocSiteDate);
		}
		
		
		
		 CrawlerContext crawlerContext = context.get(CrawlerContext.class);
		 // The new context is stored in the ParseContext so that later entries share the same
		 // history.
		 if (crawlerContext == null){
			 crawlerContext = new CrawlerContext();
			 context.set(CrawlerContext.class, crawlerContext);
		 }
		 
		 IncrementalCrawlingHistory crawlingHistory = crawlerContext.getIncrementalCrawlingHistory();

		// incremental crawling based on item url
		metadata2use4recursiveCall.set("dataEntityId", metadata2use4recursiveCall.get("source"));
		// The item URL serves as both id and fingerprint, so an entry counts as unchanged whenever
		// its URL was seen before; a true result means the entry is to be processed.
		metadata2use4recursiveCall.set("dataEntityContentFingerprint", metadata2use4recursiveCall.get("source"));
		 boolean bProcessEntity = IncrementalCrawlingParser.performHistoryStuff(crawlingHistory, metadata2use4recursiveCall);
		
		if (bProcessEntity)
		{
			// The history keys are dropped again so they do not reach the emitted metadata.
			metadata2use4recursiveCall.remove("dataEntityId");
			metadata2use4recursiveCall.remove("dataEntityContentFingerprint");
					
			
			// look for pdf download link
			final ValueBox<String> bodyBox = new ValueBox<String>(null);

			// Article, chapter and book download links are tried in that order, and the first
			// selector with a match wins.
			Elements link2pdf = doc.select("#abstract-actions-download-article-pdf-link[href]");
			if (link2pdf.isEmpty()) link2pdf = doc.select("#abstract-actions-download-chapter-pdf-link[href]");
			if (link2pdf.isEmpty()) link2pdf = doc.select("#abstract-actions-download-book-pdf-link[href]");
			
			if (!link2pdf.isEmpty())
			{
				// "abs:href" resolves a relative link against the page URL.
				final String strLink2pdf = link2pdf.attr("abs:href");
												
				//set pdf url as source url in recursive call metadata
				metadata2use4recursiveCall.remove("source");
				metadata2use4recursiveCall.add("source", strLink2pdf);
							
				
				Leech l = new Leech();
				// The nested parse reports each result through processNewData; a later non-null
				// full text overwrites an earlier one in bodyBox, and the other metadata of the
				// PDF is merged into the entry.
				l.parse(strLink2pdf, new PrintlnContentHandler(new DataSinkContentHandlerAdapter()
				{
					@Override
					public void processNewData(Metadata metadata, String strFulltext)
					{
						if (strFulltext != null) bodyBox.setValue(strFulltext);

						metadata.remove("source");
						for (String strKey : metadata.names())
							for (String strValue : metadata.getValues(strKey)){
								// The history keys of the PDF are not taken over. A date from the PDF
								// is used only when the page gave none. Every other key is appended,
								// even if it is already present.
								if ("dataEntityId".equals(strKey) || "dataEntityContentFingerprint".equals(strKey)) continue;
								if (TikaCoreProperties.MODIFIED.getName().equalsIgnoreCase(strKey))
								{
									if (metadata2use4recursiveCall.get(TikaCoreProperties.MODIFIED) == null)
											metadata2use4recursiveCall.add(strKey, strValue);
								}
								else metadata2use4recursiveCall.add(strKey, strValue);
							}

					}
				}).setShowOnlyErrors(true).setVerbosity(PrintlnContentHandler.Verbosity.titlePlusMetadata));
			}
			else
			{
			
				// Fallback when no PDF link exists; with no matching elements, text() gives an
				// empty string.
				Elements docAbstract = doc.select(".a-plus-plus");												
				bodyBox.setValue(docAbstract.text());			
			}
			
			// The publication year is used as the date only when neither the page nor the PDF
			// supplied one.
			if (metadata2use4recursiveCall.get(TikaCoreProperties.MODIFIED) == null){
				String strPublicationYear = metadata2use4recursiveCall.get("Publication Year");
				if (strPublicationYear != null) metadata2use4recursiveCall.add(TikaCoreProperties.MODIFIED.getName(), strPublicationYear);
			}
			
			metadata2use4recursiveCall.remove(bodyMarker);
			// The body can still be null when the PDF parse delivered no text.
			SubDataEntityContentHandler subHandler = new SubDataEntityContentHandler(handler2use4recursiveCall, metadata2use4recursiveCall, bodyBox.getValue());
			subHandler.triggerSubDataEntityHandling();
		}
		
		// Skipped entries are counted too; e.g. the 100th call logs, sleeps 120000 ms and resets
		// the counter.
		iCurrentItemIndex++;
		if (iCurrentItemIndex >= iSleepIntervall)
		{
			iCurrentItemIndex = 0;
			Logger log = LoggerFactory.getLogger(SpringerLinkResultListCsvParser.class.getName());
			log.info("will sleep " + StopWatch.formatTimeDistance(iSleepDuration) + " in order to be not blocked by springer for the next 10 minutes.");
			Thread.sleep(iSleepDuration);

		}
		
	}

}
