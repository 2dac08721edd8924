/*
 * Builds three search indices one after another, each from its own numbered URL list file into its
 * own numbered index directory, crawling with depth 2 and tagging every run with static category
 * values; the total run time is logged once all three finish.
 */
package de.dfki.leech.foresight;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.lucene.LuceneIndexCreator;

public class ForesightSourceCrawler
{
    public static void main(String[] args) throws Exception
    {
        long lStartTime = System.currentTimeMillis();
                
        // i is zero-based while file names, directories and labels use i+1, so i = 0 reads list 1
        // and fills index 1.
        for(int i = 0; i<3; i++)
        {
            String strSourcesFile = "/home/exampleuser/projectz/leechprojects/foresightSources_Themenfeld" + (i+1) + ".urlList";
            String strIndexPath = "/home/exampleuser/work/foresight/index_themenfeld" + (i+1) + "v3";        

            MultiValueHashMap<String, String> hsStaticAttValuePairs = new MultiValueHashMap<String, String>();
            // One key holds two values, e.g. for i = 2 these are 'foresight' and 'Themenfeld 3'.
            hsStaticAttValuePairs.add("dynaqCategory", "foresight");
            hsStaticAttValuePairs.add("dynaqCategory", "Themenfeld " + (i+1));

            LuceneIndexCreator.cyclicReportTime = 1000 * 60 * 30;

            LuceneIndexCreator.createIndex(CollectionUtilz.createLinkedList(strSourcesFile), strIndexPath, null, "buzzwords", 7, true, "documentFrequencyClass", hsStaticAttValuePairs, false, new CrawlerContext().setCrawlingDepth(2).createParseContext());
        }

        StopWatch.stopAndLogDistance(lStartTime, ForesightSourceCrawler.class);
    }
}
