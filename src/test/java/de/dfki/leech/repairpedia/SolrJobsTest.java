package de.dfki.leech.repairpedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import de.dfki.leech.serviceFactory.UserShoeDumpSolrIndexCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Solr jobs against the Solr stand-in (stubs/solr, built before the tests), started once for the class
 */
public class SolrJobsTest
{

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null if startSolr fails before the process starts, which is why stopSolr checks it.
	 */
	static Process solr;

	/**
	 * Used for every core URL and, in testGroundTruthChecker, as the HTTP proxy port.
	 */
	static int iPort;

	/** The data folder indexed into the repairPedia core; null before */
	static File fiData;

	/** Manufacturer/file name (without .pdf) of the zkf tips; the body is the name */
	static final String[] TIPPS = { "Audi/TIPP 101 - A4 - Bremse quietscht", "Audi/TIPP 102 - A6 - Licht defekt", "BMW/TIPP 103 - X5 - Motor stottert",
			"VW/TIPP 104 - Golf - Tuer klemmt", "VW/TIPP 105 - Polo - Fenster undicht" };



	@BeforeClass
	public static void startSolr() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		File fiLog = tmp.newFile("solr.log");
		// The stub's own classes plus the dependency classpath written to classpath.txt; both
		// exist only after stubs/solr has been built.
		String strCp = "stubs/solr/target/classes" + File.pathSeparator + Files.readString(new File("stubs/solr/target/classpath.txt").toPath()).trim();
		// Arguments are port, conf folder and the two core names; stderr is merged into the log so
		// the ready marker and any startup error land in one file.
		solr = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", strCp, "SolrStandIn", "" + iPort, "src/main/solr/conf", "repairPedia",
				"userShoeDump").redirectErrorStream(true).redirectOutput(fiLog).start();
		// Polls the log every 200 ms for up to 120 s, and fails with the whole log if the process
		// dies or the time runs out.
		for (long lEnd = System.currentTimeMillis() + 120000; !Files.readString(fiLog.toPath()).contains("SOLR READY"); Thread.sleep(200))
			if(!solr.isAlive() || System.currentTimeMillis() > lEnd) fail("Solr stand-in did not start: " + Files.readString(fiLog.toPath()));
	}



	@AfterClass
	public static void stopSolr() throws Exception
	{
		if(solr != null) solr.destroy();
		// Waiting lets the process end and release its log before the class rule deletes the
		// temporary folder.
		if(solr != null) solr.waitFor();
	}



	static String core(String strCore)
	{
		return "http://127.0.0.1:" + iPort + "/solr/" + strCore;
	}



	/**
	 * Returns at most 100 documents keyed by their id field; the tests here expect at most 7.
	 */
	static Map<String, SolrDocument> documents(String strCore) throws Exception
	{
		Map<String, SolrDocument> hsId2Doc = new HashMap<>();
		try (HttpSolrClient client = new HttpSolrClient.Builder(core(strCore)).build())
		{
			for (SolrDocument doc : client.query(new SolrQuery("*:*").setRows(100)).getResults())
				hsId2Doc.put((String) doc.getFieldValue("id"), doc);
		}
		return hsId2Doc;
	}



	/**
	 * Writes a one-page PDF with the text in Helvetica 12 at (50, 700) and a fixed author and
	 * fixed dates, so the metadata assertions have known values.
	 */
	static void pdf(File fiPdf, String strText) throws Exception
	{
		// Creates nested folders such as zkf-tipps/de/Audi.
		fiPdf.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page))
			{
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 12);
				content.newLineAtOffset(50, 700);
				content.showText(strText);
				content.endText();
			}
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setAuthor("maxMuster");
			info.setCreationDate(GregorianCalendar.from(ZonedDateTime.parse("2010-01-01T12:00:00Z")));
			info.setModificationDate(GregorianCalendar.from(ZonedDateTime.parse("2011-01-01T12:00:00Z")));
			doc.save(fiPdf);
		}
	}



	/** Indexes the RepairPedia data folder once (five zkf tips, one ifl_zkf_web file) and returns the core's documents */
	static synchronized Map<String, SolrDocument> repairPedia() throws Exception
	{
		// Builds and indexes only once; synchronized stops two callers from both building the
		// folder.
		if(fiData == null)
		{
			fiData = tmp.newFolder("data");
			for (String strTipp : TIPPS)
				pdf(new File(fiData, "zkf-tipps/de/" + strTipp + ".pdf"), strTipp.replace('/', ' '));
			pdf(new File(fiData, "ifl_zkf_web/merkblatt.pdf"), "Merkblatt Lackierung");
			RepairPediaSolrIndexCreator.main(new String[] { core("repairPedia"), fiData.getPath() });
		}
		// Re-reads the core on every call, even when indexing was skipped.
		return documents("repairPedia");
	}



	@Test
	public void testRepairPedia() throws Exception
	{
		Map<String, SolrDocument> hsId2Doc = repairPedia();
		// Five tips plus the one ifl_zkf_web file.
		assertEquals(6, hsId2Doc.size());
		// Ids start with the data folder's name and continue with the file's path inside it.
		SolrDocument doc = hsId2Doc.get("data/zkf-tipps/de/Audi/TIPP 101 - A4 - Bremse quietscht.pdf");
		// Language, manufacturer, number and type come from the folders and the file name; the
		// author "maxMuster" is expected back as "Max Muster".
		assertEquals(List.of("de"), doc.getFieldValues("dc:language"));
		assertEquals("Audi", doc.getFieldValue("manufacturer_s"));
		assertEquals("101", doc.getFieldValue("sequencenumber_s"));
		assertEquals(List.of("A4"), doc.getFieldValues("automotivetype"));
		assertEquals("zkf-tipps", doc.getFieldValue("doctype_s"));
		assertEquals("TIPP 101 - A4 - Bremse quietscht.pdf", doc.getFieldValue("sourcefilename_s"));
		assertEquals(List.of("2010-01-01T12:00:00Z"), doc.getFieldValues("created"));
		assertEquals(List.of("2011-01-01T12:00:00Z"), doc.getFieldValues("modified"));
		assertEquals(List.of("Max Muster"), doc.getFieldValues("creator"));
		assertEquals(List.of("Audi TIPP 101 - A4 - Bremse quietscht"), doc.getFieldValues("body"));
		// None of these raw PDF metadata keys may be left on any document.
		for (SolrDocument docAny : hsId2Doc.values())
			for (String strRemoved : new String[] { "dc:creator", "meta:author", "Author", "dcterms:created", "Creation-Date", "Last-Modified", "dc:format",
					"X-Parsed-By", "xmpTPg:NPages", "access_permission:can_print" })
				assertFalse(strRemoved, docAny.containsKey(strRemoved));

		SolrDocument docWeb = hsId2Doc.get("data/ifl_zkf_web/merkblatt.pdf");
		assertEquals(List.of("http://downloads.example/index.php?eID=tx_nawsecuredl&u=2803&file=uploads/media/merkblatt.pdf&t=1449334349&hash=HASH_PLACEHOLDER"),
				docWeb.getFieldValues("source"));
		assertEquals("ifl_zkf_web", docWeb.getFieldValue("doctype_s"));
		// The web file lies under no language folder, so it carries no language.
		assertNull(docWeb.getFieldValue("dc:language"));
	}



	@Test
	public void testUserShoeDump() throws Exception
	{
		File fiCsv = tmp.newFile("shoes.csv");
		// Three rows for two users and two shoe types; the last two rows leave LastUsed empty.
		Files.writeString(fiCsv.toPath(), "UserProfileID,ShoeType,ShoeName,UserShoeID,TotalDistance,StartingDistance,LastUpdated,ExaLastModified,LastUsed,IsDefault,"
				+ "ISActive,RetireMessageSent\n" //
				+ "u1,Running,Pegasus,s1,300,10,2015-03-01T10:00:00Z,2015-03-02T10:00:00Z,2015-03-03T10:00:00Z,true,true,false\n"
				+ "u2,Running,Pegasus,s2,450,20,2015-04-01T10:00:00Z,2015-04-02T10:00:00Z,,false,true,false\n"
				+ "u1,Trail,Speedcross,s3,100,0,2015-05-01T10:00:00Z,2015-05-02T10:00:00Z,,false,false,true\n");
		UserShoeDumpSolrIndexCreator.main(new String[] { core("userShoeDump"), fiCsv.getPath() });

		Map<String, SolrDocument> hsId2Doc = documents("userShoeDump");
		// Three entry documents, two user documents and two shoe documents.
		assertEquals(7, hsId2Doc.size());
		// The entry id joins user, "_", ShoeType and ShoeName with a space, "_", then UserShoeID
		// and TotalDistance run together: u1 + "_" + "Running Pegasus" + "_" + "s1" + "300".
		SolrDocument doc = hsId2Doc.get("u1_Running Pegasus_s1300");
		assertEquals(List.of("shoeCsvEntry"), doc.getFieldValues("Content-Type"));
		assertEquals(List.of(300), doc.getFieldValues("TotalDistance_tis"));
		assertEquals(List.of(10), doc.getFieldValues("StartingDistance_tis"));
		assertEquals(List.of("u1"), doc.getFieldValues("UserProfileID_ss"));
		assertEquals(List.of("true"), doc.getFieldValues("IsDefault_ss"));
		// Number columns come back as ints in _tis fields and dates as Date in _tdts fields; the
		// raw column name is not kept.
		assertEquals(List.of(Date.from(Instant.parse("2015-03-03T10:00:00Z"))), doc.getFieldValues("LastUsed_tdts"));
		assertNull(doc.getFieldValue("TotalDistance"));
		// An empty LastUsed cell gives no field at all.
		assertNull(hsId2Doc.get("u2_Running Pegasus_s2450").getFieldValue("LastUsed_tdts"));
		assertTrue(hsId2Doc.containsKey("u1_Trail Speedcross_s3100"));

		SolrDocument docUser = hsId2Doc.get("u1");
		assertEquals(List.of("userProfile"), docUser.getFieldValues("Content-Type"));
		// A user's shoes are listed in CSV row order.
		assertEquals(List.of("Running Pegasus", "Trail Speedcross"), docUser.getFieldValues("shoeId_ss"));
		assertEquals(List.of("s1", "s3"), docUser.getFieldValues("UserShoeID_ss"));
		assertEquals(List.of("Running Pegasus"), hsId2Doc.get("u2").getFieldValues("shoeId_ss"));

		SolrDocument docShoe = hsId2Doc.get("Running Pegasus");
		assertEquals(List.of("shoeProfile"), docShoe.getFieldValues("Content-Type"));
		// The shoe profile sums its entries: 300 + 450 = 750 and 10 + 20 = 30.
		assertEquals(List.of(750), docShoe.getFieldValues("TotalDistance_tis"));
		assertEquals(List.of(30), docShoe.getFieldValues("StartingDistance_tis"));
		assertEquals(List.of("u1", "u2"), docShoe.getFieldValues("UserProfileID_ss"));
		assertEquals(List.of(100), hsId2Doc.get("Trail Speedcross").getFieldValues("TotalDistance_tis"));
	}



	/** TP 3, TN 10, FP 2, FN 1: precision 0.6, recall 0.75, specificity 10/12, accuracy 13/16; all zero adds 0 */
	@Test
	public void testGroundTruthMetricSums()
	{
		// Results build up in a static map across calls, so the sums must start empty.
		GroundTruthChecker.m_hsResultsIndex2Result.clear();
		GroundTruthChecker.updateResult4Line(5, 3, 10, 2, 1);
		// The all-zero line adds nothing to the sums but still counts as a line, so precision 0.6
		// becomes 0.6 / 2 and recall 0.75 becomes 0.375.
		GroundTruthChecker.PrecRecResult result = GroundTruthChecker.updateResult4Line(5, 0, 0, 0, 0);
		assertEquals("for top 5 results:\nmean average precission: " + 0.6 / 2 + "\nmean average recall: 0.375\nmean average true negative rate (specificity): "
				+ 10.0 / 12 / 2 + "\nmean average accuracy: " + 13.0 / 16 / 2 + "\n", result.toString(2));
	}



	/**
	 * Every query returns the five "de" tips, so only the cutoff 5 counts. Line 1: TP 2, FP 3, FN 0, TN 3376; line 2: TP 0,
	 * FP 5, FN 1, TN 3375; line 3 (no expected files): TP 0, FP 5, FN 0, TN 3376; line 4 is incomplete and skipped
	 */
	@Test
	public void testGroundTruthChecker() throws Exception
	{
		repairPedia();
		// The checker reads this fixed absolute path.
		File fiCsv = new File("/home/user/work/repairPedia/zkf-tipps-requests.csv");
		// Skips rather than overwrite a ground truth file that is already there.
		assumeFalse("an existing ground truth file is kept", fiCsv.exists());
		// the topmost of the file and its folders that does not exist yet: all of them are removed at the end
		File fiTop = fiCsv;
		// For example, if only /home/user exists, fiTop ends as /home/user/work and the cleanup
		// removes the CSV, repairPedia and work.
		while (!fiTop.getParentFile().exists())
			fiTop = fiTop.getParentFile();
		// Stdout and the proxy properties are global, so they are saved here and restored in
		// finally.
		PrintStream out = System.out;
		String strHost = System.getProperty("http.proxyHost"), strPort = System.getProperty("http.proxyPort");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			// mkdirs returns false when the folder already exists, hence the isDirectory check.
			assumeTrue("no write access to " + fiCsv, fiCsv.getParentFile().mkdirs() || fiCsv.getParentFile().isDirectory());
			// Tab-separated manufacturer, type, query and ';'-separated expected files; the fourth
			// line has too few columns.
			Files.writeString(fiCsv.toPath(), "Audi\tA4\tBremse quietscht\tTIPP 101 - A4 - Bremse quietscht.pdf;TIPP 102 - A6 - Licht defekt.pdf\n"
					+ "VW\tGolf\tTuer\tfehlt.pdf\nBMW\tX5\tMotor\t\nunvollstaendig\tZeile\n");
			System.setOut(new PrintStream(bytes, true, "UTF-8"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + iPort);
			GroundTruthChecker.m_hsResultsIndex2Result.clear();
			GroundTruthChecker.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
			// System.setProperty throws on a null value, so a property that was unset is cleared
			// instead.
			for (String[] straProp : new String[][] { { "http.proxyHost", strHost }, { "http.proxyPort", strPort } })
				if(straProp[1] == null) System.clearProperty(straProp[0]);
				else System.setProperty(straProp[0], straProp[1]);
			// Deletes upward from the CSV through fiTop; a folder is only removed once it is
			// empty.
			for (File fi = fiCsv; !fi.equals(fiTop.getParentFile()); fi = fi.getParentFile())
				fi.delete();
		}
		String strOut = bytes.toString("UTF-8");
		double dTnr = 3376 / 3379.0 + 3375 / 3380.0 + 3376 / 3381.0, dAccuracy = 3378 / 3381.0 + 3375 / 3381.0 + 3376 / 3381.0;
		assertTrue(strOut, strOut.contains("for top 5 results:\nmean average precission: " + 0.4 / 3 + "\nmean average recall: " + 1.0 / 3
				+ "\nmean average true negative rate (specificity): " + dTnr / 3 + "\nmean average accuracy: " + dAccuracy / 3 + "\n"));
		// With only five tips indexed, no top-10 block is printed.
		assertFalse(strOut, strOut.contains("for top 10"));
	}
}
