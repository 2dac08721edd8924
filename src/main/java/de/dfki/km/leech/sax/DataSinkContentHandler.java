package de.dfki.km.leech.sax;

import de.dfki.km.leech.parser.incremental.IncrementalCrawlingParser;

import org.apache.tika.metadata.Metadata;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * The end of a crawl: a ContentHandler that collects the body text of each document and hands it, together with the
 * metadata of the entity, to one of the process* methods at the end of the document. Which one is called depends on the
 * history state that {@link IncrementalCrawlingParser#performHistoryStuff} wrote into the metadata (no state: new data).<br>
 * <br>
 * The metadata is read from the very Metadata object that Leech hands to the parser (see
 * {@link #setMetaData(Metadata)}): the parsers refill this object for every entity they emit, while the Tika wrappers
 * around this handler hide its type from them.
 */
public abstract class DataSinkContentHandler implements ContentHandler
{

	/**
	 * Until setMetaData is called, this own empty object is handed on.
	 */
	protected Metadata m_metadata = new Metadata();

	protected StringBuilder m_sbBody = new StringBuilder();

	/**
	 * Nesting depth inside a head element; text found there is kept out of the body.
	 */
	protected int m_iHeadDepth = 0;



	/**
	 * Will be called once after the crawl
	 */
	abstract public void crawlFinished();



	abstract public void processErrorData(Metadata metadata);



	abstract public void processModifiedData(Metadata metadata, String strFulltext);



	abstract public void processNewData(Metadata metadata, String strFulltext);



	abstract public void processProcessedData(Metadata metadata);



	abstract public void processRemovedData(Metadata metadata);



	abstract public void processUnmodifiedData(Metadata metadata);



	/**
	 * Sets the Metadata object whose content is handed on at the end of each document. Leech sets the object it hands to
	 * the parser
	 */
	public void setMetaData(Metadata metadata)
	{
		m_metadata = metadata;
	}



	/**
	 * Hands the metadata and the collected text to the process* method that the entity's history state says
	 */
	@Override
	public void endDocument()
	{
		String strState = m_metadata.get(IncrementalCrawlingParser.DATA_ENTITY_STATE);
		// The state is removed before the metadata is handed on, so sinks do not store it as a
		// field.
		m_metadata.remove(IncrementalCrawlingParser.DATA_ENTITY_STATE);
		String strBody = m_sbBody.toString().trim();
		// Cleared here too, so the next document starts empty even without a startDocument.
		m_sbBody.setLength(0);

		// No state, or an unknown one, is treated as new data.
		if(IncrementalCrawlingParser.ERROR.equals(strState))
			processErrorData(m_metadata);
		else if(IncrementalCrawlingParser.MODIFIED.equals(strState))
			processModifiedData(m_metadata, strBody);
		else if(IncrementalCrawlingParser.UNMODIFIED.equals(strState))
			processUnmodifiedData(m_metadata);
		else if(IncrementalCrawlingParser.PROCESSED.equals(strState))
			processProcessedData(m_metadata);
		else
			processNewData(m_metadata, strBody);
	}



	@Override
	public void startDocument()
	{
		m_sbBody.setLength(0);
		m_iHeadDepth = 0;
	}



	@Override
	public void characters(char[] ch, int start, int length)
	{
		if(m_iHeadDepth == 0) m_sbBody.append(ch, start, length);
	}



	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
		// Ignorable whitespace is kept in the body like other text, unless it is inside head.
		characters(ch, start, length);
	}



	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		// Compared by localName. Once inside head, every nested element raises the depth.
		if("head".equals(localName) || m_iHeadDepth > 0) m_iHeadDepth++;
	}



	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Every closing element lowers the depth while inside head; closing the head itself
		// returns it to 0.
		if(m_iHeadDepth > 0) m_iHeadDepth--;
	}



	@Override
	public void endPrefixMapping(String prefix)
	{
	}



	@Override
	public void processingInstruction(String target, String data)
	{
	}



	@Override
	public void setDocumentLocator(Locator locator)
	{
	}



	@Override
	public void skippedEntity(String name)
	{
	}



	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
	}
}
