package de.dfki.km.leech.solr;

import de.dfki.km.leech.sax.DataSinkContentHandlerDecorator;

/**
 * Creates a Solr index from crawled data
 */
public class SolrIndexCreator
{

	/**
	 * A decorator that postprocesses the data before it is written to Solr; null for none
	 */
	public DataSinkContentHandlerDecorator getPostprocessingHandler()
	{
		return null;
	}



	public void createIndex(String[] args) throws Exception
	{
		throw new UnsupportedOperationException("filled by the issue 'Solr jobs'");
	}
}
