package de.dfki.km.leech;

import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.io.URLStreamProvider;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingHistory;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingParser;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.util.TikaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.mail.URLName;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.txt.TXTParser;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * The crawler. A source is a file, a directory (every file below it), a file: or http(s) URL, or a *.urlList file (one
 * source per line, each crawled one hop deeper). For every source, Leech fills one Metadata object (source, resourceName,
 * dataEntityId, dataEntityContentFingerprint), detects the type and hands stream, handler, metadata and context to the
 * registered parser of the type. The data sink handler reads the entities' metadata from that Metadata object
 */
public class Leech
{

	/**
	 * Picks the parser by detected type. crawl hands it every source that is neither a directory
	 * nor a urlList.
	 */
	protected Parser m_parser = new AutoDetectParser();



	/**
	 * The parser that detects the type (with the registered detectors and mime types) and dispatches to the registered
	 * parsers
	 */
	public Parser getParser()
	{
		return m_parser;
	}



	public void parse(String strSource, ContentHandler handler) throws IOException
	{
		parse(new String[] { strSource }, handler, new ParseContext());
	}



	public void parse(String strSource, ContentHandler handler, ParseContext context) throws IOException
	{
		parse(new String[] { strSource }, handler, context);
	}



	/**
	 * Crawls the sources one after another. At the end, the entities that a crawl with history did not meet any more are
	 * handed on as removed, and crawlFinished() is called on the data sink handler
	 */
	public void parse(String[] straSources, ContentHandler handler, ParseContext context) throws IOException
	{
		// A null context is replaced, and a context without a CrawlerContext gets a new one stored
		// in it, so crawl can always look it up.
		if(context == null) context = new ParseContext();
		CrawlerContext crawlerContext = context.get(CrawlerContext.class);
		if(crawlerContext == null)
		{
			crawlerContext = new CrawlerContext();
			context.set(CrawlerContext.class, crawlerContext);
		}
		// Stamps this crawl. The http fingerprint falls back to this time.
		crawlerContext.setCrawlStartTime(System.currentTimeMillis());
		// Null unless a history path was set. Only then are removed entities reported at the end.
		IncrementalCrawlingHistory history = crawlerContext.getIncrementalCrawlingHistory();
		DataSinkContentHandler sink = handler instanceof DataSinkContentHandler ? (DataSinkContentHandler) handler : null;

		for (String strSource : straSources)
		{
			URLName url = toURLName(strSource);
			// Tells the history which source the following entities come from.
			if(history != null) history.setCurrentCrawlSource(url.toString());
			// Every source starts at the context's current depth, 0 for a new context.
			crawl(url, handler, context, crawlerContext.getCurrentDepth());
		}

		// Runs only after all sources. Each id returned is reported with both source and
		// dataEntityId set to that id.
		if(history != null) for (String strRemovedId : history.crawlFinished())
		{
			Metadata metadata = new Metadata();
			metadata.set("dataEntityId", strRemovedId);
			metadata.set("source", strRemovedId);
			if(sink != null) sink.processRemovedData(metadata);
		}

		// Called once, after the removed entities were handed on.
		if(sink != null) sink.crawlFinished();
	}



	/**
	 * The text of the resource, as Tika's own parsers extract it by its content. Plain text (CSV included) is returned as
	 * it is, not as the table Tika's CSV parser would make of it
	 */
	public String parseToString(URLName url) throws IOException, TikaException
	{
		Metadata metadata = new Metadata();
		try (InputStream stream = URLStreamProvider.getURLStreamProvider(url).getStream(url, metadata, new ParseContext()))
		{
			AutoDetectParser parser = new AutoDetectParser();
			Map<MediaType, Parser> hsType2Parser = parser.getParsers();
			// Plain text and CSV go to TXTParser so their text comes back unchanged; the map is
			// then set back with setParsers.
			hsType2Parser.put(MediaType.TEXT_PLAIN, new TXTParser());
			hsType2Parser.put(MediaType.text("csv"), new TXTParser());
			parser.setParsers(hsType2Parser);

			Tika tika = new Tika(parser.getDetector(), parser);
			// -1 lifts the limit on the returned string's length, so long documents are not cut.
			tika.setMaxStringLength(-1);
			return tika.parseToString(stream, new Metadata());
		}
	}



	protected static URLName toURLName(String strSource)
	{
		// Texts with a scheme are taken as URLs. Anything else is a file path made absolute, so
		// relative paths resolve against the working directory.
		if(strSource.matches("(?i)(https?|file):.*")) return new URLName(strSource);
		return new URLName(new File(strSource).getAbsoluteFile().toURI().toString());
	}



	protected void crawl(URLName url, ContentHandler handler, ParseContext context, int iDepth)
	{
		// parse stores one in the context before any crawl.
		CrawlerContext crawlerContext = context.get(CrawlerContext.class);
		Metadata metadata = new Metadata();

		try
		{
			URLStreamProvider streamProvider = URLStreamProvider.getURLStreamProvider(url);
			// Runs first because the directory and urlList checks read resourceName from it.
			metadata = streamProvider.addFirstMetadata(url, metadata, context);
			File fiSource = "file".equalsIgnoreCase(url.getProtocol()) ? new File(metadata.get("resourceName")) : null;

			if(fiSource != null && fiSource.isDirectory())
			{
				File[] faChildren = fiSource.listFiles();
				// Sorting gives the same crawl order on every run. A directory adds no hop, so its
				// children keep its depth.
				Arrays.sort(faChildren);
				for (File fiChild : faChildren)
					crawl(new URLName(fiChild.toURI().toString()), handler, context, iDepth);
				return;
			}

			if(fiSource != null && fiSource.getName().endsWith(".urlList"))
			{
				// A urlList adds one hop, so with a crawling depth of 0 its lines are not
				// followed.
				if(iDepth + 1 > crawlerContext.getCrawlingDepth()) return;
				for (String strLine : Files.readAllLines(fiSource.toPath(), StandardCharsets.UTF_8))
					if(!strLine.isBlank() && !strLine.trim().startsWith("#")) crawl(toURLName(strLine.trim()), handler, context, iDepth + 1);
				return;
			}

			// The sink gets the metadata before parsing so it can read the entity's metadata while
			// receiving the content.
			if(handler instanceof DataSinkContentHandler) ((DataSinkContentHandler) handler).setMetaData(metadata);

			try (InputStream stream = streamProvider.getStream(url, metadata, context))
			{
				// After getStream, so an http fingerprint taken from Last-Modified or ETag is the
				// one checked against the history.
				IncrementalCrawlingParser.performHistoryStuff(crawlerContext.getIncrementalCrawlingHistory(), metadata);
				// Sets the depth for the parser, which may crawl further below.
				crawlerContext.setCurrentDepth(iDepth);
				m_parser.parse(stream, handler, metadata, context);
			}
		}
		catch (Throwable e)
		{
			// Any failure, even an Error, is logged and reported as an entity, and the remaining
			// sources are still crawled.
			LoggerFactory.getLogger(Leech.class.getName()).error("Error while crawling " + url, e);
			try
			{
				// The metadata may hold what was added before the failure. It is emptied and
				// rebuilt, so only the first metadata, the error and the ERROR state reach the
				// handler.
				for (String strKey : metadata.names())
					metadata.remove(strKey);
				URLStreamProvider.getURLStreamProvider(url).addFirstMetadata(url, metadata, context);
				metadata.set("leechError", e.toString());
				metadata.set(IncrementalCrawlingParser.DATA_ENTITY_STATE, IncrementalCrawlingParser.ERROR);
				if(handler instanceof DataSinkContentHandler) ((DataSinkContentHandler) handler).setMetaData(metadata);
				// The error entity goes through the handler with an empty body.
				TikaUtils.writeData2TikaHandler(handler, metadata, "");
			}
			catch (Exception e2)
			{
				LoggerFactory.getLogger(Leech.class.getName()).error("Error while reporting the error of " + url, e2);
			}
		}
		finally
		{
			// Restores the depth in every outcome, since deeper parsing may have changed it.
			crawlerContext.setCurrentDepth(iDepth);
		}
	}
}
