package de.dfki.km.leech.sax;

import java.util.Arrays;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * A data sink decorator that prints each entity to System.out before it forwards it to the wrapped data sink (if any)
 */
public class PrintlnContentHandler extends DataSinkContentHandlerDecorator
{

	/**
	 * What is printed of an entity: with 'all' the metadata and the body, with 'titlePlusMetadata' the title and the
	 * metadata
	 */
	public enum Verbosity {
		all, titlePlusMetadata
	}



	protected boolean m_bShowOnlyErrors = false;

	/**
	 * By default the body of new and modified entities is printed.
	 */
	protected Verbosity m_verbosity = Verbosity.all;



	public PrintlnContentHandler(DataSinkContentHandler wrappedDataSinkContentHandler)
	{
		super(wrappedDataSinkContentHandler);
	}



	/**
	 * With no wrapped sink, entities are printed and not forwarded anywhere.
	 */
	public PrintlnContentHandler(Verbosity verbosity)
	{
		m_verbosity = verbosity;
	}



	/**
	 * If true, only the entities that could not be processed are printed
	 */
	public PrintlnContentHandler setShowOnlyErrors(boolean bShowOnlyErrors)
	{
		m_bShowOnlyErrors = bShowOnlyErrors;
		return this;
	}



	public PrintlnContentHandler setVerbosity(Verbosity verbosity)
	{
		m_verbosity = verbosity;
		return this;
	}



	protected void print(String strState, Metadata metadata, String strFulltext)
	{
		// "error" is the state string that processErrorData passes.
		if(m_bShowOnlyErrors && !"error".equals(strState)) return;

		// The title is printed as "null" when the metadata has none.
		StringBuilder sbOut = new StringBuilder("## ").append(strState).append(": ").append(metadata.get(TikaCoreProperties.TITLE)).append('\n');
		for (String strKey : metadata.names())
			sbOut.append(strKey).append('=').append(Arrays.asList(metadata.getValues(strKey))).append('\n');
		// A body exists only for new and modified entities. titlePlusMetadata still prints every
		// metadata value.
		if(m_verbosity == Verbosity.all && strFulltext != null) sbOut.append("fulltext:\n").append(strFulltext).append('\n');

		System.out.println(sbOut);
	}



	@Override
	public void processErrorData(Metadata metadata)
	{
		print("error", metadata, null);
		// Printed before forwarding, so the output appears even if the wrapped sink throws.
		super.processErrorData(metadata);
	}



	@Override
	public void processModifiedData(Metadata metadata, String strFulltext)
	{
		print("modified", metadata, strFulltext);
		super.processModifiedData(metadata, strFulltext);
	}



	@Override
	public void processNewData(Metadata metadata, String strFulltext)
	{
		print("new", metadata, strFulltext);
		super.processNewData(metadata, strFulltext);
	}



	@Override
	public void processProcessedData(Metadata metadata)
	{
		print("processed", metadata, null);
		super.processProcessedData(metadata);
	}



	@Override
	public void processRemovedData(Metadata metadata)
	{
		print("removed", metadata, null);
		super.processRemovedData(metadata);
	}



	@Override
	public void processUnmodifiedData(Metadata metadata)
	{
		print("unmodified", metadata, null);
		super.processUnmodifiedData(metadata);
	}
}
