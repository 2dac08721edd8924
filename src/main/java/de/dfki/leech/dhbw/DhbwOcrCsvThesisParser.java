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
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.sax.CrawlReportContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;
import de.dfki.km.leech.util.LeechException;
import de.dfki.leech.AbstractCsvParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

/**
 *
 * Parser for csv files with thesis titles and abstracts. Further metadata is taken from the
 * parent directory name or the file name
 *
 */
public class DhbwOcrCsvThesisParser extends AbstractCsvParser {

    /**
     * Contains the supported mime types of this crawler ->
     */
    protected static final Set<MediaType> SUPPORTED_TYPES = Set.of(MediaType.application("vnd.dhbw.thesis_ocrcsv"));

    /**
     * The objects that help us to detect the language
     */
    protected static TextObjectFactory langDetectorTextProcessor = CommonTextObjectFactories.forDetectingOnLargeText();
    /**
     * Stays null if profile loading fails, and then any line with a non-blank title throws.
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

        String strHistoryPath = "./historyCheck/deleteMe";
        File fHistoryDir = new File(strHistoryPath);
        if (!fHistoryDir.exists()) {
            fHistoryDir.mkdirs();
        }
        // Clears the crawl history on every start, so each run parses all files again.
        Arrays.stream(Objects.requireNonNull(fHistoryDir.listFiles())).forEach(File::delete);

        CrawlerContext crawlerContext = new CrawlerContext().setIncrementalCrawlingHistoryPath(strHistoryPath);

        leech.parse("/home/exampleuser/downloads/muell/dhbw_thesisCorpus4dynaq", new CrawlReportContentHandler(new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all).setShowOnlyErrors(false)).setCyclicReportPrintln(3000), crawlerContext.createParseContext());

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
            // Two header variants per target, so files with either naming map to the same title
            // and body.
            m_hsAttributeMappings.add("Thema", TikaCoreProperties.TITLE.getName());
            m_hsAttributeMappings.add("Abstract", "body");
            m_hsAttributeMappings.add("Titel", TikaCoreProperties.TITLE.getName());
            m_hsAttributeMappings.add("Beschreibung", "body");
        }
        return m_hsAttributeMappings;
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

        // These names are set by getFurtherAttValPairs4Lines from the path, not read from CSV
        // columns, so the path parts take part in identity.
        return new String[]{"dhbw_jahrabgabe", "dhbw_standort", "dhbw_fachbereich", "dhbw_modul", TikaCoreProperties.TITLE.getName()};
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

        return new String[]{"dhbw_jahrabgabe", "dhbw_standort", "dhbw_fachbereich", "dhbw_modul", TikaCoreProperties.TITLE.getName()};
    }


    /**
     * Adds additional meta data to each line
     */
    @Override
    public MultiValueHashMap<String, Object> getFurtherAttValPairs4Lines (MultiValueHashMap<String, Object> hsCurrentData4Line) {

        MultiValueHashMap<String, Object> hsNewAttVals = new MultiValueHashMap<>();

        String strPath = hsCurrentData4Line.getFirst("csvSource").toString();

        // Removes the URI prefix so Paths.get can read it; on an absolute Unix path this leaves it
        // relative, which does not matter because only its last two name parts are used.
        strPath = strPath.replace("file:/", "");

        Path pFile = Paths.get(strPath);
        // The parent directory name is tried first, five dash parts before four; then the file
        // name with a ".csv" ending. Greedy groups mean extra dashes end up in the first group.
        List<String> lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*)-(.*)", pFile.getParent().getFileName().toString());
        // findGroups gives null when there is no match; group 0 is the whole match, so parts start
        // at index 1.
        if (lGroups == null) {
            lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*)", pFile.getParent().getFileName().toString());
        }
        if (lGroups == null) {
            lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*)-(.*).csv", pFile.getFileName().toString());
        }
        if (lGroups == null) {
            lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*).csv", pFile.getFileName().toString());
        }
        if (lGroups == null) {
            throw new LeechException("Can not parse metadata out of the parent directory name of " + hsCurrentData4Line.getFirst("csvSource").toString());
        }
        // as we have only the year, date is not in the correct format -> prepend 1.1.
        hsNewAttVals.add(TikaCoreProperties.CREATED.getName(), "1.1." + lGroups.get(1));
        // Only the year is known, so "2017" becomes "1.1.2017".
        hsNewAttVals.add(TikaCoreProperties.MODIFIED.getName(), "1.1." + lGroups.get(1));

        hsNewAttVals.add("dhbw_jahrabgabe", lGroups.get(1));
        hsNewAttVals.add("dhbw_standort", lGroups.get(2));
        hsNewAttVals.add("dhbw_fachbereich", lGroups.get(3));
        hsNewAttVals.add("dhbw_modul", lGroups.get(4));
        // Only the five-part forms carry a course, which then sits at index 5.
        if (lGroups.size() > 5) {
            hsNewAttVals.add("dhbw_kurs", lGroups.get(5));
        }


        /*
         * L A N G D E T E C T /
         * == == == == == == == == == /
         * == == == == == == == == == /
         */

        // the language should also be recognized
        String strTitle = hsCurrentData4Line.getFirst(TikaCoreProperties.TITLE.getName()).toString();
        if (StringUtils.notNullOrWhitespace(strTitle)) {
            Optional<LdLocale> langDetected = languageDetector.detect(langDetectorTextProcessor.forText(strTitle));
            // Anything but a confident English result, including none, is stored as German.
            if (langDetected.isPresent() && "en".equals(langDetected.get().getLanguage())) {
                hsNewAttVals.add("language_detected", "en");
            } else {
                hsNewAttVals.add("language_detected", "de");
            }
        }

        // A path2pdf column replaces the source when present; otherwise the existing source value
        // is moved over.
        Object newSourceFromCsv = hsCurrentData4Line.getFirst("path2pdf", new Object[] { hsCurrentData4Line.getFirst("source") });
        // Removed from the line so the source in the returned pairs is the only one.
        hsCurrentData4Line.remove("source");
        hsNewAttVals.add("source", newSourceFromCsv);

        return hsNewAttVals;
    }

    /**
     * Necessary method for Tika -> Return here just the Set of supported Tika mime types
     */
    @Override
    public Set<MediaType> getSupportedTypes (ParseContext parseContext) {

        return SUPPORTED_TYPES;
    }
}
