package de.dfki.leech.dhbw;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.sax.CrawlReportContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;
import de.dfki.leech.AbstractCsvParser;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 *
 * Parser for csv files containing the thesis titles
 *
 */
public class DhbwCsvThesisTitleParser extends AbstractCsvParser {

    /**
     * Contains the supported mime types of this crawler ->
     */
    protected static final Set<MediaType> SUPPORTED_TYPES = Set.of(MediaType.application("vnd.dhbw.thesis_title_csv"));

    /**
     * The objects that help us to detect the language
     */
    protected static TextObjectFactory langDetectorTextProcessor = CommonTextObjectFactories.forDetectingOnLargeText();
    /**
     * Stays null if the built-in profiles cannot be read, and then every title with text fails in
     * processSubDataEntity.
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

    public static void main (String[] args) throws Exception {
        Leech leech = new Leech();

        // This history directory is kept between runs, so an incremental crawl skips files it has
        // already seen.
        String strHistoryPath = "./historyCheck/deleteMe";
        File fHistoryDir = new File(strHistoryPath);
        if (!fHistoryDir.exists()) {
            fHistoryDir.mkdirs();
        }

        CrawlerContext crawlerContext = new CrawlerContext().setIncrementalCrawlingHistoryPath(strHistoryPath);

        leech.parse("/home/exampleuser/downloads/dhbw_thesisCorpus4dynaq/titleCSVs/", new CrawlReportContentHandler(new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all).setShowOnlyErrors(false)).setCyclicReportPrintln(3000), crawlerContext.createParseContext());

        System.out.println("finished");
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

        if (m_hsAttributeMappings.isEmpty()) {
            m_hsAttributeMappings.add("BACHELORARBEIT", TikaCoreProperties.TITLE.getName());
            m_hsAttributeMappings.add("ERSTELLUNG", TikaCoreProperties.MODIFIED.getName());
            // ERSTELLUNG feeds two targets; the MODIFIED copy is later rewritten with a "1.1."
            // prefix, while dhbw_jahrabgabe keeps the raw value.
            m_hsAttributeMappings.add("ERSTELLUNG", "dhbw_jahrabgabe");
            m_hsAttributeMappings.add("Studiengang", "dhbw_fachbereich");
            // Both spellings are listed because the header case differs between files.
            m_hsAttributeMappings.add("STUDIENGANG", "dhbw_fachbereich");
            m_hsAttributeMappings.add("AUTOR_ALTER", "Alter");
            m_hsAttributeMappings.add("AUTOR_GESCHLECHT", "Geschlecht");
        }
        return m_hsAttributeMappings;
    }

    /**
     * Abstract method from super class -> define how to extract meta data with regex from a content string per line
     */
    @Override
    public MultiValueHashMap<String, TwoValuesBox<String, String>> getAttributeValueExtractionRegExs () {
        if (m_hsAttributeExtractionMappings.isEmpty()) {
            // Both patterns read KURS, taking "-" or "_" as the separator; for "MA_WWI20A" this
            // gives standort "MA" and kurs "20A".
            m_hsAttributeExtractionMappings.add("KURS", new TwoValuesBox("dhbw_standort", "(\\w+)[-_]\\w+"));
            m_hsAttributeExtractionMappings.add("KURS", new TwoValuesBox("dhbw_kurs", "\\w+[-_]\\D+(\\d+\\w+)"));
        }

        return m_hsAttributeExtractionMappings;
    }


    @Override
    public String[] getColumnNames () {
        // No fixed column list; the names come from the first line because firstLineColumnNames
        // returns true.
        return new String[0];
    }


    @Override
    public CsvParserConfig getCsvParserConfig () {
        CsvParserConfig config = new CsvParserConfig();
        config.separator = '|';
        return config;
    }


    /**
     * This defines the columns that are used to detect equivalent lines (data entities).
     * The value of each data entity will only be emitted once
     */
    @Override
    public String[] getDataEntityContentFingerprintColumNames () {

        // Kept the same as getDataEntityIdColumNames so duplicate detection and identity use the
        // same columns.
        return new String[]{"ERSTELLUNG", "KURS", "BACHELORARBEIT"};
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

        return new String[]{"ERSTELLUNG", "KURS", "BACHELORARBEIT"};
    }


    /**
     * Adds additional meta data to each line
     */
    @Override
    public MultiValueHashMap<String, Object> getFurtherAttValPairs4Lines (MultiValueHashMap<String, Object> hsCurrentData4Line) {

        MultiValueHashMap<String, Object> hsAttVals = new MultiValueHashMap<>();
        // Every line from these files receives the same module value.
        hsAttVals.add("dhbw_modul", "T3300");
        return hsAttVals;
    }

    @Override
    public Set<MediaType> getSupportedTypes (ParseContext parseContext) {
        return SUPPORTED_TYPES;
    }

    /**
     * We can now detect the language and add it as meta data
     */
    @Override
    protected void processSubDataEntity (MultiValueHashMap<String, Object> hsCurrentData4Line, Metadata metaData, ContentHandler contentHandler, ParseContext parseContext) throws Exception {

        /*
         * == == == == == == == == == /
         * T I T L E L A N G D E T E C T /
         * == == == == == == == == == /
         */
        // the language should also be recognized
        String strTitle = hsCurrentData4Line.getFirst(TikaCoreProperties.TITLE.getName()).toString();
        if (StringUtils.notNullOrWhitespace(strTitle)) {
            Optional<LdLocale> langDetected = languageDetector.detect(langDetectorTextProcessor.forText(strTitle));
            String strLangFinal = "de";
            if (langDetected.isPresent()) {
                String strLang = langDetected.get().getLanguage();
                // English and French are kept; any other or undetected language falls back to
                // German.
                if ("en".equals(strLang) || "fr".equals(strLang)) {
                    strLangFinal = strLang;
                }
            }
            metaData.add("language_detected", strLangFinal);
        }

        // theses from the location 'cas' are master theses, all others bachelor theses
        String strStandort = hsCurrentData4Line.getFirst("STANDORT").toString();
        if ("cas".equalsIgnoreCase(strStandort)) {
            metaData.add("Graduierung", "Master");
        } else {
            metaData.add("Graduierung", "Bachelor");
        }

        // as we have only the year, date is not in the correct format -> prepend 1.1.
        String strModifiedOld = hsCurrentData4Line.getFirst(TikaCoreProperties.MODIFIED.getName()).toString();
        // The old value is removed first so that MODIFIED holds one value only, e.g. "2018"
        // becomes "1.1.2018".
        hsCurrentData4Line.remove(TikaCoreProperties.MODIFIED.getName());
        hsCurrentData4Line.add(TikaCoreProperties.MODIFIED.getName(), "1.1." + strModifiedOld);

        // The rewrites above must run before the superclass writes the line out.
        super.processSubDataEntity(hsCurrentData4Line, metaData, contentHandler, parseContext);
    }
}
