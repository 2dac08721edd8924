/*
 * Crawls each foresight publisher job with Leech against a local server process that SiteStandIn
 * starts once for the class and stops afterwards. Entities are found by the start of their source
 * URL and checked for date, title, body start, creators and reference authors. Two tests use one
 * incremental history across two crawls; one calls the result-list parser directly through a
 * URLStreamProvider.
 */
package de.dfki.leech.foresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.km.leech.Leech;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.io.URLStreamProvider;
import de.dfki.leech.CollectingSink;
import de.dfki.leech.CollectingSink.Entity;
import de.dfki.leech.SiteStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.mail.URLName;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawls each foresight job with Leech against the publisher site stand-in (stubs/sites), started once for the class;
 * Jsoup reaches it through the proxy setting, ScienceDirect (HtmlUnit) in local form
 */
public class ForesightParsersTest
{

	/**
	 * Static so the history folder can be created inside a test while the rule lives for the whole
	 * class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String SPRINGER = "http://rd.springer.com/";

	/**
	 * The search URL for which springerResultListCsv and springerResultList expect two items.
	 */
	static final String SEARCH = "http://link.springer.com/search?query=AND+multiscale";



	/**
	 * Starts one server process and sets the proxy properties once, before all tests.
	 */
	@BeforeClass
	public static void startSites() throws Exception
	{
		SiteStandIn.start();
	}



	@AfterClass
	public static void stopSites()
	{
		// Also clears the proxy properties, or restores them to their values before start.
		SiteStandIn.stop();
		// SpringerLinkDocumentParser appends the reference authors to cites.txt in the working directory
		new File("cites.txt").delete();
	}



	/** Crawls the sources in one Leech crawl and returns the sink, after checking that only new entities arrived */
	static CollectingSink crawl(ParseContext context, String... straSources) throws Exception
	{
		// All sources are crawled in one call with the same sink and context.
		CollectingSink sink = new CollectingSink();
		new Leech().parse(straSources, sink, context);
		assertEquals(sink.m_lEntities.size(), sink.withState("new").size());
		return sink;
	}



	/** The entity whose source starts with the given string */
	static Entity bySource(CollectingSink sink, String strSource)
	{
		// Returns the first entity whose source has the given prefix; a miss fails the test.
		for (Entity entity : sink.m_lEntities)
			if(entity.get("source").startsWith(strSource)) return entity;
		throw new AssertionError("no entity " + strSource);
	}



	/**
	 * A null title skips the title check, the body is trimmed before the prefix test, and
	 * containsAll allows creators beyond those listed. Each assertion message shows the body or
	 * the creator list on failure.
	 */
	static void check(Entity entity, String strModified, String strTitle, String strBodyStart, String... straCreators)
	{
		assertEquals(strModified, entity.get(TikaCoreProperties.MODIFIED.getName()));
		if(strTitle != null) assertEquals(strTitle, entity.get(TikaCoreProperties.TITLE.getName()));
		assertTrue(entity.m_strBody, entity.m_strBody.trim().startsWith(strBodyStart));
		List<String> lCreators = Arrays.asList(entity.m_metadata.getValues(TikaCoreProperties.CREATOR.getName()));
		assertTrue(lCreators.toString(), lCreators.containsAll(Arrays.asList(straCreators)));
	}



	static List<String> values(Entity entity, String strKey)
	{
		return Arrays.asList(entity.m_metadata.getValues(strKey));
	}



	@Test
	public void sagePub() throws Exception
	{
		// TOC -> abstract page (its .refs page shows the login box) and a .refs page seen without login; an abstract
		// page whose reference authors come from its .refs page
		String strSim = "http://sim.sagepub.com/content/90/1";
		// Two sources in one crawl give three entities: two from the table of contents and one
		// from the erg abstract page.
		CollectingSink sink = crawl(new ParseContext(), strSim + ".toc", "http://erg.sagepub.com/content/17/3/14.abstract");
		assertEquals(3, sink.m_lEntities.size());
		Entity entity = bySource(sink, strSim + "/3.abstract");
		check(entity, "January 2014", "Agent-based simulation of pedestrian flows in train stations", "Crowded train stations slow down travellers",
				"Laura Becker", "Tom Wright");
		assertEquals(null, entity.get("referenceAuthor"));
		entity = bySource(sink, strSim + "/17.refs");
		check(entity, "November 26, 2013", "A multiscale model of traffic congestion", "Traffic congestion arises", "Mei Chen");
		// The .refs page gives its reference authors directly.
		assertEquals(Arrays.asList("Peter Olsen"), values(entity, "referenceAuthor"));
		entity = bySource(sink, "http://erg.sagepub.com/content/17/3/14.abstract");
		check(entity, "July 2009", "Designing Alarms for Control Rooms", "Operators in control rooms receive hundreds of alarms", "Sarah Miller",
				"David Young");
		// For this abstract page, the reference authors come from its .refs page, as the comment
		// above says.
		assertTrue(values(entity, "referenceAuthor").containsAll(Arrays.asList("Woods D. D.", "Endsley M. R.")));
	}



	@Test
	public void scienceDirect() throws Exception
	{
		// Built from SiteStandIn.port, which start sets, so it is only valid after startSites has
		// run.
		String strSite = "http://127.0.0.1:" + SiteStandIn.port + "/www.sciencedirect.com/science/";
		CollectingSink sink = crawl(new ParseContext(), strSite + "journal/1569190X/33");
		assertEquals(1, sink.m_lEntities.size());
		check(bySource(sink, strSite + "article/pii/S1569190X11001973"), "April 2013", "Multiscale modeling and simulation of manufacturing systems", "Manufacturing systems are shaped by processes",
				"Anna Schmidt", "Marc Dubois");
	}



	@Test
	public void siam() throws Exception
	{
		CollectingSink sink = crawl(new ParseContext(), "http://epubs.siam.org/toc/mmsubt/12/3");
		assertEquals(1, sink.m_lEntities.size());
		Entity entity = bySource(sink, "http://epubs.siam.org/doi/ref/10.1137/09074557X");
		check(entity, "02 May 2014", "Homogenization of Elastic Composites with Random Microstructure", "We study the effective elastic properties",
				"Jan Novak", "Elena Rossi");
		// Two reference authors; the first value may be either name, so the check accepts both.
		assertEquals(2, values(entity, "referenceAuthor").size());
		assertTrue(entity.get("referenceAuthor").matches("(T\\. Y\\. Hou|A\\. Bensoussan).*"));

		// a page with a single abstract section
		Metadata metadata = new Metadata();
		// A source under the "doi/ref/" path, like the crawled SIAM entity above.
		metadata.set("source", "http://epubs.siam.org/doi/ref/1");
		sink = new CollectingSink();
		sink.setMetaData(metadata);
		// The HTML uses single-quoted attributes and plain ASCII, so the default charset of
		// getBytes does not matter.
		new SiamDocumentParser().parse(new ByteArrayInputStream("<div class='abstractSection'><p>Abstract</p></div>".getBytes()), sink, metadata, new ParseContext());
		assertEquals(1, sink.withState("new").size());
	}



	@Test
	public void springerJournal() throws Exception
	{
		CollectingSink sink = crawl(new ParseContext(), SPRINGER + "journal/12273/7/6/page/1");
		assertEquals(2, sink.m_lEntities.size());
		// the PDF becomes the source and its text the body; its metadata joins the page's
		Entity entity = bySource(sink, SPRINGER + "content/pdf/10.1007/s12273-014-0184-5.pdf");
		check(entity, "2014-12-01", "A coupled multizone and CFD model for natural ventilation", "A coupled multizone and CFD model",
				"Yi Zhang", "Wei Liu", "Yi Zhang; Wei Liu");
		assertTrue(entity.m_strBody.contains("Natural ventilation saves energy in large atria."));
		// Both the page and the PDF give a title, so the entity keeps two title values.
		assertEquals(2, values(entity, TikaCoreProperties.TITLE.getName()).size());
		assertEquals("2014-10-15T09:00:00Z", entity.get(TikaCoreProperties.CREATED.getName()));
		assertEquals("1", entity.get("xmpTPg:NPages"));
		assertEquals(2, values(entity, "referenceAuthor").size());
		assertTrue(values(entity, "referenceAuthor").containsAll(Arrays.asList("Hensen J. L. M., Lamberts R.", "Axley J.")));
		// no PDF: the abstract is the body
		check(bySource(sink, SPRINGER + "article/10.1007/s12273-014-0185-4"), "2014-12-01", "Calibration of building energy models with measured data",
				"Building energy models often miss the measured consumption", "Lena Hoffmann");
	}



	@Test
	public void springerResultListCsv() throws Exception
	{
		// A fresh history folder, and the same context for both crawls, so the second crawl sees
		// what the first recorded.
		ParseContext context = new CrawlerContext().setIncrementalCrawlingHistoryPath(tmp.newFolder().getPath()).createParseContext();
		CollectingSink sink = crawl(context, SEARCH);
		assertEquals(2, sink.m_lEntities.size());
		Entity entity = bySource(sink, SPRINGER + "content/pdf/10.1007/s12273-014-0184-5.pdf");
		check(entity, "2014-12-01", null, "A coupled multizone and CFD model", "Yi Zhang", "Wei Liu");
		assertEquals("Article", entity.get("Item Type"));
		entity = bySource(sink, SPRINGER + "article/10.1007/s12273-014-0185-4");
		check(entity, "2014-12-01", "Calibration of building energy models with measured data", "Building energy models often miss", "Lena Hoffmann");
		// Exactly one creator here, where check alone would allow more.
		assertEquals(Arrays.asList("Lena Hoffmann"), values(entity, TikaCoreProperties.CREATOR.getName()));

		// the items are in the history now: the second crawl emits none again
		assertEquals(0, crawl(context, SEARCH).m_lEntities.size());
	}



	@Test
	public void springerResultList() throws Exception
	{
		// not registered (the CSV parser holds the search type): called directly on the search page
		ParseContext context = new ParseContext();
		URLName url = new URLName(SEARCH);
		URLStreamProvider provider = URLStreamProvider.getURLStreamProvider(url);
		// addFirstMetadata fills the metadata before getStream opens the URL, and the sink is
		// given that same object.
		Metadata metadata = provider.addFirstMetadata(url, new Metadata(), context);
		CollectingSink sink = new CollectingSink();
		sink.setMetaData(metadata);
		// try-with-resources closes the page stream after parsing.
		try (InputStream is = provider.getStream(url, metadata, context))
		{
			new SpringerLinkResultListParser().parse(is, sink, metadata, context);
		}
		// one item from each of the two result pages
		assertEquals(2, sink.withState("new").size());
		bySource(sink, SPRINGER + "content/pdf/10.1007/s12273-014-0184-5.pdf");
		assertEquals("Lena Hoffmann", bySource(sink, SPRINGER + "article/10.1007/s12273-014-0185-4").get(TikaCoreProperties.CREATOR.getName()));
	}
}
