/*
 * Crawls HTML search-result pages and parses every document listed on them.
 * getSubDataEntitiesInformation fetches the page given as source and reads the page count. It
 * derives the addresses of later pages from the "next" link and collects each listed document link
 * as a map holding only a source entry. processSubDataEntity then opens each link through
 * URLStreamProvider and parses it with a fresh Leech's parser into the caller's handler. A static
 * counter pauses the thread after every iSleepIntervall entries.
 */
package de.dfki.leech.foresight;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.io.URLStreamProvider;
import de.dfki.km.leech.parser.CrawlerParser;
import de.dfki.km.leech.sax.PrintlnContentHandler;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.mail.URLName;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * Parser for Springer Link Html Result lists: 
 * Crawls into Springer Link result list entries and parses contained documents
 */
public class SpringerLinkResultListParser extends CrawlerParser
{

	private static final long serialVersionUID = 2806053179884244671L;

	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays
					.asList(new MediaType[] { MediaType.application("vnd.fs.springerlinkSearch") })));

	
	public static void main(String[] args) throws Throwable
	{

		Leech l = new Leech();

		String strSource = "http://link.springer.com/search?query=AND+multiscale+AND+modeling+AND+simulation&date-facet-mode=between&previous-end-year=2015&facet-start-year=2009&showAll=false&facet-end-year=2015&previous-start-year=1959";

		ParseContext pc = new ParseContext();

		l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
	};

	
	/**
	 * Static, so the count is shared by all instances of this class, separate from the CSV
	 * parser's own counter.
	 */
	protected static int iCurrentItemIndex = 0;

	protected static int iSleepDuration = 2 * 60 * 1000; // 2min

	protected static int iSleepIntervall = 100; // each 100 items

	
	@Override
	protected Iterator<MultiValueHashMap<String, Object>> getSubDataEntitiesInformation(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception
	{

		// The incoming stream is closed unread, and the pages are fetched again from the source
		// URL.
		stream.close();
		
		LinkedList<MultiValueHashMap<String, Object>> llSubEntities = new LinkedList<MultiValueHashMap<String, Object>>();

		String strDocUrl = metadata.get("source");

		Document doc = Jsoup.connect(strDocUrl).get();

		//how many pages?
		int iNoOfPages = 1;
		Elements noOfPages = doc.select("span.number-of-pages");

		// The own text of the first matching span must be a plain integer for Integer.valueOf to
		// accept it.
		if (!noOfPages.isEmpty()) iNoOfPages = Integer.valueOf(noOfPages.iterator().next().ownText());

		//initalizing link to first of next pages
		String strLink2FirstNextPage = null;
		Elements link2FirstNextPage = doc.select("a.next");
		// The first "next" link, normally pointing at page 2, serves as a template for all further
		// pages.
		if (!link2FirstNextPage.isEmpty()) strLink2FirstNextPage = link2FirstNextPage.iterator().next().attr("abs:href");
		
		for (int i = 0 ; i < iNoOfPages ; i++){
			//modify link using page number
			if(i!= 0){
				// Pass 0 reuses the page already fetched; e.g. for i = 2, "/page/2?query=x"
				// becomes "/page/3?query=x".
				String strPageUrl = strLink2FirstNextPage.replace("/page/2?", "/page/"+(i+1)+"?");
				doc = Jsoup.connect(strPageUrl).get();
			}
			
			//find all links to documents listed in result page
			Elements list = doc.select("#results-list > li > h2:nth-child(3) > a[href]");
			for (Element link2Doc : list)
			{
				String strLink2Doc = link2Doc.attr("abs:href");
				
				MultiValueHashMap<String,Object> hsSubEntityInfo = new MultiValueHashMap<String,Object>();
				hsSubEntityInfo.add("source", strLink2Doc);	          
				llSubEntities.add(hsSubEntityInfo);			
			}
		}

		LoggerFactory.getLogger(SpringerLinkResultListParser.class.getName()).info("Will crawl " + llSubEntities.size() + " result entries for " + strDocUrl);

		// Every result page is fetched before the first entry is processed.
		return llSubEntities.iterator();
	}

	
	
	public Set<MediaType> getSupportedTypes(ParseContext context)
	{
		return SUPPORTED_TYPES;
	}

	

	@Override
	protected void processCurrentDataEntity(InputStream stream, Metadata metadata2use4recursiveCall, ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception
	{	
		//nothing to do
	}

	@Override
	protected void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, Metadata metadata2use4recursiveCall, ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception
	{
					
		String strSource = subDataEntityInformation.getFirst("source", new Object[]{}).toString();
	
		URLName url = new URLName(strSource);

		// The metadata returned by the provider replaces the parameter and is what the nested
		// parse receives.
		metadata2use4recursiveCall =URLStreamProvider.getURLStreamProvider(url).addFirstMetadata(url, metadata2use4recursiveCall,context);
		
		InputStream stream = URLStreamProvider.getURLStreamProvider(url).getStream(url, metadata2use4recursiveCall,context);
		
		try
		{
			 Leech l = new Leech();
			 
			 Parser parser = l.getParser();

			 // The nested parse writes straight into the caller's handler, with the entry's
			 // metadata and the shared context.
			 parser.parse(stream, handler2use4recursiveCall, metadata2use4recursiveCall, context);			

		}
		finally
		{
			// The stream is closed even when the parse throws; the exception then propagates, so
			// that entry is not counted below.
			if (stream != null) stream.close();
		}

		iCurrentItemIndex++;
		// E.g. after the 100th entry the thread sleeps 120000 ms and the counter restarts at 0.
		if (iCurrentItemIndex >= iSleepIntervall)
		{
			iCurrentItemIndex = 0;
			Logger log = LoggerFactory.getLogger(SpringerLinkResultListParser.class.getName());
			log.info("will sleep " + StopWatch.formatTimeDistance(iSleepDuration) + " in order to be not blocked by springer for the next 10 minutes.");
			Thread.sleep(iSleepDuration);

		}

	}

	
}
