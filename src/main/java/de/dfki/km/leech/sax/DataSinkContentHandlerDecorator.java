package de.dfki.km.leech.sax;

import org.apache.tika.metadata.Metadata;

/**
 * A {@link DataSinkContentHandler} that forwards every callback to a wrapped data sink. Without a wrapped sink, the
 * callbacks do nothing. Subclasses override the callbacks to change the data before they call super
 */
public class DataSinkContentHandlerDecorator extends DataSinkContentHandler
{

	/**
	 * May be null; callbacks are then dropped.
	 */
	protected DataSinkContentHandler m_wrappedDataSinkContentHandler;



	/**
	 * A wrapped sink must be set later with setWrappedDataSinkContentHandler, or nothing is
	 * forwarded.
	 */
	public DataSinkContentHandlerDecorator()
	{
	}



	public DataSinkContentHandlerDecorator(DataSinkContentHandler wrappedDataSinkContentHandler)
	{
		m_wrappedDataSinkContentHandler = wrappedDataSinkContentHandler;
	}



	/**
	 * Sets the data sink all callbacks are forwarded to, e.g. for a decorator that was created without one
	 */
	public void setWrappedDataSinkContentHandler(DataSinkContentHandler wrappedDataSinkContentHandler)
	{
		// Callbacks made after this call go to the new sink.
		m_wrappedDataSinkContentHandler = wrappedDataSinkContentHandler;
	}



	/**
	 * Only the process* callbacks and crawlFinished are forwarded. The wrapped sink's SAX methods
	 * are never called; the decorator's own endDocument does the dispatch.
	 */
	@Override
	public void crawlFinished()
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.crawlFinished();
	}



	@Override
	public void processErrorData(Metadata metadata)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processErrorData(metadata);
	}



	@Override
	public void processModifiedData(Metadata metadata, String strFulltext)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processModifiedData(metadata, strFulltext);
	}



	@Override
	public void processNewData(Metadata metadata, String strFulltext)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processNewData(metadata, strFulltext);
	}



	@Override
	public void processProcessedData(Metadata metadata)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processProcessedData(metadata);
	}



	@Override
	public void processRemovedData(Metadata metadata)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processRemovedData(metadata);
	}



	@Override
	public void processUnmodifiedData(Metadata metadata)
	{
		if(m_wrappedDataSinkContentHandler != null) m_wrappedDataSinkContentHandler.processUnmodifiedData(metadata);
	}
}
