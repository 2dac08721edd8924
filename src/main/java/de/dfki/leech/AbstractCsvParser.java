package de.dfki.leech;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.text.EncryptionUtils;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.parser.CrawlerParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * Abstract Parser for CSV sources. Each CSV line is handled as a new sub data entity. Subclasses configure the CSV
 * settings and the column handling with {@link #getCsvParserConfig()}, {@linkplain #firstLineColumnNames()},
 * {@linkplain #getColumnNames()} and {@linkplain #ignoreEmptyLines()}.<br>
 * <br>
 * NOTE: {@linkplain #getDataEntityContentFingerprintColumNames()} &sol; {@linkplain #getDataEntityIdColumNames()} are
 * looked up in the mapped attribute names first and, if there is no value, in the unmodified column names.
 */
public class AbstractCsvParser extends CrawlerParser {
	
	
	/**
	 * Configuration for a CSV document
	 */
	public static class CsvParserConfig {
		/** If specified, this character is the escape character in all cells */
		public char escapeChar = '\\';
		
		/**
		 * Does the parser shall ignore leading white-space before a quote in a field?
		 */
		public boolean ignoreLeadingWhiteSpace = true;
		
		/** This character is the quotation character in all cells */
		public char quoteChar = '"';
		
		/** This character is the seperator in all cells */
		public char separator = ',';
		
		/** How many lines do you want to skip at the beginning of the document? */
		public int skipLineCount = 0;
		
		/**
		 * Does the entries are wrapped by quotations?
		 */
		public boolean strictQuotes = false;
	}
	
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.text("csv"))));
	
	protected static final String bodyMarker = "LeechAbstractCsvParserUniqueBodyMarker";
	
	private static final long			serialVersionUID	= 2048603422680874819L;
	
	protected MultiValueHashMap<String, TwoValuesBox<String, String>> m_hsAttributeExtractionMappings = new MultiValueHashMap<>();
	
	protected MultiValueHashMap<String, String> m_hsAttributeMappings = new MultiValueHashMap<>();
	
	/**
	 * Shared by every line. Values added to this map would be added to all entities.
	 */
	private final MultiValueHashMap<String, Object> m_hsEmptyAttVals = new MultiValueHashMap<>();
	
	public boolean firstLineColumnNames() {
		return true;
	}
	
	/**
	 * If you define sourceColName => metadataColName, the content will be added in an specific metadata value<br>
	 * Columns mapped to "body" are joined as the body of the entity
	 */
	public MultiValueHashMap<String, String> getAttributeMappings() {
		return m_hsAttributeMappings;
	}
	
	/**
	 * If you define sourceColName => RegEx, the content will be searched for this RegEx and will be added in a new metadata
	 * value<br>
	 * The new metadata value name is defined by the {@linkplain TwoValuesBox#getFirst()} and the RegEx by the
	 * {@linkplain TwoValuesBox#getSecond()}
	 */
	public MultiValueHashMap<String, TwoValuesBox<String, String>> getAttributeValueExtractionRegExs() {
		return m_hsAttributeExtractionMappings;
	}
	
	/**
	 * If you choose not to use the first line for column names, you define them here as an array
	 */
	public String[] getColumnNames() {
		return new String[] {};
	}
	
	public CsvParserConfig getCsvParserConfig() {
		return new CsvParserConfig();
	}
	
	/**
	 * Get a list of column names that contents should be concatenated, sha1 hashed and added as content fingerprint. If
	 * empty, the fingerprint of the master entity is used
	 */
	public String[] getDataEntityContentFingerprintColumNames() {
		return new String[] {};
	}
	
	/**
	 * Get a list of column names that contents should be concatenated, sha1 hashed and added as data entity id. If empty,
	 * the id of the master entity with the line number is used
	 */
	public String[] getDataEntityIdColumNames() {
		return new String[] {};
	}
	
	/**
	 * This function is for the case you want to add values to the entities that were found per line, either values you
	 * want to set your self or values that were calculated from the column values<br>
	 * NOTE: the given data already uses the mapped attribute names
	 */
	public MultiValueHashMap<String, Object> getFurtherAttValPairs4Lines(MultiValueHashMap<String, Object> hsCurrentData4Line) {
		return m_hsEmptyAttVals;
	}
	
	@Override
	protected Iterator<MultiValueHashMap<String, Object>> getSubDataEntitiesInformation(InputStream is, ContentHandler handler,
					Metadata metadata, ParseContext context) throws Exception {
		
		// Only the first entry of a zip source is read. A ".gz" source is unpacked before the
		// reader is built, so every later step sees plain CSV text.
		if (metadata.get("source").endsWith(".gz")) {
			is = new GZIPInputStream(is);
		}
		if (metadata.get("source").endsWith(".zip")) {
			ZipInputStream zipStream = new ZipInputStream(is);
			// position the stream at the first entry
			zipStream.getNextEntry();
			is = zipStream;
		}
		
		String strUpperSource = metadata.get("source");
		String strUpperContentType = metadata.get("Content-Type");
		String strMasterDataEntityId = metadata.get("dataEntityId");
		String strMasterDataEntityContentFingerprint = metadata.get("dataEntityContentFingerprint");
		
		HashSet<String> sBodyAttNames = new HashSet<>();
		for (Map.Entry<String, String> attSource2Target : getAttributeMappings().entryList()) {
			if ("body".equalsIgnoreCase(attSource2Target.getValue()))
				sBodyAttNames.add(attSource2Target.getKey());
		}
		LinkedList<MultiValueHashMap<String, Object>> llSubEntities = new LinkedList<>();
		
		CsvParserConfig parserConfig = getCsvParserConfig();
		// skipLineCount is applied by the reader, so the header is the first line after the
		// skipped ones.
		try (CSVReader csvReader = new CSVReader(new InputStreamReader(is, StandardCharsets.UTF_8), parserConfig.separator, parserConfig.quoteChar, parserConfig.escapeChar, parserConfig.skipLineCount,
						parserConfig.strictQuotes, parserConfig.ignoreLeadingWhiteSpace);) {
			
			String[] straLine, straColumnNames;
			
			if (firstLineColumnNames()) {
				// Empty input yields no entities.
				straLine = csvReader.readNext();
				// nullpointer protection
				if (straLine == null) {
					return llSubEntities.iterator();
				}
				straColumnNames = straLine.clone();
			}
			else {
				straColumnNames = getColumnNames();
			}
			
			// Starts at -1 so the first data line gets 0. Skipped lines still count, so the
			// numbers follow line positions, not emitted entities: after a header, data lines with
			// the second one incomplete give suffixes "_0" and "_2".
			int iLine = -1;
			while ((straLine = csvReader.readNext()) != null) {
				iLine++;
				
				// Lines with fewer cells than column names are dropped, and extra cells past the
				// last column name are ignored. If the first line is not the header and
				// getColumnNames() stays empty, no cell is mapped and every line is dropped when
				// empty lines are ignored.
				if (straLine.length < 1 || straLine.length < straColumnNames.length) {
					// skip empty or incomplete lines
					continue;
				}
				
				MultiValueHashMap<String, Object> hsData4Line = new MultiValueHashMap<>();
				MultiValueHashMap<String, Object> hsUnmodifiedData4Line = new MultiValueHashMap<>();
				
				String strBody = "";
				
				for (int i = 0; i < straLine.length && i < straColumnNames.length; i++) {
					String strAttName = straColumnNames[i];
					String strValue = straLine[i];
					
					hsUnmodifiedData4Line.add(strAttName, strValue);
					
					if (sBodyAttNames.contains(strAttName)) {
						// Body columns are joined in column order with a blank line between them,
						// e.g. "a" and "b" give "a\n\nb". An empty first value leaves strBody
						// empty, so the next value replaces it without a leading separator.
						if (strBody.length() == 0) {
							strBody = strValue;
						}
						else {
							strBody += "\n\n" + strValue;
						}
					}
					else {
						// check if there are some mapping for the att name
						
						Collection<String> cTargetAtts = getAttributeMappings().get(strAttName);
						// A mapped column is stored only under its target names, and one column
						// may feed several targets. An unmapped column keeps its own name.
						if (!CollectionUtilz.nullOrEmpty(cTargetAtts))
							for (String strTargetAttName : cTargetAtts) {
								hsData4Line.add(strTargetAttName, strValue);
							}
						else {
							hsData4Line.add(strAttName, strValue);
						}
						
						// extract values from the attribute value
						
						Collection<TwoValuesBox<String, String>> cTargetAttsRegExs = getAttributeValueExtractionRegExs().get(strAttName);
						if (!CollectionUtilz.nullOrEmpty(cTargetAttsRegExs))
							for (TwoValuesBox<String, String> targetAttName2RegEx : cTargetAttsRegExs) {
								String strTargetAttName = targetAttName2RegEx.getFirst();
								// Only group 1 is used. No match stores "", so each regex target
								// attribute exists on every non-body line.
								String strExtractedValue = StringUtils.findGroup(targetAttName2RegEx.getSecond(), strValue, 1);
								hsData4Line.add(strTargetAttName, strExtractedValue == null ? "" : strExtractedValue);
							}
					}
				}
				// Body columns never enter hsData4Line, so a line whose only content is in body
				// columns counts as empty here and is skipped.
				if (ignoreEmptyLines() && CollectionUtilz.nullOrEmptyOrEntireWhiteSpace(hsData4Line.values())) {
					// skip empty lines if asked
					continue;
				}
				
				// source information
				hsData4Line.add("Content-Type", strUpperContentType);
				hsData4Line.add("source", strUpperSource + "_" + iLine);
				hsData4Line.add("csvSource", strUpperSource);
				
				// The body is kept under the marker key so processSubDataEntity can tell it apart
				// from metadata.
				hsData4Line.add(bodyMarker, strBody);
				
				// The extra pairs see the line data including source info and the body marker. The
				// default adds nothing.
				hsData4Line.addAll(getFurtherAttValPairs4Lines(hsData4Line));
				
				if (!ignoreHistory()) {
					// datentity id
					if (getDataEntityIdColumNames().length == 0) {
						// With master id "m1" and line 4 this gives "m1_4". Hashed ids use "__"
						// instead.
						hsData4Line.add("dataEntityId", strMasterDataEntityId + "_" + iLine);
					}
					else {
						
						// Each id column is looked up under its mapped name first, then under the
						// raw column name. This fallback covers columns renamed by a mapping and
						// body columns, which only the unmodified map holds. Values are rendered
						// as collections and joined, e.g. x and y give "[x]_§$%_[y]", and that
						// string is hashed.
						String strContent = Arrays.stream(getDataEntityIdColumNames()).map(strColumnName -> {
							Collection<Object> coVal4Id = hsData4Line.get(strColumnName);
							
							if (coVal4Id.isEmpty()) {
								// lets use the unmodified one
								coVal4Id = hsUnmodifiedData4Line.get(strColumnName);
							}
							return coVal4Id.toString();
						}).collect(Collectors.joining("_§$%_"));
						hsData4Line.add("dataEntityId", strMasterDataEntityId + "__" + EncryptionUtils.sha1Hash(strContent));
					}
					
					// content fingerprint
					
					if (getDataEntityContentFingerprintColumNames().length == 0) {
						hsData4Line.add("dataEntityContentFingerprint", strMasterDataEntityContentFingerprint);
					}
					else {
						String strContent = Arrays.stream(getDataEntityContentFingerprintColumNames()).map(strColumnName -> {
							Collection<Object> coVal4Fingerprint = hsData4Line.get(strColumnName);
							
							if (coVal4Fingerprint.isEmpty()) {
								// lets use the unmodified one
								coVal4Fingerprint = hsUnmodifiedData4Line.get(strColumnName);
							}
							
							return coVal4Fingerprint.toString();
						}).collect(Collectors.joining("_§$%_"));
						
						hsData4Line.add("dataEntityContentFingerprint", strMasterDataEntityId + "__" + EncryptionUtils.sha1Hash(strContent));
					}
				}
				llSubEntities.add(hsData4Line);
			}
		} catch (Exception e) {
			// Any failure stops reading, but the entities collected so far are still returned.
			LoggerFactory.getLogger(AbstractCsvParser.class.getName()).error("Error", e);
		}
		
		return llSubEntities.iterator();
	}
	
	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}
	
	/**
	 * Do you want to ignore lines with no cell content?
	 */
	public boolean ignoreEmptyLines() {
		return true;
	}
	
	public boolean ignoreHistory() {
		return false;
	}
	
	/**
	 * All content comes from the sub entities, one per CSV line.
	 */
	@Override
	protected void processCurrentDataEntity(InputStream is, Metadata metadata, ContentHandler handler, ParseContext context) throws Exception {
		// nothing to do
	}
	
	/**
	 * Adds the values of each sub entity to the metadata and triggers its handling, the body marker value becomes the
	 * body
	 */
	protected void processSubDataEntity(MultiValueHashMap<String, Object> subDataEntityInformation, Metadata metadata2use4recursiveCall, ContentHandler handler2use4recursiveCall,
					ParseContext context) throws Exception {
		// First process the Fulltext
		ValueBox<String> bodyBox = new ValueBox<>("");
		for (Map.Entry<String, Object> attName2Value : subDataEntityInformation.entryList()) {
			// If several marker values exist, the last one wins.
			if (attName2Value.getKey().equals(bodyMarker)) {
				bodyBox.setValue(attName2Value.getValue().toString());
			}
			else {
				metadata2use4recursiveCall.add(attName2Value.getKey(), attName2Value.getValue().toString());
			}
		}
		
		SubDataEntityContentHandler subHandler = new SubDataEntityContentHandler(handler2use4recursiveCall, metadata2use4recursiveCall, bodyBox.getValue());
		if (ignoreHistory()) {
			subHandler.triggerSubDataEntityHandling();
		}
		else {
			subHandler.triggerSubDataEntityHandling(context);
		}
	}
	
}
