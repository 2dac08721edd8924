/*
 * Reads CSV data, optionally unpacked from gzip or from the first zip entry depending on the
 * suffix of the "source" metadata value, and emits each data row as its own data entity. The first
 * row supplies the column names. In each later row, a column whose lower-cased name is a body name
 * becomes the entity text, and every other column becomes metadata, with date columns also copied
 * to the modified property and a domain column also producing a title. One Metadata object is
 * cleared and refilled for every row, so the original Content-Type and source are saved before the
 * loop and added back to each row. Any exception while reading is logged and ends the parse
 * without reaching the caller.
 */
package de.dfki.leech.earlyTrendRadar;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This parser is used to extract the structured data from given messy non atomic extracted csv data sets.
 * 
 */
public class BrandwatchCsvParser extends AbstractParser
{

	/** All attribute names which leads to the content body */
	protected static Set<String> sBodyAttNames = CollectionUtilz.createHashSet("fulltext", "body", "text", "plaintext", "dcdescription");

	/** All attribute names which declare the modified attribute. */
	protected static Set<String> sCopy2ModifiedAttNames = CollectionUtilz.createHashSet("date", "dcdate");

	protected static Set<String> sCopy2AuthorAttNames = CollectionUtilz.createHashSet("dcperson", "dccreator", "dccontributor");

	protected static Set<String> sCopy2TitleAttNames = CollectionUtilz.createHashSet("dctitle");

	protected static Set<String> sCopy2ContentTypeAttNames = CollectionUtilz.createHashSet("dccontenttype");

	protected static Set<String> sCopy2LanguageAttNames = CollectionUtilz.createHashSet("dclanguage");

	/** The static serial uid. */
	private static final long serialVersionUID = -1380648858247346911L;

	/** The supported file types of this parser. */
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
			MediaType.application("vnd.etr.brandwatch_csv"), MediaType.application("vnd.etr.brandwatch_csv_zip"),
			MediaType.application("vnd.etr.brandwatch_csv_gzip"))));

	/**
	 * Demo entry point that crawls a directory with Leech and prints the metadata of every new
	 * entity, ignoring the other callbacks.
	 */
	public static void main(String[] args) throws Exception
	{
		String strSource = "/home/jdoe/mnt/fileserver/EarlyTrendRadar/brandwatch/current";
		Leech leech = new Leech();
		leech.parse(strSource, new DataSinkContentHandlerAdapter()
		{

			public void processErrorData(Metadata metadata)
			{
			}

			public void processModifiedData(Metadata metadata, String strFulltext)
			{
			}

			public void processNewData(Metadata metadata, String strFulltext)
			{
				System.out.println(metadata);
			}

			public void processRemovedData(Metadata metadata)
			{
			}
		}, new ParseContext());
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<MediaType> getSupportedTypes(ParseContext context)
	{
		// The shared unmodifiable set of the plain, zip and gzip media types.
		return SUPPORTED_TYPES;
	}

	/**
	 * {@inheritDoc}
	 */
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException,
			SAXException, TikaException
	{
		// Expects a "source" metadata entry, since a null value would throw here, outside the try
		// block, and reach the caller.
		if(metadata.get("source").endsWith(".gz")) stream = new GZIPInputStream(stream);
		// Only the first zip entry is read, because getNextEntry positions the stream at that
		// entry's start and is not called again.
		if(metadata.get("source").endsWith(".zip")) { ZipInputStream zipStream = new ZipInputStream(stream); zipStream.getNextEntry(); stream = zipStream; }
		// These are saved now because the row loop removes every metadata name before filling it
		// again.
		String strUpperSource = metadata.get("source");
		String strUpperContentType = metadata.get("Content-Type");
		
		try
		{
			// The bytes are decoded as UTF-8, and try-with-resources closes the reader together
			// with the stream it wraps.
			try(CSVReader csvReader = new CSVReader(new InputStreamReader(stream, Charset.forName("UTF-8"))))
			{
				String[] straLine = csvReader.readNext();
				// A file with no rows at all produces no entities.
				if(straLine == null) return;
	
				String[] straColumnNames = straLine.clone();
				// Starts at -1 so the first data row is numbered 0, and the counter is raised
				// before any skip, so a skipped row still uses up its number.
				int iLine = -1;
				while((straLine = csvReader.readNext()) != null)
				{
					iLine++;
					if(straLine.length < 1) continue;
					
					// remove old metadata
					for(String strKey : metadata.names())
						metadata.remove(strKey);
					
					// Stays empty when the row has no body column, and if several body columns
					// exist the last one wins.
					String strBody = "";
					
					// Values are matched to column names by position, so values beyond the header
					// are dropped and a short row simply has fewer attributes.
					for(int i = 0; i < straLine.length && i < straColumnNames.length; i++)
					{
						String strAttName = straColumnNames[i];
						String strValue = straLine[i];
						
						// Only this check ignores case: a "Fulltext" column becomes the body, but
						// a "Date" column is not copied to modified by the check below.
						if(sBodyAttNames.contains(strAttName.toLowerCase()))
							strBody = strValue;
						else
						{
							if(sCopy2ModifiedAttNames.contains(strAttName))
								metadata.add(TikaCoreProperties.MODIFIED.getName(), strValue);

							// For example, domain "example.com" in data row 0 gives the title
							// "example.com#0".
							if("domain".equals(strAttName))
								metadata.add(TikaCoreProperties.TITLE.getName(), strValue + "#" + iLine);

							// Metadata.add appends, so repeated column names give one attribute
							// with several values.
							metadata.add(strAttName, strValue);
						}
					}
					
					metadata.add("Content-Type", strUpperContentType);
					// Each row gets a distinct source, e.g. "in.csv #3" for the fourth data row.
					metadata.add("source", strUpperSource + " #" + iLine);

					// The handler is triggered at once, because the next row clears the shared
					// metadata object.
					SubDataEntityContentHandler subHandler = new SubDataEntityContentHandler(handler, metadata, strBody);
					subHandler.triggerSubDataEntityHandling();
				}
			}
		}
		catch(Exception e)
		{
			// A malformed row or a failing handler stops all later rows, and parse still returns
			// normally.
			LoggerFactory.getLogger(BrandwatchCsvParser.class.getName()).error("Error", e);
		}
	}

}
