/*
 * Crawls a journal table-of-contents page and hands each linked entry on for parsing.
 * getSubDataEntitiesInformation parses the incoming stream with Jsoup. It keeps the absolute link
 * of each ".ref" element whose URL contains "doi/ref/", and returns one map per link holding only
 * a "source" entry. The crawler base class then passes each map to processSubDataEntity. That
 * method opens the URL through its URLStreamProvider and parses it with Leech's parser into the
 * given handler. A static counter, shared by all instances, pauses the thread after every
 * iSleepIntervall sub-entities. processCurrentDataEntity adds nothing for the list page itself.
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
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

public class SiamJournalListParser extends CrawlerParser{

	//  http://epubs.siam.org/toc/mmsubt/12/3
	protected static int iCurrentItemIndex = 0;
	/**
	 * Pause length in milliseconds: 120 * 1000 = 120000, i.e. two minutes.
	 */
	protected static int iSleepDuration = 120 * 1000;
	/**
	 * Number of successfully parsed sub-entities between two pauses.
	 */
	protected static int iSleepIntervall = 100;
	private static final long serialVersionUID = 2806053179884244671L;
	
	public static void main(String[] args) throws Throwable {
		Leech l = new Leech();
		String strSource = "http://epubs.siam.org/toc/mmsubt/12/3";
		ParseContext context = new ParseContext();
		l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), context);	
	}

	@Override
	protected Iterator<MultiValueHashMap<String, Object>> getSubDataEntitiesInformation(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception {

		LinkedList<MultiValueHashMap<String, Object>> llSubEntities = new LinkedList<MultiValueHashMap<String, Object>>();

		// Relative hrefs are resolved against this URL when "abs:href" is read below.
		String strDocUrl = metadata.get("source");
				
		Document doc = Jsoup.parse(stream, "UTF-8", strDocUrl);
					
					
		// list of entries
		Elements list = doc.select(".ref");
			
		for(Element docEntry:list){
			// An element without a resolvable href cannot contain "doi/ref/" and is skipped by the
			// check below.
			String strLink2Doc =  docEntry.attr("abs:href");
			
			if(!(strLink2Doc.contains("doi/ref/")))
				continue;
		
			MultiValueHashMap<String, Object> hsSubEntityInfo = new MultiValueHashMap<String, Object>();
			hsSubEntityInfo.add("source", strLink2Doc);
			llSubEntities.add(hsSubEntityInfo);
		}

		// Entries keep page order; the same link found twice yields two entries.
		return llSubEntities.iterator();
	}


	 private static final Set<MediaType> SUPPORTED_TYPES = 
		        Collections.unmodifiableSet(new HashSet<MediaType>(
		                Arrays.asList(
                                new MediaType[]{ MediaType.application("vnd.fs.siamJournal")
                                               })));

	  @Override
	  public Set<MediaType> getSupportedTypes(ParseContext context) {
	    return SUPPORTED_TYPES;
	  }




	@Override
	protected void processCurrentDataEntity(InputStream stream, Metadata metadata, ContentHandler handler, ParseContext context) throws Exception {		
	}



	@Override
	protected void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, Metadata metadata2use4recursiveCall, ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception {
		// Only the first "source" value is used.
		String strSource = subDataEntityInformation.getFirst("source").toString();
				
		// parse the sub entity the url points to
		URLName url = new URLName(strSource);
		InputStream stream = null;
		// The provider first enriches the metadata for this URL, and the stream is then opened
		// with that enriched metadata.
		metadata2use4recursiveCall = URLStreamProvider.getURLStreamProvider(url).addFirstMetadata(url, metadata2use4recursiveCall, context);
		stream = URLStreamProvider.getURLStreamProvider(url).getStream(url, metadata2use4recursiveCall, context);
		
		try{		
			
			Leech l = new Leech();
			Parser p = l.getParser();
			
			p.parse(stream, handler2use4recursiveCall, metadata2use4recursiveCall, context);
		} finally {
			// Closed even when parsing throws; in that case the counter below is not advanced.
			if (stream != null)
				stream.close();
		}
		
		
		// Example: with an interval of 100, the 100th successful call resets the counter to 0 and
		// then sleeps 120000 ms.
		iCurrentItemIndex++;
		if(iCurrentItemIndex >= iSleepIntervall){
			iCurrentItemIndex=0;
			LoggerFactory.getLogger(SpringerLinkJournalListParser.class.getName()).info("will sleep " + StopWatch.formatTimeDistance(iSleepDuration) + " in order to be not blocked by siam.");
			// Blocks the calling thread, so the whole crawl halts for the pause.
			Thread.sleep(iSleepDuration);
		}
	}

}
