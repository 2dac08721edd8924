/*
 * Turns a journal's table-of-contents page into one sub-entity per listed article, each holding a
 * single absolute link. The passed stream is ignored and the page is loaded with Jsoup from the
 * 'source' metadata. The page itself yields no data entity. processSubDataEntity opens each link
 * through its URLStreamProvider and parses it with a fresh Leech parser. Static fields count the
 * items and pause the thread after iSleepIntervall of them, 100 by default.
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
 * A parser for sagepub journal table of contents pages, that extracts all links to publications it contains.
 */
public class SagePubJournalListParser extends CrawlerParser
{
    //number of current requests
    protected static int iCurrentItemIndex =0;
    //sleep time interval in milliseconds
    protected static int iSleepDuration = 1000*60*2; 
    //start sleeping after x items crawled
    protected static int iSleepIntervall = 100;   
    
    private static final long serialVersionUID = 2806053179884244671L;

    /**
     * Demo entry: crawls one fixed issue page with Leech and prints all handler output.
     */
    public static void main(String[] args) throws Throwable
    {
        Leech l = new Leech();
        String strSource = "http://sim.sagepub.com/content/90/1.toc";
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
        // Only the metadata is needed here; the stream is closed unread and the page is loaded
        // again from its URL.
        is.close();
        LinkedList<MultiValueHashMap<String, Object>> llSubEntities = new LinkedList<MultiValueHashMap<String, Object>>();

        String strDocUrl = metadata.get("source");
        Document doc = Jsoup.connect(strDocUrl).get();

        // Each .cit-views node holds one article's list of links; nodes without li items are
        // skipped.
        Elements listId = doc.select(".cit-views");

        for(Element docEntry : listId)
        {            
            Elements links2Doc = docEntry.select("li");

            if(links2Doc.isEmpty())
                continue;

            // take the first abstract or references link of the entry
            for(Element link : links2Doc)
            {
                // Only items whose whole text is exactly 'Abstract' or 'References' qualify. The
                // first one found wins and break ends the search, so an entry yields at most one
                // sub-entity.
                if (!"Abstract".equals(link.text()) && !"References".equals(link.text()))
                    continue;
                else
                {
                    // The abs: prefix makes Jsoup resolve the href against the page's base URL;
                    // with several anchors, attr reads the first one that has an href.
                    String strLink2Doc = link.select("a").attr("abs:href");
                    MultiValueHashMap<String, Object> hsSubEntityInfo = new MultiValueHashMap<String, Object>();
                    hsSubEntityInfo.add("source", strLink2Doc);

                    llSubEntities.add(hsSubEntityInfo);

                    break;
                }
            }
        }

        // All links are gathered from one page load before the iterator is handed out.
        return llSubEntities.iterator();
    }

    /**
     * The supported types of this parser.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
                                                                                                              MediaType.application("vnd.fs.sagepubJournal"))));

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
        // The 'source' key is the one set in getSubDataEntitiesInformation.
        String strSource = subDataEntityInformation.getFirst("source").toString();
        URLName url = new URLName(strSource);
        // The provider first builds the item's metadata and then opens the stream with it, so
        // getStream sees what addFirstMetadata added.
        Metadata metadataFinal = URLStreamProvider.getURLStreamProvider(url).addFirstMetadata(url, metadata2use4recursiveCall, pc);
        Parser parser;
        InputStream stream = null;
        stream = URLStreamProvider.getURLStreamProvider(url).getStream(url, metadataFinal, pc);
        try
        {
            // A new Leech is created for every item; its parser receives the recursion handler and
            // context, so article data goes to the same consumer.
            Leech l = new Leech();
            parser = l.getParser();
            
            parser.parse(stream, ch2use4recursiveCall, metadataFinal, pc);
        }
        finally
        {
            // The stream is closed even when parsing throws.
            if (stream != null)
                stream.close();
        }    
        
        // The counter is static, so every instance in the JVM shares it, and it advances only
        // after a parse that did not throw.
        iCurrentItemIndex++;
        
        // With the defaults, items 1 to 99 pass straight through; the 100th resets the counter to
        // 0 and blocks for 1000*60*2 = 120000 ms, two minutes, before returning.
        if(iCurrentItemIndex >= iSleepIntervall)
        {
            iCurrentItemIndex = 0;
            LoggerFactory.getLogger(SpringerLinkJournalListParser.class.getName()).info("will sleep " + StopWatch.formatTimeDistance(iSleepDuration) + " in order to be not blocked by sagepub.");
            Thread.sleep(iSleepDuration);
        }  
    }

}
