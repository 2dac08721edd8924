package de.dfki.leech;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.json.JsonStreamingWithPathUtil;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.SubDataEntityContentHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class parses json and extracts attribute value pairs defined by json path per extract pattern and name. if names
 * are the same, not double but one attribute with multiple values will be created
 */
public class AbstractJsonParser extends AbstractParser {
	
	/**
	 * Mappings from json paths (array indices written as [*]) to the attribute names the values are added with
	 */
	protected MultiValueHashMap<String, String>	m_hsJsonPath2AttName	= new MultiValueHashMap<>();
	
	private static final long					serialVersionUID	= 6337211184265059251L;
	
	protected static Set<MediaType>				SUPPORTED_TYPES		= Set.of(MediaType.text("json"), MediaType.text("json_zip"), MediaType.text("json_gzip"));
	
	protected String							m_strUpperContentType;
	protected String							m_strUpperSource;
	
	
	/**
	 * The attribute name used for values without a name
	 */
	public String getDefaultAttributeName() {
		return "noAttributeNameSpecified";
	}
	
	/**
	 * Mappings from json paths (array indices written as [*]) to the attribute names the values are added with
	 */
	public MultiValueHashMap<String, String> getPath2AttNameMappings() {
		return m_hsJsonPath2AttName;
	}
	
	/**
	 * Json path to the array or object for looking for the attribute-value pairs to extract<br>
	 * for example "$" for the whole json source or "$..values[*]" if you want to extract only values from objects in the
	 * array with the attribute name "values"
	 */
	public String getPath2JsonObjectOrArray2Extract() {
		return "$";
	}
	
	/**
	 * How many json-path-hops beyond {@link #getPath2JsonObjectOrArray2Extract()} are allowed to extract the values
	 */
	public int getSkipValuesBeyondExtractPathHops() {
		return 0;
	}
	
	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}
	
	/**
	 * Do you want that Leech shows you the handled metadata?
	 */
	public boolean	showHandledMetadata			= false;
	public boolean	skipDoubleEntries4AttValuePairs	= true;
	
	public boolean	ignoreHistory	= true;
	
	
	/** main method for xhtml generation and metadata setting */
	protected void handleMetadata(MultiValueHashMap<String, String> hsAttName2Value, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception {
		// remove old metadata since we want to set all metadata attributes new
		for (String strKey : metadata.names()) {
			metadata.remove(strKey);
		}
		// Container values are used only when the entity has no value of its own.
		if (!hsAttName2Value.containsKey("source")) {
			metadata.add("source", m_strUpperSource);
		}
		if (!hsAttName2Value.containsKey("Content-Type")) {
			metadata.add("Content-Type", m_strUpperContentType);
		}
		// the body attribute becomes the fulltext, all others become metadata
		String strBody = "";
		for (Map.Entry<String, String> att2value : hsAttName2Value.entryList()) {
			String strAttName = att2value.getKey();
			String strValue = att2value.getValue();
			
			// Case-insensitive. If several body values exist, the last one wins.
			if ("body".equalsIgnoreCase(strAttName)) {
				strBody = strValue;
			}
			else {
				metadata.add(strAttName, strValue);
			}
		}
		
		SubDataEntityContentHandler subHandler = new SubDataEntityContentHandler(handler, metadata, strBody);
		if (ignoreHistory) {
			subHandler.triggerSubDataEntityHandling();
		}
		else {
			subHandler.triggerSubDataEntityHandling(context);
		}
		
	}
	
	@Override
	public void parse(InputStream is, final ContentHandler handler, final Metadata metadata, final ParseContext context) throws IOException, SAXException, TikaException {
		if (metadata.get("source").endsWith(".gz")) {
			is = new GZIPInputStream(is);
		}
		if (metadata.get("source").endsWith(".zip")) {
			ZipInputStream zipStream = new ZipInputStream(is);
			// position the stream at the first entry
			zipStream.getNextEntry();
			is = zipStream;
		}
		m_strUpperSource = metadata.get("source");
		m_strUpperContentType = metadata.get("Content-Type");
		
		try (JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			// With a null handler this only moves the reader to the extract path. The token found
			// there decides whether each array element becomes its own entity.
			JsonStreamingWithPathUtil.handleJson(reader, getPath2JsonObjectOrArray2Extract(), null);
			
			
			boolean bIsArray;
			if (JsonToken.BEGIN_ARRAY.equals(reader.peek())) {
				bIsArray = true;
			}
			else {
				bIsArray = false;
			}
			
			MultiValueHashMap<String, String> hsAttName2Values;
			
			if (skipDoubleEntries4AttValuePairs) {
				// With set semantics a repeated value for the same attribute is stored once.
				hsAttName2Values = new MultiValueHashMap<>(HashSet.class);
			}
			else {
				hsAttName2Values = new MultiValueHashMap<>();
			}
			hsAttName2Values.add("containerSource", m_strUpperSource);
			hsAttName2Values.add("containerSourceContentType", m_strUpperContentType);
			
			
			JsonStreamingWithPathUtil.handleJson(reader, null, new JsonStreamingWithPathUtil.JsonAttSimpleValuePairHandler() {
				
				// index of the top-level array element handled last
				protected int	m_iLastArrayIndex	= 0;
				
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void handleAttValuePair(String strJsonPath, String strAttName, String strAttValue, JsonToken valueType, List<Integer> lCurrentArrayIndices) {
					if (showHandledMetadata) {
						System.out.println(strJsonPath + " => " + strAttValue);
					}
					
					// Null or blank names fall back to the default name.
					if (StringUtils.nullOrWhitespace(strAttName)) {
						// prevent null names for further processing
						strAttName = getDefaultAttributeName();
					}
					
					if (bIsArray) {
						if (lCurrentArrayIndices.size() > 0) {
							int iCurrentArrayIndex = lCurrentArrayIndices.get(0);
							
							// The values collected so far belong to the previous element, so they
							// are handled once the first value of the next element arrives. Errors
							// here are logged and parsing goes on, while the final flush rethrows.
							if (iCurrentArrayIndex != m_iLastArrayIndex) {
								// we have a new json object
								// lets start a new sub entity
								
								try {
									handleMetadata(hsAttName2Values, handler, metadata, context);
								} catch (Exception e) {
									LoggerFactory.getLogger(AbstractJsonParser.class.getName()).error("Error handling " + strJsonPath + " => " + strAttValue, e);
								}
								
								m_iLastArrayIndex = iCurrentArrayIndex;
								
								hsAttName2Values.clear();
								// set basic properties again
								hsAttName2Values.add("containerSource", m_strUpperSource);
								hsAttName2Values.add("containerSourceContentType", m_strUpperContentType);
							}
						}
					}
					// check if there are some mapping for the json path name
					Collection<String> colMappedAttName = getPath2AttNameMappings().get(strJsonPath.replaceAll("\\[\\d+\\]", "[*]"));
					if (!CollectionUtilz.nullOrEmpty(colMappedAttName)) {
						for (String strMappedAttName : colMappedAttName) {
							hsAttName2Values.add(strMappedAttName, strAttValue);
						}
					}
					else {
						
						// Every occurrence of the start path is removed, then the dots are
						// counted. With start "$" and limit 0, "$.a" leaves ".a" (1 dot, kept),
						// while "$.a.b" leaves 2 dots and is dropped.
						String strWithoutStartPath = strJsonPath.replace(getPath2JsonObjectOrArray2Extract(), "");
						if (StringUtils.countMatches(strWithoutStartPath, ".") - 1 <= getSkipValuesBeyondExtractPathHops()) {
							
							hsAttName2Values.add(strAttName, strAttValue);
						}
					}
					
				}
			});
			// handle the last collected entity
			try {
				handleMetadata(hsAttName2Values, handler, metadata, context);
			} catch (Exception e) {
				throw new TikaException("Error: " + e.getMessage(), e);
			}
		}
	}
	
	
}
