/*
 * Runs each early trend radar parser by crawling a file whose name ends in that parser's type,
 * written gzipped or zipped as its name says. Every crawl must yield only new entities. The checks
 * cover attribute mapping, date normalisation to 17 digits, snippets, source naming for zipped CSV
 * rows, and one parser type run on eight threads at once.
 */
package de.dfki.leech.earlyTrendRadar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.dfki.km.leech.Leech;
import de.dfki.leech.CollectingSink;
import de.dfki.leech.CollectingSink.Entity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The early trend radar jobs, each run through Leech.parse of a file that is named as its type says
 */
public class EarlyTrendRadarParsersTest
{

	/**
	 * Tika property names used as metadata keys in the assertions.
	 */
	static final String MODIFIED = TikaCoreProperties.MODIFIED.getName(), TITLE = TikaCoreProperties.TITLE.getName();

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();



	/** Writes the text to a new file: gzipped for a ".gz" name, as the only entry of a zip for a ".zip" name */
	protected String write(String strName, String strText) throws IOException
	{
		// The gzip or zip stream wraps the file stream, so closing osData in the try block
		// finishes the compressed data and closes the file.
		File fi = new File(m_tmp.getRoot(), strName);
		OutputStream os = new FileOutputStream(fi);
		if(strName.endsWith(".gz")) os = new GZIPOutputStream(os);
		if(strName.endsWith(".zip"))
		{
			ZipOutputStream zos = new ZipOutputStream(os);
			// The single entry must be opened before any bytes are written to the zip stream.
			zos.putNextEntry(new ZipEntry("data"));
			os = zos;
		}
		try (OutputStream osData = os)
		{
			// Single quotes become double quotes, so JSON can be written in Java literals without
			// escaping.
			osData.write(strText.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		}
		return fi.getPath();
	}



	/** Crawls the source and returns its entities, checking that all of them are new */
	protected List<Entity> crawl(String strSource) throws IOException
	{
		// Fails if any entity arrives with a state other than "new".
		CollectingSink sink = new CollectingSink();
		new Leech().parse(strSource, sink);
		assertEquals(sink.m_lEntities.size(), sink.withState("new").size());
		return sink.m_lEntities;
	}



	@Test
	public void baseJson() throws IOException
	{
		// The record shows the mapping: "doc-type:conferenceObject" becomes "conference object"
		// and "123" is dropped, "ceu" becomes "eu", and "2015-03-04" becomes "20150304000000000".
		// A bare "2014" gives no date, and "4 Maja 2015" gives "20150504000000000".
		List<Entity> l = crawl(write("a.base.json.gz", "{'response':{'docs':[{'dccreator':['Ann'],'dctitle':'T','dcdocid':'d1','dcdescription':'" + "x".repeat(400)
				+ "','dctype':['doc-type:conferenceObject','123'],'dccontinent':'ceu','dcdate':'2015-03-04'},{'dcdate':'2014'},{'dcdate':'4 Maja 2015'}]}}"));
		assertEquals(3, l.size());
		Entity e = l.get(0);
		assertEquals("Ann", e.get(TikaCoreProperties.CREATOR.getName()));
		assertEquals("T", e.get(TITLE));
		assertEquals("d1", e.get("dataEntityId"));
		// A description of 400 characters becomes a 350-character snippet: 347 characters and
		// "...". The body keeps all 400.
		assertEquals("x".repeat(347) + "...", e.get("snippet"));
		assertEquals(400, e.m_strBody.length());
		assertArrayEquals(new String[] { "conference object" }, e.m_metadata.getValues("globalSource"));
		assertEquals("eu", e.get("continentCode"));
		assertEquals("20150304000000000", e.get(MODIFIED));
		assertNull(l.get(1).get(MODIFIED));
		assertEquals("20150504000000000", l.get(2).get(MODIFIED));
	}



	@Test
	public void brandwatchJson() throws IOException
	{
		// The zip holds two records; the second has only a url.
		List<Entity> l = crawl(write("a.bw.json.zip",
				"[{'url':'http://www.x.org/a','date':'2015-03-04T10:11:12','domain':'www.x.org','author':'Bob','fulltext':'hi','continentCode':'n-a'},{'url':'http://x.org/b'}]"));
		assertEquals(2, l.size());
		Entity e = l.get(0);
		for (String strAtt : new String[] { MODIFIED, "date" })
			assertEquals("20150304000000000", e.get(strAtt));
		for (String strAtt : new String[] { "source", "dataEntityId", "sourceUrl" })
			assertEquals("http://www.x.org/a", e.get(strAtt));
		assertEquals("x.org", e.get("globalSource"));
		assertEquals("Bob", e.get(TikaCoreProperties.CREATOR.getName()));
		assertEquals("hi", e.m_strBody);
		assertEquals("na", e.get("continentCode"));
	}



	@Test
	public void brandwatchJsonOnSeveralThreads() throws Exception
	{
		// each thread parses with its own parser instance; all entries must keep their own date
		StringBuilder sb = new StringBuilder("[");
		// Entry i gets year 2000 + i % 20, month 1 + i % 9 and day 10 + i % 10. For i = 23 that
		// gives "2003-06-13", expected as "20030613000000000".
		for (int i = 0; i < 400; i++)
			sb.append(i == 0 ? "" : ",").append("{'url':'u").append(i).append("','date':'").append(2000 + i % 20).append("-0").append(1 + i % 9).append("-1").append(i % 10).append("'}");
		byte[] baJson = sb.append(']').toString().replace('\'', '"').getBytes(StandardCharsets.UTF_8);
		List<CollectingSink> lSinks = new ArrayList<>();
		List<Thread> lThreads = new ArrayList<>();
		for (int t = 0; t < 8; t++)
		{
			CollectingSink sink = new CollectingSink();
			lSinks.add(sink);
			lThreads.add(new Thread(() -> {
				Metadata metadata = new Metadata();
				metadata.set("source", "a.bw.json");
				sink.setMetaData(metadata);
				try
				{
					// Each thread creates its own parser and sink, so a mixed-up date would show
					// that the parser instances share state.
					new BrandwatchJsonParser().parse(new ByteArrayInputStream(baJson), sink, metadata, new ParseContext());
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}));
		}
		for (Thread thread : lThreads)
			thread.start();
		for (Thread thread : lThreads)
			thread.join();
		for (CollectingSink sink : lSinks)
		{
			assertEquals(400, sink.m_lEntities.size());
			// The expected string is built the same way as the input date, with the month's
			// leading "0", the day's leading "1" and nine zeros appended.
			for (int i = 0; i < 400; i++)
				assertEquals("" + (2000 + i % 20) + "0" + (1 + i % 9) + "1" + i % 10 + "000000000", sink.m_lEntities.get(i).get(MODIFIED));
		}
	}



	@Test
	public void brandwatchCsv() throws IOException
	{
		String strCsv = "domain,date,TEXT,author\nx.org,2015-03-04,hi,Bob\ny.org,2015-03-05,ho,Al\n";
		write("a.bw.csv", strCsv);
		String strZip = write("b.bw.csv.zip", strCsv);
		// Crawls the whole folder: the plain a.bw.csv and the zipped b.bw.csv.zip give two
		// entities each, four in all. The last entity is the zip's second row.
		List<Entity> l = crawl(m_tmp.getRoot().getPath());
		assertEquals(4, l.size());
		// The title is the domain and the row index, joined by "#".
		assertEquals("x.org#0", l.get(0).get(TITLE));
		Entity e = l.get(3);
		assertEquals("y.org#1", e.get(TITLE));
		// A zipped row's source is the zip file's URI, a space and "#" with the row index.
		assertEquals(new File(strZip).toURI() + " #1", e.get("source"));
		assertEquals("2015-03-05", e.get(MODIFIED));
		assertEquals("Al", e.get("author"));
		assertEquals("ho", e.m_strBody);
	}



	@Test
	public void epoJson() throws IOException
	{
		// The first document has two dates, 20140102 and 20130501, and its expected date is
		// 20130501, the second and earlier one. The second "exchange-document" is a one-element
		// array and still gives one entity.
		List<Entity> l = crawl(write("a.epo.json", "{'ops:world-patent-data':{'ops:biblio-search':{'ops:search-result':{'exchange-documents':[{'exchange-document':{'@family-id':'1',"
				+ "'bibliographic-data':{'publication-reference':{'document-id':[{'date':{'$':'20140102'}},{'date':{'$':'20130501'}}]}},'abstract':{'p':{'$':'abs'}}}},"
				+ "{'exchange-document':[{'@family-id':'2','bibliographic-data':{'invention-title':{'$':'T2'}}}]}]}}}}"));
		assertEquals(2, l.size());
		Entity e = l.get(0);
		assertEquals("1", e.get("dataEntityId"));
		for (String strAtt : new String[] { MODIFIED, "date", "dataEntityContentFingerprint" })
			assertEquals("20130501", e.get(strAtt));
		// The abstract's "p" text becomes the body.
		assertEquals("abs", e.m_strBody);
		e = l.get(1);
		assertEquals("2", e.get("dataEntityId"));
		assertEquals("T2", e.get(TITLE));
		// A document without publication dates gets no modified date.
		assertNull(e.get(MODIFIED));
	}
}
