/*
 * Turns a journal volume page into sub-entities, one for every .title element that holds a link,
 * each storing that absolute link. The passed stream is ignored and the page behind the 'source'
 * metadata is loaded with Jsoup. No data entity is produced for the page itself. Each sub-entity
 * is parsed through its URLStreamProvider and a fresh Leech parser, and static counters pause the
 * thread for iSleepDuration after every iSleepIntervall items.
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

/**
 * A parser for sciencedirect journal pages, that extracts all links to publications it contains.
 */
public class ScienceDirectJournalListParser extends CrawlerParser
{
    //number of current requests
    protected static int iCurrentItemIndex =0;
    //sleep time interval in milliseconds
    protected static int iSleepDuration = 1000*60*2; 
    //start sleeping after x items crawled
    protected static int iSleepIntervall = 100;   
    
    private static final long serialVersionUID = 2806053179884244671L;

    /**
     * Demo entry: crawls one fixed volume page and prints everything the handler gets.
     */
    public static void main(String[] args) throws Throwable
    {
        Leech l = new Leech();
        String strSource = "http://www.sciencedirect.com/science/journal/1569190X/33";
        ParseContext pc = new ParseContext();
        l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
    }
    
    
    /**
     * @throws Exception
     * @see de.dfki.km.leech.parser.CrawlerParser#getSubDataEntitiesInformation(java.io.InputStream,
     *      org.xml.sax.ContentHandler, org.apache.tika.metadata.Metadata, org.apache.tika.parser.ParseContext)
     */
    @Override
    protected Iterator<MultiValueHashMap<String, Object>> getSubDataEntitiesInformation(InputStream is, ContentHandler ch, Metadata metadata, ParseContext pc)
                                                                                                                           throws Exception
    {
        // The page is fetched again from the URL, so the stream is closed without being read.
        is.close();
        LinkedList<MultiValueHashMap<String, Object>> llSubEntities = new LinkedList<MultiValueHashMap<String, Object>>();

        String strDocUrl = metadata.get("source");
        Document doc = Jsoup.connect(strDocUrl).get();

        // No text filter is applied: any .title element with at least one anchor yields exactly
        // one sub-entity, and titles without anchors are skipped.
        Elements listId = doc.select(".title");

        for(Element docEntry : listId)
        {            
            Elements link2Doc = docEntry.select("a");

            if(link2Doc.isEmpty())
                continue;

            // abs:href resolves a relative link against the page address; with several anchors,
            // the first one having an href is used.
            String strLink2Doc = link2Doc.attr("abs:href");
            MultiValueHashMap<String, Object> hsSubEntityInfo = new MultiValueHashMap<String, Object>();
            hsSubEntityInfo.add("source", strLink2Doc);

            llSubEntities.add(hsSubEntityInfo);
        }

        // The list is complete before its iterator is returned, so the page is read only once.
        return llSubEntities.iterator();
    }

    /**
     * The supported types of this parser.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
                                                                                                              MediaType.application("vnd.fs.sciencedirectJournal"))));

    /**
     * @see org.apache.tika.parser.Parser#getSupportedTypes(org.apache.tika.parser.ParseContext)
     */
    public Set<MediaType> getSupportedTypes(ParseContext pc)
    {
        return SUPPORTED_TYPES;
    }

    /**
     * @see de.dfki.km.leech.parser.CrawlerParser#processCurrentDataEntity(java.io.InputStream,
     *      org.apache.tika.metadata.Metadata, org.xml.sax.ContentHandler, org.apache.tika.parser.ParseContext)
     */
    @Override
    protected void processCurrentDataEntity(InputStream is, Metadata metadata, ContentHandler ch, ParseContext pc)  throws Exception
    {
        // no crawlable entity in any case
    }

    /**
     * @see de.dfki.km.leech.parser.CrawlerParser#
     *      processSubDataEntity(de.dfki.inquisitor.collections.MultiValueHashMap, org.apache.tika.metadata.Metadata, org.xml.sax.ContentHandler,
     *      org.apache.tika.parser.ParseContext)
     */
    @Override
    protected void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, final Metadata metadata2use4recursiveCall, ContentHandler ch2use4recursiveCall, ParseContext pc) throws Exception
    {
        // 'source' is the only key that getSubDataEntitiesInformation puts into each sub-entity
        // map.
        String strSource = subDataEntityInformation.getFirst("source").toString();
        URLName url = new URLName(strSource);
        // The metadata is built before the stream is opened because getStream takes that metadata
        // as input.
        Metadata metadataFinal = URLStreamProvider.getURLStreamProvider(url).addFirstMetadata(url, metadata2use4recursiveCall, pc);
        Parser parser;
        InputStream stream = null;
        stream = URLStreamProvider.getURLStreamProvider(url).getStream(url, metadataFinal, pc);
        try
        {
            // Each item gets its own Leech, whose parser writes to the recursion handler with the
            // shared context.
            Leech l = new Leech();
            parser = l.getParser();
            
            parser.parse(stream, ch2use4recursiveCall, metadataFinal, pc);
        }
        finally
        {
            // Closes the stream even when the nested parse throws.
            if (stream != null)
                stream.close();
        }    
        
        // The static counter is shared by all instances in the JVM and counts only parses that
        // returned normally.
        iCurrentItemIndex++;
        
        // With the defaults of 100 items and 1000*60*2 = 120000 ms, the 100th item resets the
        // counter to 0, and the thread sleeps two minutes before the next item.
        if(iCurrentItemIndex >= iSleepIntervall)
        {
            iCurrentItemIndex = 0;
            LoggerFactory.getLogger(SpringerLinkJournalListParser.class.getName()).info("will sleep " + StopWatch.formatTimeDistance(iSleepDuration) + " in order to be not blocked by springer for the next 10 minutes.");
            Thread.sleep(iSleepDuration);
        }  
    }

}
