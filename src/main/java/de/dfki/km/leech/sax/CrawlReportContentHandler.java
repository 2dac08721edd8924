package de.dfki.km.leech.sax;

import de.dfki.inquisitor.processes.StopWatch;

import org.apache.tika.metadata.Metadata;

/**
 * A data sink decorator that counts the entities of each state, prints a report every given interval and at the end
 * of the crawl, and forwards everything to the wrapped data sink
 */
public class CrawlReportContentHandler extends DataSinkContentHandlerDecorator
{

	/**
	 * A negative interval means no cyclic reports; only the final one is printed.
	 */
	protected long m_lCyclicReportInterval = -1;

	/**
	 * The first cyclic report comes one interval after construction.
	 */
	protected long m_lLastReport = System.currentTimeMillis();

	protected long m_lStart = System.currentTimeMillis();

	protected int m_iNew, m_iModified, m_iUnmodified, m_iProcessed, m_iRemoved, m_iError;



	public CrawlReportContentHandler(DataSinkContentHandler wrappedDataSinkContentHandler)
	{
		super(wrappedDataSinkContentHandler);
	}



	/**
	 * Prints a report each time an entity arrives and the last report is older than the given milliseconds
	 */
	public CrawlReportContentHandler setCyclicReportPrintln(long lCyclicReportInterval)
	{
		m_lCyclicReportInterval = lCyclicReportInterval;
		return this;
	}



	/**
	 * The current counts as text
	 */
	public String getReport()
	{
		return "Crawl report (" + StopWatch.formatTimeDistance(System.currentTimeMillis() - m_lStart) + "): new " + m_iNew + ", modified " + m_iModified
				+ ", unmodified " + m_iUnmodified + ", processed " + m_iProcessed + ", removed " + m_iRemoved + ", errors " + m_iError;
	}



	protected void cyclicReport()
	{
		// Checked only when an entity arrives, so a stretch with no entities prints nothing,
		// however long it lasts.
		if(m_lCyclicReportInterval < 0 || System.currentTimeMillis() - m_lLastReport < m_lCyclicReportInterval) return;
		m_lLastReport = System.currentTimeMillis();
		System.out.println(getReport());
	}



	@Override
	public void crawlFinished()
	{
		// The report is printed before the wrapped sink finishes, so it appears even if that
		// sink's crawlFinished throws.
		System.out.println(getReport());
		super.crawlFinished();
	}



	@Override
	public void processErrorData(Metadata metadata)
	{
		// Counted before forwarding, so the count includes an entity whose forwarding throws.
		m_iError++;
		super.processErrorData(metadata);
		cyclicReport();
	}



	@Override
	public void processModifiedData(Metadata metadata, String strFulltext)
	{
		m_iModified++;
		super.processModifiedData(metadata, strFulltext);
		cyclicReport();
	}



	@Override
	public void processNewData(Metadata metadata, String strFulltext)
	{
		m_iNew++;
		super.processNewData(metadata, strFulltext);
		cyclicReport();
	}



	@Override
	public void processProcessedData(Metadata metadata)
	{
		m_iProcessed++;
		super.processProcessedData(metadata);
		cyclicReport();
	}



	@Override
	public void processRemovedData(Metadata metadata)
	{
		m_iRemoved++;
		super.processRemovedData(metadata);
		cyclicReport();
	}



	@Override
	public void processUnmodifiedData(Metadata metadata)
	{
		m_iUnmodified++;
		super.processUnmodifiedData(metadata);
		cyclicReport();
	}
}
