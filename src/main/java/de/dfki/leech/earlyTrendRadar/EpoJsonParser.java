/*
 * Parses EPO patent search results in JSON and extracts every exchange document below the
 * search-result path. Every mapping is registered twice, once for an exchange-document given as a
 * single object and once for one given as an array, so both shapes yield the same attributes. A
 * document can carry several publication dates. handleMetadata sorts them numerically and writes
 * only the lowest to modified, date and the content fingerprint. It always passes the record on to
 * the superclass, whether it returns early or fails.
 */
package de.dfki.leech.earlyTrendRadar;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.sax.CrawlReportContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;
import de.dfki.leech.AbstractJsonParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 * Parser for EPO patent search results in JSON format. Each exchange document of the search result is extracted as an own data entity.
 */
public class EpoJsonParser extends AbstractJsonParser
{

	/** The static serial uid. */
	private static final long serialVersionUID = 2872726190507335529L;

	/** The supported file types of this parser. */
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
			MediaType.application("vnd.etr.epo_gzip"), MediaType.application("vnd.etr.epo"))));

	/**
	 * Keys are the full JSON paths as written, and the value lists name the attributes each path
	 * fills.
	 */
	protected static MultiValueHashMap<String, String> hsPath2AttName = new MultiValueHashMap<String, String>();

	static
	{
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@country", "country");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@country", "country");
		// document-id[*] can match several ids, so a document can collect several modified values,
		// which handleMetadata reduces to one.
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.publication-reference.document-id[*].date.$",
				TikaCoreProperties.MODIFIED.getName());
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.publication-reference.document-id[*].date.$",
				TikaCoreProperties.MODIFIED.getName());
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.publication-reference.document-id[*].date.$",
				"dataEntityContentFingerprint");
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.publication-reference.document-id[*].date.$",
				"dataEntityContentFingerprint");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.publication-reference.document-id[*].date.$",
				"date");
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.publication-reference.document-id[*].date.$", "date");
		// Each inventor name feeds both the inventor attribute and the creator property, one value
		// per inventor.
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.parties.inventors.inventor[*].inventor-name.name.$", "inventor");
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.parties.inventors.inventor[*].inventor-name.name.$",
				"inventor");
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.parties.inventors.inventor[*].inventor-name.name.$",
				TikaCoreProperties.CREATOR.getName());
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.parties.inventors.inventor[*].inventor-name.name.$",
				TikaCoreProperties.CREATOR.getName());
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.parties.applicants.applicant[*].applicant-name.name.$",
				"applicant");
		hsPath2AttName.add(
				"$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.parties.applicants.applicant[*].applicant-name.name.$",
				"applicant");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.bibliographic-data.invention-title.$",
				TikaCoreProperties.TITLE.getName());
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].bibliographic-data.invention-title.$",
				TikaCoreProperties.TITLE.getName());
		// The abstract paragraph text feeds both the abstract attribute and the body.
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.abstract.p.$", "abstract");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].abstract.p.$", "abstract");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.abstract.p.$", "body");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].abstract.p.$", "body");

		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@family-id", "family-id");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@family-id", "family-id");
		// The family id doubles as the entity id, so documents of one family share an id, which
		// main counts as repeats.
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@family-id", "dataEntityId");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@family-id", "dataEntityId");

		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@system", "system");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@system", "system");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@doc-number", "doc-number");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@doc-number", "doc-number");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document.@kind", "kind");
		hsPath2AttName.add("$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents[*].exchange-document[*].@kind", "kind");

	}

	/**
	 * Diagnostic entry point that parses one file, dumps any entity lacking family-id or
	 * dataEntityId, counts family-ids seen more than once, and prints both metadata sets when a
	 * repeat differs.
	 */
	public static void main(String[] args) throws Exception
	{
		String strSource = "/home/jdoe/muell/earlyTrendRadar/epo.Agrartechnik-2013-1001-1100.epo.json";
		HashMap<String, Metadata> hsIds2Metadata = new HashMap<String, Metadata>();

		// A mutable holder lets the anonymous handler raise the counter, since it can only capture
		// effectively final locals.
		final ValueBox<Integer> iDoubleIdCountBox = new ValueBox<Integer>(0);

		Leech leech = new Leech();

		leech.parse(strSource, new CrawlReportContentHandler(new DataSinkContentHandlerAdapter()
		{
			@Override
			public void processErrorData(Metadata metadata)
			{
				System.out.println(metadata);
			}

			@Override
			public void processModifiedData(Metadata metadata, String strFulltext)
			{
			}

			@Override
			public void processNewData(Metadata metadata, String strFulltext)
			{
				String strId = metadata.get("family-id");
				String strId2 = metadata.get("dataEntityId");
				// Dumps the entity when either id is missing, and processing continues afterwards.
				if(StringUtils.nullOrWhitespace(strId) || StringUtils.nullOrWhitespace(strId2))
				{
					System.out.println("no ID ////////////////////////////////////////////////////////////////////");
					System.out.println("Extracted fulltext:\n" + strFulltext);
					for(String strKey : metadata.names())
					{
						System.out.println(strKey + "=" + Arrays.asList(metadata.getValues(strKey)));
					}
				}

				// put returns the entry it replaced, so a non-null result means the id was seen
				// before; a missing id is stored under a null key, which HashMap allows.
				Metadata oldMetadata = hsIds2Metadata.put(strId, metadata);

				if(null != oldMetadata)
				{
					iDoubleIdCountBox.setValue(iDoubleIdCountBox.getValue() + 1);

					if(!oldMetadata.equals(metadata))
					{
						System.out.println("double ID non equal metadata ////////////////////////////////////////////////////////////////////");
						System.out.println("Extracted fulltext:\n" + strFulltext);
						for(String strKey : metadata.names())
						{
							System.out.println(strKey + "=" + Arrays.asList(metadata.getValues(strKey)));
						}
						System.out.println("///");
						for(String strKey : oldMetadata.names())
						{
							System.out.println(strKey + "=" + Arrays.asList(oldMetadata.getValues(strKey)));
						}
					}
				}

			}

			@Override
			public void processRemovedData(Metadata metadata)
			{
			}
		}), new ParseContext());

		// Printed once parse has returned.
		System.out.println("double Id count: " + iDoubleIdCountBox.getValue());
	}

	@Override
	public MultiValueHashMap<String, String> getPath2AttNameMappings()
	{
		return hsPath2AttName;
	}

	@Override
	public String getPath2JsonObjectOrArray2Extract()
	{
		// Every mapping key begins with this path.
		return "$.ops:world-patent-data.ops:biblio-search.ops:search-result.exchange-documents";
	}

	@Override
	public int getSkipValuesBeyondExtractPathHops()
	{
		return 1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Set<MediaType> getSupportedTypes(ParseContext context)
	{
		return SUPPORTED_TYPES;
	}

	@Override
	protected void handleMetadata(MultiValueHashMap<String, String> hsAttName2Value, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception
	{
		try
		{
			// The try block ensures the finally clause still calls the superclass when the method
			// returns early below or when a date fails to convert.
			Collection<String> colModifiedStrings = hsAttName2Value.get(TikaCoreProperties.MODIFIED.getName());

			// without modified dates there is nothing to normalize
			if(CollectionUtilz.nullOrEmpty(colModifiedStrings))
				return;

			// sort, use lowest value (the first)
			long[] aModified = CollectionUtilz.toSimpleLong(colModifiedStrings);
			// Sorting makes the first element the lowest, e.g. values 20140102 and 20130515 sort
			// to [20130515, 20140102], and 20130515 is kept.
			Arrays.sort(aModified);

			// remove old ones first
			hsAttName2Value.remove(TikaCoreProperties.MODIFIED.getName());
			// All three attributes are cleared so each ends with exactly one value.
			hsAttName2Value.remove("date");
			hsAttName2Value.remove("dataEntityContentFingerprint");

			// add the lowest modified value to all date attributes
			hsAttName2Value.add(TikaCoreProperties.MODIFIED.getName(), String.valueOf(aModified[0]));
			// The same lowest value goes to date and the fingerprint as well as to modified.
			hsAttName2Value.add("date", String.valueOf(aModified[0]));
			hsAttName2Value.add("dataEntityContentFingerprint", String.valueOf(aModified[0]));
		}
		finally
		{
			// Runs in every case, so the record is passed on with its original dates if the
			// conversion failed, and the exception is then rethrown.
			super.handleMetadata(hsAttName2Value, handler, metadata, context);
		}
	}

}
