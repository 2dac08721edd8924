package de.dfki.km.leech.parser;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingParser;
import de.dfki.km.leech.util.TikaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Abstract Tika parser for containers of data entities (lists, directories, CSV files...). {@link #parse} calls
 * {@link #processCurrentDataEntity}, then {@link #getSubDataEntitiesInformation} and then {@link #processSubDataEntity} for
 * each entry. Each entry gets the same Metadata object, cleared, so the data sink sees what the entry fills in. An entry
 * that throws becomes error data and the next entry goes on. The entries are one hop deeper than the container; entries
 * deeper than the crawling depth of the context's CrawlerContext are not crawled
 */
public abstract class CrawlerParser extends AbstractParser
{

	private static final long serialVersionUID = -8327476545716163532L;



	/**
	 * Gives the information for each sub entity, e.g. its source
	 */
	protected abstract Iterator<MultiValueHashMap<String, Object>> getSubDataEntitiesInformation(InputStream stream, ContentHandler handler, Metadata metadata,
			ParseContext context) throws Exception;



	/**
	 * Handles the container itself
	 */
	protected abstract void processCurrentDataEntity(InputStream stream, Metadata metadata, ContentHandler handler, ParseContext context) throws Exception;



	/**
	 * Handles one sub entity, with the information given by {@link #getSubDataEntitiesInformation}
	 */
	protected abstract void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, Metadata metadata2use4recursiveCall,
			ContentHandler handler2use4recursiveCall, ParseContext context) throws Exception;



	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException
	{
		CrawlerContext crawlerContext = context.get(CrawlerContext.class);
		// Without a CrawlerContext, the depth is 0 and no depth limit applies.
		int iDepth = crawlerContext == null ? 0 : crawlerContext.getCurrentDepth();

		Iterator<MultiValueHashMap<String, Object>> itSubEntities;
		try
		{
			// The container is handled first; the sub-entity information is then read from the
			// same stream.
			processCurrentDataEntity(stream, metadata, handler, context);

			itSubEntities = getSubDataEntitiesInformation(stream, handler, metadata, context);
		}
		catch (IOException | SAXException | TikaException e)
		{
			// Declared exception types pass through unchanged. Anything else is wrapped with the
			// container's source.
			throw e;
		}
		catch (Exception e)
		{
			throw new TikaException("Error while parsing " + metadata.get("source") + ": " + e, e);
		}

		// Checked after the container itself is handled, so a container at the depth limit is
		// still emitted and only its entries are skipped. Example: with crawling depth 1 and
		// current depth 0, the entries are crawled but theirs are not.
		if(crawlerContext != null && iDepth + 1 > crawlerContext.getCrawlingDepth()) return;

		try
		{
			// Raised for the recursive parses of the entries. The finally block restores it even
			// when the loop throws.
			if(crawlerContext != null) crawlerContext.setCurrentDepth(iDepth + 1);

			while (itSubEntities.hasNext())
			{
				MultiValueHashMap<String, Object> subEntityInformation = itSubEntities.next();
				// The one Metadata object is reused for every entry, so leftovers from the
				// previous entry are cleared.
				for (String strKey : metadata.names())
					metadata.remove(strKey);
				try
				{
					processSubDataEntity(subEntityInformation, metadata, handler, context);
				}
				catch (Exception e)
				{
					LoggerFactory.getLogger(CrawlerParser.class.getName()).error("Error while processing " + subEntityInformation.getFirst("source"), e);
					// An entry that failed before setting its source still gets one, so the error
					// record names it.
					if(metadata.get("source") == null && subEntityInformation.getFirst("source") != null)
						metadata.add("source", subEntityInformation.getFirst("source").toString());
					metadata.set("leechError", e.toString());
					metadata.set(IncrementalCrawlingParser.DATA_ENTITY_STATE, IncrementalCrawlingParser.ERROR);
					// The error goes out as a document with an empty body; the sink dispatches it
					// to processErrorData because of the ERROR state.
					TikaUtils.writeData2TikaHandler(handler, metadata, "");
				}
			}
		}
		finally
		{
			if(crawlerContext != null) crawlerContext.setCurrentDepth(iDepth);
		}
	}
}
