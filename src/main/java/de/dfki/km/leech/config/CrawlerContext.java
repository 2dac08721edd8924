package de.dfki.km.leech.config;

import de.dfki.km.leech.parser.incremental.IncrementalCrawlingHistory;
import de.dfki.km.leech.util.LeechException;

import java.io.IOException;

import org.apache.tika.parser.ParseContext;

/**
 * The configuration and state of a crawl. It travels inside the ParseContext, see {@link #createParseContext()}
 */
public class CrawlerContext
{

	/**
	 * With Integer.MAX_VALUE as default, the depth check iDepth + 1 > depth never stops a crawl.
	 */
	protected int m_iCrawlingDepth = Integer.MAX_VALUE;

	/**
	 * Changed while crawling: Leech sets it per entity and restores it afterwards.
	 */
	protected int m_iCurrentDepth = 0;

	/**
	 * Set at creation, and again by Leech.parse at the start of each crawl.
	 */
	protected long m_lCrawlStartTime = System.currentTimeMillis();

	protected IncrementalCrawlingHistory m_history;

	protected String m_strIncrementalCrawlingHistoryPath;



	/**
	 * A new ParseContext that holds this crawler context
	 */
	public ParseContext createParseContext()
	{
		ParseContext context = new ParseContext();
		context.set(CrawlerContext.class, this);
		return context;
	}



	public long getCrawlStartTime()
	{
		return m_lCrawlStartTime;
	}



	public void setCrawlStartTime(long lCrawlStartTime)
	{
		m_lCrawlStartTime = lCrawlStartTime;
	}



	/**
	 * The maximum number of hops below the crawl source (Integer.MAX_VALUE, the default, means no limit)
	 */
	public int getCrawlingDepth()
	{
		return m_iCrawlingDepth;
	}



	public CrawlerContext setCrawlingDepth(int iCrawlingDepth)
	{
		m_iCrawlingDepth = iCrawlingDepth;
		return this;
	}



	/**
	 * The number of hops the entity in process is below the crawl source
	 */
	public int getCurrentDepth()
	{
		return m_iCurrentDepth;
	}



	public void setCurrentDepth(int iCurrentDepth)
	{
		m_iCurrentDepth = iCurrentDepth;
	}



	/**
	 * The history of incremental crawling, loaded from the history path; null if no path was set
	 */
	public IncrementalCrawlingHistory getIncrementalCrawlingHistory()
	{
		try
		{
			// Loaded on first use, then kept. Setting a new path clears it, so the next call loads
			// from there.
			if(m_history == null && m_strIncrementalCrawlingHistoryPath != null)
				m_history = new IncrementalCrawlingHistory(m_strIncrementalCrawlingHistoryPath);
			return m_history;
		}
		catch (IOException e)
		{
			// The IOException is turned into an unchecked LeechException, so callers need no
			// throws clause.
			throw new LeechException("Could not read the crawling history in " + m_strIncrementalCrawlingHistoryPath + ": " + e);
		}
	}



	/**
	 * Switches incremental crawling on: the history is kept in the given directory
	 */
	public CrawlerContext setIncrementalCrawlingHistoryPath(String strIncrementalCrawlingHistoryPath)
	{
		m_strIncrementalCrawlingHistoryPath = strIncrementalCrawlingHistoryPath;
		// Drops a loaded history so it is not used with the new path.
		m_history = null;
		return this;
	}
}
