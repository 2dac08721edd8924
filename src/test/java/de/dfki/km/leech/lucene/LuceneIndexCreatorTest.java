/*
 * Checks LuceneIndexCreator.createIndex end to end by building an index in a temporary folder and
 * reading every stored document back through readIndex. One test indexes three small text files
 * and checks buzzwords, frequency class and a static attribute. The other crawls a URL list
 * against the server that SiteStandIn starts, with a crawling depth taken from a CrawlerContext.
 * SiteStandIn.stop runs in finally so the proxy properties it changed are restored even when an
 * assertion fails.
 */
package de.dfki.km.leech.lucene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.leech.SiteStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexCreatorTest
{

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();



	static TreeMap<String, Document> readIndex(File fiIndex) throws Exception
	{
		TreeMap<String, Document> hsId2Doc = new TreeMap<>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(fiIndex.toPath())))
		{
			for (int i = 0; i < reader.maxDoc(); i++)
			{
				Document doc = reader.storedFields().document(i);
				hsId2Doc.put(doc.get(LuceneIndexCreator.ID).replaceFirst(".*/", ""), doc);
			}
		}
		return hsId2Doc;
	}



	/**
	 * Totals over the index: apple 5, banana 2, cherry 2, date 1 ("the" is a stop word), so the word classes are 0, 1, 1,
	 * 2. idf (docCount 3): apple 1, banana 1 + ln(4/3), cherry and date 1 + ln 2
	 */
	@Test
	public void testBuzzwordsAndFrequencyClass() throws Exception
	{
		File fiDocs = m_tmp.newFolder("docs");
		Files.writeString(new File(fiDocs, "a.txt").toPath(), "The apple apple apple banana");
		Files.writeString(new File(fiDocs, "b.txt").toPath(), "apple cherry cherry");
		Files.writeString(new File(fiDocs, "c.txt").toPath(), "apple banana date");
		File fiIndex = m_tmp.newFolder("index");
		MultiValueHashMap<String, String> hsStatic = new MultiValueHashMap<>();
		hsStatic.add("corpus", "fruit");

		// The field names "bw" and "fc" and the count 2 are the values the assertions read back
		// below; the single "corpus" entry of hsStatic is expected on every document.
		LuceneIndexCreator.createIndex(CollectionUtilz.createLinkedList(fiDocs.getPath()), fiIndex.getPath(), null, "bw", 2, true, "fc", hsStatic, false, null);

		TreeMap<String, Document> hsDocs = readIndex(fiIndex);
		assertEquals("[a.txt, b.txt, c.txt]", hsDocs.keySet().toString());
		// Rows pair with a.txt, b.txt and c.txt in that order, because the TreeMap iterates its
		// keys alphabetically.
		String[][] straaBuzzwords = { { "apple", "banana" }, { "cherry", "apple" }, { "date", "banana" } };
		// Compared with a tolerance of 1e-9, since the classes are read back as doubles from a
		// numeric field.
		double[] daClasses = { 1 / 4d, 2 / 3d, 3 / 3d };
		int i = 0;
		for (Document doc : hsDocs.values())
		{
			assertArrayEquals(straaBuzzwords[i], doc.getValues("bw"));
			assertEquals(daClasses[i++], doc.getField("fc").numericValue().doubleValue(), 1e-9);
			assertEquals("fruit", doc.get("corpus"));
		}
	}



	/**
	 * ForesightSourceCrawler's call against the site stand-in: URL list -> journal page -> its two articles
	 */
	@Test
	public void testForesightCall() throws Exception
	{
		// Must come before the crawl: start sets the http proxy properties so the crawl's requests
		// go to the local server process.
		SiteStandIn.start();
		try
		{
			File fiList = m_tmp.newFile("foresight.urlList");
			Files.writeString(fiList.toPath(), "http://sim.sagepub.com/content/90/1.toc\n");
			File fiIndex = m_tmp.newFolder("index");
			MultiValueHashMap<String, String> hsStatic = new MultiValueHashMap<>();
			hsStatic.add("dynaqCategory", "foresight");
			hsStatic.add("dynaqCategory", "Themenfeld 1");

			// Crawling depth 2 is passed through the ParseContext; the buzzword count 7 is the
			// length checked for each document below.
			LuceneIndexCreator.createIndex(CollectionUtilz.createLinkedList(fiList.getPath()), fiIndex.getPath(), null, "buzzwords", 7, true, "documentFrequencyClass",
					hsStatic, false, new CrawlerContext().setCrawlingDepth(2).createParseContext());

			TreeMap<String, Document> hsDocs = readIndex(fiIndex);
			// Keys come from readIndex's stripping of the IDs, and their order is the TreeMap's
			// string order.
			assertEquals("[17.refs, 3.abstract]", hsDocs.keySet().toString());
			for (Document doc : hsDocs.values())
			{
				// "dynaqCategory" was added twice to the multi-value map, so each document must
				// carry both values in insertion order.
				assertArrayEquals(new String[] { "foresight", "Themenfeld 1" }, doc.getValues("dynaqCategory"));
				assertEquals(7, doc.getValues("buzzwords").length);
				assertNotNull(doc.getField("documentFrequencyClass").numericValue());
			}
		}
		finally
		{
			SiteStandIn.stop();
		}
	}
}
