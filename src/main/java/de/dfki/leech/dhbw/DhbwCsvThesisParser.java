package de.dfki.leech.dhbw;

import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.leech.AbstractCsvParser;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 *
 * Parser for the large csv containing all thesis metadata
 *
 */
public class DhbwCsvThesisParser extends AbstractCsvParser {

    /**
     * Contains the supported mime types of this crawler->
     */
    protected static final Set<MediaType> SUPPORTED_TYPES = Set.of(MediaType.application("vnd.dhbw.thesis_csv"));

    /**
     * The objects that help us to detect the language
     */
    protected static TextObjectFactory langDetectorTextProcessor = CommonTextObjectFactories.forDetectingOnLargeText();
    /**
     * Built once per class in the static block below; if loading the built-in profiles fails, the
     * exception is only printed and this stays null, so every later detect call throws.
     */
    protected static LanguageDetector languageDetector;


    static {
        try {
            languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean firstLineColumnNames () {
        return true;
    }


    /**
     * see super class -> here we define which 'column name' should be mapped to which meta information name
     */
    @Override
    public MultiValueHashMap<String, String> getAttributeMappings () {

        // Filled only while the map is empty, so repeated calls never add the mappings twice.
        if (m_hsAttributeMappings.isEmpty()) {
            m_hsAttributeMappings.add("THEMA", TikaCoreProperties.TITLE.getName());
            m_hsAttributeMappings.add("ABSTRACT", "body");
            m_hsAttributeMappings.add("DATUM", TikaCoreProperties.MODIFIED.getName());
            m_hsAttributeMappings.add("TYP", "dhbw_modul");
            // The same column with a leading byte order mark, so a header whose first cell carries
            // the mark still maps to dhbw_modul.
            m_hsAttributeMappings.add("\ufeffTYP", "dhbw_modul");
            m_hsAttributeMappings.add("Standort", "dhbw_standort");
            m_hsAttributeMappings.add("Studiengang", "dhbw_fachbereich");
        }

        return m_hsAttributeMappings;
    }


    /**
     * Abstract method from super class -> define how to extract meta data with regex from a content string per line
     */
    @Override
    public MultiValueHashMap<String, TwoValuesBox<String, String>> getAttributeValueExtractionRegExs () {
        if (m_hsAttributeExtractionMappings.isEmpty()) {
            // The group keeps the first digit after the non-digit run and all word characters
            // after it, e.g. a KURS value "MA-WWI20A" yields "20A".
            m_hsAttributeExtractionMappings.add("KURS", new TwoValuesBox("dhbw_kurs", "\\w+-\\D+(\\d+\\w+)"));
            // Keeps only the year from a timestamp, e.g. "2019-07-15 12:00:00" yields "2019".
            m_hsAttributeExtractionMappings.add("DATUM", new TwoValuesBox("dhbw_jahrabgabe", "(\\d+)-\\d+-\\d+ \\d+:\\d+:\\d+"));
        }

        return m_hsAttributeExtractionMappings;
    }


    @Override
    public CsvParserConfig getCsvParserConfig () {
        CsvParserConfig config = new CsvParserConfig();
        config.separator = ';';
        return config;
    }


    /**
     * This defines the columns that are used to detect equivalent lines (data entities).
     * The value of each data entity will only be emitted once
     */
    @Override
    public String[] getDataEntityContentFingerprintColumNames () {

        // Must stay in step with getDataEntityIdColumNames, since lines matching on these columns
        // count as one entity and are emitted once.
        return new String[]{"DATUM", "KURS", "THEMA"};
    }


    /**
     * This defines the columns that are used to compute the id of a data entity
     * (if a line contains column id's from getDataEntityContentFingerprintColumNames and getDataEntityIdColumNames(),
     * their values will be considered to be the same entity/item)
     * If (and if so, how) the multiple items existing for one column are included/separated into the id,
     * the setting to getDataEntityContentFingerprintColumNames is used.
     */
    @Override
    public String[] getDataEntityIdColumNames () {

        return new String[]{"DATUM", "KURS", "THEMA"};
    }


    /**
     * Adds additional meta data to each line
     */
    @Override
    public MultiValueHashMap<String, Object> getFurtherAttValPairs4Lines (MultiValueHashMap<String, Object> hsCurrentData4Line) {

        return new MultiValueHashMap<>();
    }


    /**
     * Necessary method for Tika -> Return here just the Set of supported Tika mime types
     */
    @Override
    public Set<MediaType> getSupportedTypes (ParseContext parseContext) {

        return SUPPORTED_TYPES;
    }


    /**
     * We can now detect the language and add it as meta data
     */
    @Override
    protected void processSubDataEntity(MultiValueHashMap<String, Object> hsCurrentData4Line, Metadata metaData, ContentHandler contentHandler, ParseContext parseContext) throws Exception {

        /*
        / == == == == == == == == == /
        / B O D Y L A N G D E T E C T /
        / == == == == == == == == == /
        */
        // the language should also be recognized
        Optional<Object> opBody = hsCurrentData4Line.entryList().stream().filter(att2val -> bodyMarker.equals(att2val.getKey())).map(Map.Entry::getValue).findFirst();
        // Lines without a body get no language_detected entry at all.
        if (opBody.isPresent()) {
            // Anything but a confident English result, including no result, is stored as German.
            com.google.common.base.Optional<LdLocale> langDetected = languageDetector.detect(langDetectorTextProcessor.forText(opBody.get().toString()));
            if (langDetected.isPresent() && "en".equals(langDetected.get().getLanguage())) {
                metaData.add("language_detected", "en");
            } else {
                metaData.add("language_detected", "de");
            }
        }

        // Language is added to the metadata before the superclass handles the line.
        super.processSubDataEntity(hsCurrentData4Line, metaData, contentHandler, parseContext);
    }
}
