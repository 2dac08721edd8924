package de.dfki.km.leech;

import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.parser.incremental.IncrementalCrawlingParser;
import de.dfki.km.leech.util.TikaUtils;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Emits one sub data entity (its metadata and body) to a content handler as a document of its own
 */
public class SubDataEntityContentHandler
{

	protected ContentHandler m_handler;

	protected Metadata m_metadata;

	protected String m_strBody;



	public SubDataEntityContentHandler(ContentHandler handler, Metadata metadata, String strBody)
	{
		m_handler = handler;
		m_metadata = metadata;
		m_strBody = strBody;
	}



	/**
	 * Emits the entity to the handler
	 */
	public void triggerSubDataEntityHandling() throws SAXException
	{
		// Skips the history: the metadata goes out as it is.
		TikaUtils.writeData2TikaHandler(m_handler, m_metadata, m_strBody);
	}



	/**
	 * Checks the entity against the history of the context's CrawlerContext first (when there is one and the metadata
	 * holds dataEntityId and dataEntityContentFingerprint), then emits it with its history state
	 */
	public void triggerSubDataEntityHandling(ParseContext context) throws SAXException
	{
		CrawlerContext crawlerContext = context == null ? null : context.get(CrawlerContext.class);
		// The history check needs both ids. Without them, or without a CrawlerContext, the entity
		// is emitted unchecked.
		if(crawlerContext != null && m_metadata.get("dataEntityId") != null && m_metadata.get("dataEntityContentFingerprint") != null)
			IncrementalCrawlingParser.performHistoryStuff(crawlerContext.getIncrementalCrawlingHistory(), m_metadata);

		// After the check, so the handler sees whatever the check wrote into the metadata.
		triggerSubDataEntityHandling();
	}
}
