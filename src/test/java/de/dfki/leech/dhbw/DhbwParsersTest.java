/*
 * Writes a small thesis corpus, one file per parser form plus one file that fits none, and crawls
 * it once with Leech and an incremental history in @BeforeClass. The entities land in one static
 * CollectingSink that every test reads, so the tests only inspect results and never crawl
 * themselves. byTitle finds a new entity by the start of its title.
 */
package de.dfki.leech.dhbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dfki.km.leech.Leech;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.leech.CollectingSink;
import de.dfki.leech.CollectingSink.Entity;

import java.io.File;
import java.nio.file.Files;

import org.apache.tika.metadata.TikaCoreProperties;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawls one small corpus in a folder named dhbw_thesisCorpus4dynaq with Leech (and a history) and checks what each of
 * the four Dhbw parsers makes of its file
 */
public class DhbwParsersTest
{

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests; filled only by crawl().
	 */
	static CollectingSink sink = new CollectingSink();

	static final String TITLE = TikaCoreProperties.TITLE.getName();

	static final String MODIFIED = TikaCoreProperties.MODIFIED.getName();



	/**
	 * Every file goes below the "dhbw_thesisCorpus4dynaq" folder; the lines are joined with "\n",
	 * with a trailing newline.
	 */
	static void write(String strPath, String... straLines) throws Exception
	{
		File fi = new File(tmp.getRoot(), "dhbw_thesisCorpus4dynaq/" + strPath);
		fi.getParentFile().mkdirs();
		Files.writeString(fi.toPath(), String.join("\n", straLines) + "\n");
	}



	@BeforeClass
	public static void crawl() throws Exception
	{
		// header with a byte order mark; the second line repeats DATUM, KURS and THEMA of the first
		write("stuttgartCSVs/x.csv", "\ufeffTYP;DATUM;KURS;THEMA;ABSTRACT",
				"T3300;2019-07-15 12:00:00;STG-WWI17A;Cloud;This thesis studies how small companies move their software into the cloud and what this costs them.",
				"T3300;2019-07-15 12:00:00;STG-WWI17A;Cloud;another abstract",
				"T2000;2018-01-02 08:00:00;MA-WWI20A;Lager;Diese Arbeit untersucht, wie ein mittelständisches Unternehmen seine Lagerhaltung verbessern kann.");
		// A pipe-separated file; the STANDORT column ("cas" in the first data line) is not what
		// the first entity's dhbw_standort is checked against below.
		write("titleCSVs/y.csv", "BACHELORARBEIT|ERSTELLUNG|KURS|STANDORT|STUDIENGANG",
				"A study of machine learning methods for the prediction of customer behaviour|2018|MA_WWI20A|cas|Informatik",
				"Une étude des méthodes pour la prévision du comportement des clients dans le commerce|2017|KA-TINF15B|KA|Informatik",
				"Eine Untersuchung der Methoden zur Vorhersage des Kundenverhaltens im Handel|2016|MA-WWI16C|MA|Wirtschaft");
		// The folder name carries the values checked in ocrCsvThesisParser: year 2019, site STG,
		// faculty WI, module T3300 and course 20A.
		write("2019-STG-WI-T3300-20A/z.csv", "Thema;Abstract;path2pdf",
				"Optimierung der Lieferkette eines mittelständischen Unternehmens;Abstrakt;/pdfs/z.pdf");
		// This folder name has no course part, so pdfCsvThesisParser expects dhbw_kurs to be null.
		write("2018-MA-TECH-T2000/thesis.pdf.csv", "Robots;This work describes how robots learn to grasp objects in a factory.");
		// a folder and file name that fit neither form: this file gives no entities
		write("misc/w.csv", "Thema;Abstract", "Titel;Text");

		// The history is what lets the repeated line of x.csv, which hashes to the same id, arrive
		// as "processed" instead of "new".
		CrawlerContext crawlerContext = new CrawlerContext().setIncrementalCrawlingHistoryPath(tmp.newFolder("history").getPath());
		new Leech().parse(tmp.getRoot() + "/dhbw_thesisCorpus4dynaq", sink, crawlerContext.createParseContext());
	}



	/**
	 * Searches only the new entities and matches the start of the title, so a processed duplicate
	 * is never returned; a miss fails the test with an AssertionError.
	 */
	static Entity byTitle(String strTitle)
	{
		for (Entity entity : sink.withState("new"))
			if(entity.get(TITLE).startsWith(strTitle)) return entity;
		throw new AssertionError("no entity " + strTitle);
	}



	@Test
	public void crawlGoesOnPastTheBadFolder()
	{
		assertTrue(sink.m_bCrawlFinished);
		// Counts: x.csv gives 2 new and 1 processed, y.csv 3, z.csv 1 and thesis.pdf.csv 1, which
		// makes 7 new, 1 processed and 8 in all, with nothing from misc/w.csv.
		assertEquals(7, sink.withState("new").size());
		assertEquals(1, sink.withState("processed").size());
		assertEquals(8, sink.m_lEntities.size());
		for (Entity entity : sink.m_lEntities)
			assertTrue(!String.valueOf(entity.get("csvSource")).contains("/misc/"));
	}



	@Test
	public void csvThesisParser()
	{
		Entity entity = byTitle("Cloud");
		assertTrue(entity.m_strBody.startsWith("This thesis studies"));
		assertEquals("2019-07-15 12:00:00", entity.get(MODIFIED));
		assertEquals("2019", entity.get("dhbw_jahrabgabe"));
		assertEquals("T3300", entity.get("dhbw_modul"));
		// KURS "STG-WWI17A" yields the course "17A", while DATUM gives both the modified date as
		// written and the year "2019".
		assertEquals("17A", entity.get("dhbw_kurs"));
		assertEquals("en", entity.get("language_detected"));
		assertTrue(entity.get("source").endsWith("stuttgartCSVs/x.csv_0"));
		Entity de = byTitle("Lager");
		assertEquals("de", de.get("language_detected"));
		assertEquals("20A", de.get("dhbw_kurs"));
		assertEquals("2018", de.get("dhbw_jahrabgabe"));
		// same DATUM, KURS and THEMA: the same hashed id, so the repeated line is already processed
		Entity processed = sink.withState("processed").get(0);
		// The repeated line has the same DATUM, KURS and THEMA as the first, so its hashed id is
		// equal.
		assertEquals(entity.get("dataEntityId"), processed.get("dataEntityId"));
		// The id ends in "__" followed by 40 lowercase hex digits.
		assertTrue(entity.get("dataEntityId").matches(".+__[0-9a-f]{40}"));
		assertTrue(!de.get("dataEntityId").equals(entity.get("dataEntityId")));
	}



	@Test
	public void csvThesisTitleParser()
	{
		Entity en = byTitle("A study");
		// ERSTELLUNG "2018" becomes the date "1.1.2018".
		assertEquals("1.1.2018", en.get(MODIFIED));
		assertEquals("2018", en.get("dhbw_jahrabgabe"));
		assertEquals("Informatik", en.get("dhbw_fachbereich"));
		// KURS "MA_WWI20A" gives site MA, course 20A, module T3300 and Master, while the STANDORT
		// column holds "cas", so the site is taken from the course.
		assertEquals("MA", en.get("dhbw_standort"));
		assertEquals("20A", en.get("dhbw_kurs"));
		assertEquals("T3300", en.get("dhbw_modul"));
		assertEquals("Master", en.get("Graduierung"));
		assertEquals("en", en.get("language_detected"));
		Entity fr = byTitle("Une");
		// KURS "KA-TINF15B" gives site KA, course 15B and Bachelor.
		assertEquals("KA", fr.get("dhbw_standort"));
		assertEquals("15B", fr.get("dhbw_kurs"));
		assertEquals("Bachelor", fr.get("Graduierung"));
		assertEquals("fr", fr.get("language_detected"));
		Entity de = byTitle("Eine");
		assertEquals("de", de.get("language_detected"));
		assertEquals("Wirtschaft", de.get("dhbw_fachbereich"));
		assertEquals("1.1.2016", de.get(MODIFIED));
	}



	@Test
	public void ocrCsvThesisParser()
	{
		Entity entity = byTitle("Optimierung");
		assertEquals("Abstrakt", entity.m_strBody);
		// path2pdf replaces the source and leaves it with a single value.
		assertEquals("/pdfs/z.pdf", entity.get("source"));
		assertEquals(1, entity.m_metadata.getValues("source").length);
		// The year 2019 from the folder name sets both the created and the modified date to
		// "1.1.2019".
		assertEquals("1.1.2019", entity.get(TikaCoreProperties.CREATED.getName()));
		assertEquals("1.1.2019", entity.get(MODIFIED));
		assertEquals("2019", entity.get("dhbw_jahrabgabe"));
		assertEquals("STG", entity.get("dhbw_standort"));
		assertEquals("WI", entity.get("dhbw_fachbereich"));
		assertEquals("T3300", entity.get("dhbw_modul"));
		assertEquals("20A", entity.get("dhbw_kurs"));
		assertEquals("de", entity.get("language_detected"));
	}



	@Test
	public void pdfCsvThesisParser()
	{
		Entity entity = byTitle("Robots");
		assertTrue(entity.m_strBody.startsWith("This work describes"));
		assertEquals("1.1.2018", entity.get(MODIFIED));
		assertEquals("2018", entity.get("dhbw_jahrabgabe"));
		assertEquals("MA", entity.get("dhbw_standort"));
		assertEquals("TECH", entity.get("dhbw_fachbereich"));
		assertEquals("T2000", entity.get("dhbw_modul"));
		assertNull(entity.get("dhbw_kurs"));
		assertEquals("en", entity.get("language_detected"));
	}
}
