package de.dfki.km.leech.solr;

import de.dfki.km.leech.Leech;
import de.dfki.km.leech.sax.CrawlReportContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;
import de.dfki.km.leech.sax.DataSinkContentHandlerDecorator;

import java.util.Arrays;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;

/**
 * Creates a Solr index from crawled data
 */
public class SolrIndexCreator
{

	/**
	 * Writes the crawled entities into a Solr core: each new or modified entity becomes a document with every non-null
	 * metadata value under its name, "id" from dataEntityId and the body as "body"; removed entities are deleted by id. At
	 * crawlFinished, it commits and closes the client
	 */
	public static class SolrWriter extends DataSinkContentHandlerAdapter
	{

		protected SolrClient m_solrClient;



		/**
		 * @param strCoreUrl the URL of the Solr core, e.g. http://localhost:8983/solr/repairPedia
		 */
		public SolrWriter(String strCoreUrl)
		{
			// One client per writer; it is closed in crawlFinished, after which the writer cannot
			// send anything more.
			m_solrClient = new HttpSolrClient.Builder(strCoreUrl).build();
		}



		protected void process(UpdateRequest request)
		{
			try
			{
				request.process(m_solrClient);
			}
			catch (Exception e)
			{
				// Rethrown unchecked because the callback signatures declare no checked
				// exceptions.
				throw new IllegalStateException("Solr update failed: " + e, e);
			}
		}



		@Override
		public void processNewData(Metadata metadata, String strFulltext)
		{
			SolrInputDocument doc = new SolrInputDocument();
			for (String strName : metadata.names())
				for (String strValue : metadata.getValues(strName))
					if(strValue != null) doc.addField(strName, strValue);
			// setField replaces any "id" value taken from the metadata loop above.
			doc.setField("id", metadata.get("dataEntityId"));
			if(strFulltext != null) doc.addField("body", strFulltext);
			// Each entity is sent in its own request. This writer commits only in crawlFinished.
			process(new UpdateRequest().add(doc));
		}



		@Override
		public void processModifiedData(Metadata metadata, String strFulltext)
		{
			processNewData(metadata, strFulltext);
		}



		@Override
		public void processRemovedData(Metadata metadata)
		{
			process(new UpdateRequest().deleteById(metadata.get("dataEntityId")));
		}



		@Override
		public void crawlFinished()
		{
			// The client is closed even if the commit fails.
			try (SolrClient solrClient = m_solrClient)
			{
				solrClient.commit();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Solr commit failed: " + e, e);
			}
		}
	}



	/**
	 * A decorator that postprocesses the data before it is written to Solr; null for none. It is created without a
	 * wrapped sink: {@link #createIndex(String[])} puts the {@link SolrWriter} behind it
	 */
	public DataSinkContentHandlerDecorator getPostprocessingHandler()
	{
		// Subclasses override this to insert a postprocessor.
		return null;
	}



	/**
	 * Crawls the sources in one crawl into a Solr core (through the postprocessing handler, if any), with a crawl report
	 * every minute and at the end
	 *
	 * @param straArgs the Solr core URL, then the files, directories or URLs to crawl. Without sources, the usage is printed
	 */
	public void createIndex(String[] straArgs) throws Exception
	{
		// With fewer than two arguments, the usage is printed and nothing is crawled.
		if(straArgs.length < 2)
		{
			System.out.println("Usage: <solrCoreUrl> <fileOrDirOrUrl>...");
			return;
		}

		DataSinkContentHandler sink = new SolrWriter(straArgs[0]);
		DataSinkContentHandlerDecorator postprocessor = getPostprocessingHandler();
		if(postprocessor != null)
		{
			// The postprocessor sits between the crawl report and the Solr writer.
			postprocessor.setWrappedDataSinkContentHandler(sink);
			sink = postprocessor;
		}

		// Every argument after the core URL is a crawl source.
		new Leech().parse(Arrays.copyOfRange(straArgs, 1, straArgs.length), new CrawlReportContentHandler(sink).setCyclicReportPrintln(60 * 1000),
				new ParseContext());
	}
}
