/*
 * Runs the crawler core on small files written into a temporary folder and checks the results
 * through CollectingSink. Covered are CSV lines, new, unmodified, modified and removed states
 * across repeated crawls with one history, JSON export, the order of the detection rules, and the
 * JSON base parser called directly.
 */
package de.dfki.leech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dfki.km.leech.Leech;
import de.dfki.km.leech.config.CrawlerContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * The jobs of the crawler core as Leech joins the project parsers: CSV lines, incremental history, JSON export, detection
 * and the JSON base parser
 */
public class CrawlerCoreTest
{

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();



	/**
	 * Creates the missing parent folders first, so nested names such as "data/a.txt" can be
	 * written.
	 */
	protected File write(String strPath, String strContent) throws Exception
	{
		File fiFile = new File(m_tmp.getRoot(), strPath);
		fiFile.getParentFile().mkdirs();
		Files.writeString(fiFile.toPath(), strContent);
		return fiFile;
	}



	@Test
	public void csvLinesBecomeEntities() throws Exception
	{
		File fiCsv = write("people.csv", "name,age\nalice,30\nbob\ncarol,40\n");
		CollectingSink sink = new CollectingSink();
		new Leech().parse(fiCsv.getAbsolutePath(), sink);

		assertEquals(2, sink.m_lEntities.size());
		CollectingSink.Entity carol = sink.m_lEntities.get(1);
		assertEquals("carol", carol.get("name"));
		assertEquals("40", carol.get("age"));
		assertEquals(fiCsv.toURI() + "_2", carol.get("dataEntityId"));
		assertTrue(sink.m_bCrawlFinished);
	}



	@Test
	public void historyTellsUnmodifiedModifiedAndRemoved() throws Exception
	{
		File fiA = write("data/a.txt", "first text");
		File fiB = write("data/b.txt", "second text");
		// One ParseContext, and with it one history path, is reused for all three crawls below, so
		// each crawl compares against what the previous one recorded.
		ParseContext context = new CrawlerContext().setIncrementalCrawlingHistoryPath(m_tmp.getRoot() + "/history").createParseContext();
		String strDir = fiA.getParent();

		CollectingSink sink = new CollectingSink();
		new Leech().parse(strDir, sink, context);
		assertEquals(2, sink.withState("new").size());
		// Takes the first entity to be a.txt, so this relies on a.txt being crawled before b.txt.
		assertEquals("first text", sink.m_lEntities.get(0).m_strBody);

		sink = new CollectingSink();
		new Leech().parse(strDir, sink, context);
		assertEquals(2, sink.withState("unmodified").size());

		Files.writeString(fiA.toPath(), "changed text");
		// Moves the modification time 5000 ms forward, so it surely differs from the time recorded
		// in the first crawl even on a file system with coarse timestamps.
		fiA.setLastModified(fiA.lastModified() + 5000);
		fiB.delete();
		sink = new CollectingSink();
		new Leech().parse(strDir, sink, context);
		assertEquals("changed text", sink.withState("modified").get(0).m_strBody);
		assertEquals(fiB.toURI().toString(), sink.withState("removed").get(0).get("dataEntityId"));
		// Exactly one modified and one removed entity; nothing else arrives in the third crawl.
		assertEquals(2, sink.m_lEntities.size());
	}



	@Test
	public void toJsonWritesOneObjectPerNewEntity() throws Exception
	{
		File fiCsv = write("people.csv", "name,age\nalice,30\ncarol,40\n");
		String strJson = m_tmp.getRoot() + "/out.json";
		new Leech().parse(fiCsv.getAbsolutePath(), new ToJsonContentHandler(strJson));

		JsonArray array = JsonParser.parseString(Files.readString(new File(strJson).toPath())).getAsJsonArray();
		assertEquals(2, array.size());
		assertEquals("alice", array.get(0).getAsJsonObject().get("name").getAsString());
		// CSV entities have no body, and the export writes that body as a JSON null.
		assertTrue(array.get(0).getAsJsonObject().get("body").isJsonNull());
	}



	/**
	 * Passes a null stream, so only the resourceName in the metadata can decide the type; a null
	 * name leaves the metadata empty.
	 */
	protected String detect(String strResourceName) throws Exception
	{
		Metadata metadata = new Metadata();
		if(strResourceName != null) metadata.set("resourceName", strResourceName);
		return new LeechProjectsDetector().detect(null, metadata).toString();
	}



	@Test
	public void detectorRulesInOrder() throws Exception
	{
		String strCorpus = "/d/dhbw_thesisCorpus4dynaq/";
		// In the same "2018-MA-T-T2000" folder a ".pdf.csv" name gives the pdfcsv type while a
		// plain ".csv" gives the ocrcsv type, so the pdf rule must be tried before the ocr rule.
		assertEquals("application/vnd.dhbw.thesis_pdfcsv", detect(strCorpus + "2018-MA-T-T2000/x.pdf.csv"));
		assertEquals("application/vnd.dhbw.thesis_csv", detect(strCorpus + "stuttgartCSVs/a.csv"));
		assertEquals("application/vnd.dhbw.thesis_title_csv", detect(strCorpus + "titleCSVs/a.csv"));
		assertEquals("application/vnd.dhbw.thesis_ocrcsv", detect(strCorpus + "2018-MA-T-T2000/a.csv"));
		assertEquals("application/vnd.fs.sagepubdocument", detect("http://erg.sagepub.com/content/17/3/14.abstract"));
		// With no resourceName no rule fits, and the detector falls back to
		// application/octet-stream.
		assertEquals(MediaType.OCTET_STREAM.toString(), detect(null));
	}



	@Test
	public void jsonArrayElementsBecomeEntitiesWithMappedAndNearValues() throws Exception
	{
		AbstractJsonParser parser = new AbstractJsonParser();
		// The path "$[*].a.b" takes a.b of each array element and stores it under the name
		// "mapped".
		parser.getPath2AttNameMappings().add("$[*].a.b", "mapped");
		String strJson = "[{\"x\":\"1\",\"a\":{\"b\":\"deep\",\"c\":\"far\"}},{\"x\":\"2\",\"body\":\"text\"}]";
		Metadata metadata = new Metadata();
		metadata.set("source", "file:/x.json");
		CollectingSink sink = new CollectingSink();
		// The sink is given the same Metadata object that is passed to parse below, which is the
		// object the sink takes its metadata from.
		sink.setMetaData(metadata);

		parser.parse(new ByteArrayInputStream(strJson.getBytes(StandardCharsets.UTF_8)), sink, metadata, new ParseContext());

		List<CollectingSink.Entity> lEntities = sink.m_lEntities;
		assertEquals(2, lEntities.size());
		assertEquals("1", lEntities.get(0).get("x"));
		assertEquals("deep", lEntities.get(0).get("mapped"));
		// The unmapped nested value a.c does not become an attribute, while the top-level "x"
		// does.
		assertNull(lEntities.get(0).get("c"));
		// Metadata set before parsing, such as "source", is carried into every entity.
		assertEquals("file:/x.json", lEntities.get(0).get("source"));
		// A top-level "body" value becomes the entity's full text instead of an attribute.
		assertEquals("text", lEntities.get(1).m_strBody);
	}
}
