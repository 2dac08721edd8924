package de.dfki.km.leech.lucene;

import java.util.List;

import org.apache.tika.parser.ParseContext;

import de.dfki.inquisitor.collections.MultiValueHashMap;

/**
 * Creates Lucene indexes from crawled data
 */
public class LuceneIndexCreator
{

	/** The interval of the crawl reports, in milliseconds */
	public static long cyclicReportTime = 1000 * 60;



	public static void createIndex(List<String> lUrls2Crawl, String strLuceneIndexPath, List<String> lUnused, String strBuzzwordAttName, int iBuzzwordCount,
			boolean bCalculateBuzzwords, String strFrequencyClassAttName, MultiValueHashMap<String, String> hsStaticAttValuePairs, boolean bUnused,
			ParseContext context) throws Exception
	{
		throw new UnsupportedOperationException("filled by the issue 'LuceneIndexCreator and ForesightSourceCrawler'");
	}
}
