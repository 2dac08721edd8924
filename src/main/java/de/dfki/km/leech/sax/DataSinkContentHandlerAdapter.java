/*
 * Gives every data sink callback an empty body, so a subclass such as SolrWriter overrides only
 * the callbacks it uses and inherits the body collection and dispatch of endDocument.
 */
package de.dfki.km.leech.sax;

import org.apache.tika.metadata.Metadata;

/**
 * A {@link DataSinkContentHandler} whose callbacks do nothing. Override the ones you need
 */
public class DataSinkContentHandlerAdapter extends DataSinkContentHandler
{

	@Override
	public void crawlFinished()
	{
	}



	@Override
	public void processErrorData(Metadata metadata)
	{
	}



	/**
	 * Stays empty when only processNewData is overridden, so modified entities are dropped unless
	 * a subclass forwards them.
	 */
	@Override
	public void processModifiedData(Metadata metadata, String strFulltext)
	{
	}



	@Override
	public void processNewData(Metadata metadata, String strFulltext)
	{
	}



	@Override
	public void processProcessedData(Metadata metadata)
	{
	}



	@Override
	public void processRemovedData(Metadata metadata)
	{
	}



	@Override
	public void processUnmodifiedData(Metadata metadata)
	{
	}
}
