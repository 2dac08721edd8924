/*
 * Maps each entity under $.response.docs of a BASE search JSON response to metadata attributes,
 * then rewrites several of them before handing them on to the base parser. A static initializer
 * fills three tables: JSON path to attribute names, old to new continent codes, and, if a
 * semicolon-separated CSV sits in the working directory, Dewey codes to steep, topic1 and
 * queryName values. The overridden handleMetadata runs once per entity. It normalizes the MODIFIED
 * date from many free-text formats, converts continent codes, shortens the snippet and cleans
 * globalSource values. It then adds the Dewey-derived attributes and only after that calls the
 * superclass version. Counters kept per parser instance track how many entities had missing,
 * unparsable or year-only dates.
 */
package de.dfki.leech.earlyTrendRadar;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.text.DateUtils;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;
import de.dfki.leech.AbstractJsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * Parser for BASE search json files. Each entity below "$.response.docs" is mapped to metadata attributes.
 */
public class BaseJsonParser extends AbstractJsonParser
{

    private static final long serialVersionUID = 2872726190507335529L;

    /**
     * Both media types are served by this parser; the set is wrapped unmodifiable, so callers of
     * getSupportedTypes cannot change it.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections
            .unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.application("vnd.etr.base_gzip"),
                    MediaType.application("vnd.etr.base"))));

    /**
     * Static and filled once in the static block; keys are the three-letter continent codes,
     * values the two-letter ones written by handleMetadata.
     */
    protected static HashMap<String, String> hsContinentCodeOld2New = new HashMap<String, String>();
    /**
     * The nine Dewey maps are filled from the CSV, one per Dewey level (huns, tens, ones) and
     * target attribute; they are created with HashSet.class for their value collections, so a
     * value repeated for the same code across rows is kept once.
     */
    protected static MultiValueHashMap<String, String> hsDcdeweyhuns2steep = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweyhuns2topic1 = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweyhuns2queryName = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweytens2steep = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweytens2topic1 = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweytens2queryName = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweyones2steep = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweyones2topic1 = new MultiValueHashMap<String, String>(HashSet.class);
    protected static MultiValueHashMap<String, String> hsDcdeweyones2queryName = new MultiValueHashMap<String, String>(HashSet.class);

    /**
     * One JSON path may map to several attribute names, so the same value lands under each of
     * them; for example dcdocid fills id, dataEntityId and dcdocid.
     */
    protected static MultiValueHashMap<String, String> hsPath2AttName = new MultiValueHashMap<String, String>();

    /**
     * Per-instance counters, raised in handleMetadata and only reported in its periodic log line;
     * nothing resets them between documents.
     */
    protected int m_iEntities = 0;
    protected int m_iErrorDateEntities = 0;
    protected int m_iNoDateEntities = 0;
    protected int m_iOnlyYearDateEntities = 0;

    public BaseJsonParser()
    {
        ignoreHistory = true;
    }

    /**
     * Demo entry point: parses one hard-coded gzip BASE file with Leech and writes selected fields
     * of matching entities to standard error.
     */
    public static void main(String[] args) throws Exception
    {
        String strSource = "/home/exampleuser/data/EarlyTrendRadar/base/2015/all-2015.990000-999999.base.json.gz";
        Leech leech = new Leech();

        DataSinkContentHandler handler = new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all) {

            boolean m_bFirst = false;

            @Override
            public void processNewData(Metadata metadata, String strFulltext)
            {

                // m_bFirst is never changed, so every entity with more than two dctype values is
                // reported.
                if (!m_bFirst && metadata.getValues("dctype").length > 2)
                {
                    System.err.println(CollectionUtilz.createLinkedList(metadata.getValues("dctype")));
                    System.err.println(CollectionUtilz.createLinkedList(metadata.getValues("globalSource")));
                    System.err.println("################");
                }
            }

        };

        leech.parse(strSource, handler, new ParseContext());
    }

    static {
        // Creator and contributor values both go to the Tika creator attribute, which thus
        // collects names from both arrays, while dccreator and dccontributor keep them apart.
        hsPath2AttName.add("$.response.docs[*].dccreator[*]", TikaCoreProperties.CREATOR.getName());
        hsPath2AttName.add("$.response.docs[*].dccreator[*]", "dccreator");
        hsPath2AttName.add("$.response.docs[*].dccontributor[*]", "dccontributor");
        hsPath2AttName.add("$.response.docs[*].dccontributor[*]", TikaCoreProperties.CREATOR.getName());
        hsPath2AttName.add("$.response.docs[*].dccontenttype[*]", "Content-Type");
        hsPath2AttName.add("$.response.docs[*].dclanguage[*]", TikaCoreProperties.LANGUAGE.getName());
        // The raw date also feeds dataEntityContentFingerprint; handleMetadata rewrites only
        // MODIFIED, so the fingerprint keeps the unparsed string.
        hsPath2AttName.add("$.response.docs[*].dcdate", TikaCoreProperties.MODIFIED.getName());
        hsPath2AttName.add("$.response.docs[*].dcdate", "dataEntityContentFingerprint");
        hsPath2AttName.add("$.response.docs[*].dcpublisher[*]", TikaCoreProperties.PUBLISHER.getName());
        hsPath2AttName.add("$.response.docs[*].dctitle", TikaCoreProperties.TITLE.getName());
        hsPath2AttName.add("$.response.docs[*].dcdocid", "id");
        hsPath2AttName.add("$.response.docs[*].dcdocid", "dataEntityId");
        hsPath2AttName.add("$.response.docs[*].dcdocid", "dcdocid");
        hsPath2AttName.add("$.response.docs[*].dccountry", "origin");
        hsPath2AttName.add("$.response.docs[*].dccountry", "dccountry");
        hsPath2AttName.add("$.response.docs[*].dccontinent", "continentCode");
        hsPath2AttName.add("$.response.docs[*].dccontinent", "dccontinent");
        hsPath2AttName.add("$.response.docs[*].dclink", "sourceUrl");
        hsPath2AttName.add("$.response.docs[*].dclink", "dclink");
        // dctype feeds globalSource, which handleMetadata normalizes, and dctype, which keeps the
        // raw values.
        hsPath2AttName.add("$.response.docs[*].dctype[*]", "globalSource");
        hsPath2AttName.add("$.response.docs[*].dctype[*]", "dctype");
        // body keeps the full description; only snippet is shortened later.
        hsPath2AttName.add("$.response.docs[*].dcdescription", "body");
        hsPath2AttName.add("$.response.docs[*].dcdescription", "snippet");

        // Keys are looked up exactly in handleMetadata, so a code in any other spelling is left as
        // it is.
        hsContinentCodeOld2New.put("caf", "af");
        hsContinentCodeOld2New.put("can", "an");
        hsContinentCodeOld2New.put("cas", "as");
        hsContinentCodeOld2New.put("cau", "au");
        hsContinentCodeOld2New.put("ceu", "eu");
        hsContinentCodeOld2New.put("cna", "na");
        hsContinentCodeOld2New.put("csa", "sa");

        // The CSV path is relative to the process working directory; without the file no Dewey
        // mappings are loaded.
        if (!Files.exists(Paths.get("./BaseMappings_DFKI_conv.csv"))) {
            LoggerFactory.getLogger(BaseJsonParser.class.getName()).debug("Warning: No config file for Base json parser found");
        }
        else {

            // Columns are separated by semicolons and read as UTF-8; the first three hold
            // comma-separated Dewey codes, the next three the steep, topic1 and queryName values
            // shared by every code on that row.
            try (CSVReader csvReader = new CSVReader(new InputStreamReader(new FileInputStream("./BaseMappings_DFKI_conv.csv"), StandardCharsets.UTF_8), ';');) {

                String[] straLine = csvReader.readNext(); //skip first explaining line

                // A row with fewer than six columns throws an index exception, which the catch
                // below logs; rows read before it stay in the maps and the rest of the file is
                // skipped.
                while ((straLine = csvReader.readNext()) != null) {

                    String dcdeweyhuns = "";
                    if (straLine[0] != null) {
                        dcdeweyhuns = straLine[0];
                    }

                    String dcdeweytens = "";
                    if (straLine[1] != null) {
                        dcdeweytens = straLine[1];
                    }

                    String dcdeweyones = "";
                    if (straLine[2] != null) {
                        dcdeweyones = straLine[2];
                    }

                    String steep = "";
                    if (straLine[3] != null) {
                        steep = straLine[3];
                    }

                    String topic1 = "";
                    if (straLine[4] != null) {
                        topic1 = straLine[4];
                    }

                    String queryName = "";
                    if (straLine[5] != null) {
                        queryName = straLine[5];
                    }

                    // Splitting on a comma plus optional whitespace turns "100, 110,120" into
                    // three keys, each mapped to this row's three values; an empty column yields a
                    // single empty key.
                    for (String strDcdeweyhun : dcdeweyhuns.split(",\\s*")) {

                        hsDcdeweyhuns2steep.add(strDcdeweyhun, steep);
                        hsDcdeweyhuns2topic1.add(strDcdeweyhun, topic1);
                        hsDcdeweyhuns2queryName.add(strDcdeweyhun, queryName);
                    }

                    for (String strDcdeweyten : dcdeweytens.split(",\\s*")) {

                        hsDcdeweytens2steep.add(strDcdeweyten, steep);
                        hsDcdeweytens2topic1.add(strDcdeweyten, topic1);
                        hsDcdeweytens2queryName.add(strDcdeweyten, queryName);
                    }

                    for (String strDcdeweyone : dcdeweyones.split(",\\s*")) {

                        hsDcdeweyones2steep.add(strDcdeweyone, steep);
                        hsDcdeweyones2topic1.add(strDcdeweyone, topic1);
                        hsDcdeweyones2queryName.add(strDcdeweyone, queryName);
                    }
                }
            } catch (Exception e) {
                // Any read error is logged and swallowed, so class loading still succeeds with
                // whatever rows were loaded.
                LoggerFactory.getLogger(BaseJsonParser.class.getName()).error("Error", e);
            }

        }

    }

    /**
     * Returns the shared static table itself, so a change made through it affects every instance.
     */
    @Override
    public MultiValueHashMap<String, String> getPath2AttNameMappings()
    {
        return hsPath2AttName;
    }

    @Override
    public String getPath2JsonObjectOrArray2Extract()
    {
        return "$.response.docs";
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context)
    {
        return SUPPORTED_TYPES;
    }

    /**
     * Called once per extracted entity with its attribute-to-values map; every rewrite below edits
     * that map in place before super.handleMetadata receives it.
     */
    @Override
    protected void handleMetadata(MultiValueHashMap<String, String> hsAttName2Value, ContentHandler handler, Metadata metadata, ParseContext context) throws Exception
    {
        m_iEntities++;

        // Logs progress at every millionth entity, e.g. at 2,000,000; the counters shown are
        // cumulative for this instance.
        if ((m_iEntities % 1000000) == 0) {
            LoggerFactory.getLogger(BaseJsonParser.class.getName()).info("processed entities: " + StringUtils.beautifyNumber(m_iEntities) + ", no date entities: " + m_iNoDateEntities + ", error date entities: " + m_iErrorDateEntities + ", only year entities: " + StringUtils.beautifyNumber(m_iOnlyYearDateEntities));
        }

        //date transformation: some parsing work necessary

        Collection<String> colModified = hsAttName2Value.get(TikaCoreProperties.MODIFIED.getName());

        if (colModified.size() == 0) {
            m_iNoDateEntities++;
        }

        // Only the first MODIFIED value is parsed; if it is null nothing changes and the entity
        // counts neither as missing nor as error.
        if (colModified.size() > 0 && colModified.iterator().next() != null) {

            // parse the multitude of date formats

            String str2parse = colModified.iterator().next();
            // Lowercasing first lets the Polish month names below match in any case.
            str2parse = str2parse.toLowerCase();

            str2parse = str2parse.replace("styczeń", "January");
            str2parse = str2parse.replace("stycznia", "January");
            str2parse = str2parse.replace("luty", "February");
            str2parse = str2parse.replace("lutego", "February");
            str2parse = str2parse.replace("marzec", "March");
            str2parse = str2parse.replace("marca", "March");
            str2parse = str2parse.replace("kwiecień", "April");
            str2parse = str2parse.replace("kwietnia", "April");
            // Longer inflected forms are replaced before their stems (maja before maj,
            // października before październik, listopada before listopad); in the other order the
            // stem would match inside the longer word and leave a stray letter, as "maja" would
            // become "Maya". Example: "12 marca 2015" becomes "12 March 2015" and matches "d MMM
            // yyyy".
            str2parse = str2parse.replace("maja", "May");
            str2parse = str2parse.replace("maj", "May");
            str2parse = str2parse.replace("czerwiec", "June");
            str2parse = str2parse.replace("czerwca", "June");
            str2parse = str2parse.replace("lipiec", "July");
            str2parse = str2parse.replace("lipca", "July");
            str2parse = str2parse.replace("sierpień", "August");
            str2parse = str2parse.replace("sierpnia", "August");
            str2parse = str2parse.replace("wrzesień", "September");
            str2parse = str2parse.replace("września", "September");
            str2parse = str2parse.replace("października", "October");
            str2parse = str2parse.replace("październik", "October");
            str2parse = str2parse.replace("listopada", "November");
            str2parse = str2parse.replace("listopad", "November");
            str2parse = str2parse.replace("grudzień", "December");
            str2parse = str2parse.replace("grudnia", "December");

            // The first format that parses wins, so order decides ambiguous input: "03-04-2015" is
            // read by "dd-MM-yyyy" as 3 April before "MM-dd-yyyy" is ever tried.
            LinkedList<String> llDateFormats = CollectionUtilz.createLinkedList("d MMM yyyy", "dd MMM. yyyy", "dd-MMM-yyyy", "dd-MM-yyyy", "dd/MM/yyyy", "dd MMM', 'yyyy",
                    "E, MMM dd, yyyy", "MMM d. yyyy", "MMM, dd, yyyy", "MMM d, yyyy", "MMM d,yyyy", "MMM d yyyy", "d'th' MMM, yyyy", "d'th' MMM yyyy", "MM-dd-yyyy", "MM/dd/yyyy",
                    "MMM dd, yyyy", "dd.MM.yyyy", "d.MM.yyyy", "MMM. dd, yyyy", "'info:eu-repo/date/embargoend/'yyyy-MM-dd", "MM.yyyy", "MM-yyyy", "yyyy -MM-dd",
                    "yyyy-MM-dd", "yyyy--MM-dd", "yyyy-MM", "yyyy/MM/dd", "yyyy-MMM-dd", "yyyy -MM- dd", "yyyy MMM dd", "yyyy-dd-MM", "yyyy/dd/MM",
                    "'dateofgranted:'yyyy-MM-dd", "EEE, dd MMM yyyy HH:mm:ss", "MMM, yyyy", "'['yyyy-MM']'", "MM/yyyy", "MMM yyyy", "yyyy.MM", "yyyyMMdd", "yyyyMMddHHmm",
                    "yyyyMM", "yyyy/MM", "yyyy-MMM");

            // Formats that carry only a year, tried after every full format has failed; the quoted
            // literal text lets annotated years such as "©2015" or "2015 (in press)" parse.
            LinkedList<String> llOnlyYearFormats = CollectionUtilz.createLinkedList("yyyy,' nr '", "yyyy '(wyd. oryg. i cyfrowe)'", "yyyy '(wyd. cyfrowe)'", "yyyy '(wyd. oryg.)'",
                    "yyyy'-00-00'", "'['yyyy']'", "yyyy']'", "'['yyyy", "yyyy' (in press)'", "yyyy '(modified)'", "yyyy '(created)'", "yyyy';'", "'©'yyyy", "'cop. 'yyyy",
                    "'dl 'yyyy", "'c' yyyy", "yyyy'].'", "yyyy'-'", "'spg' yyyy", "'fall' yyyy", "'summer' yyyy", "'winter' yyyy", "'spring' yyyy", "yyyy 'summer'", "yyyy 'fall'",
                    "yyyy 'spring'", "yyyy 'winter'", "yyyy':summer'", "yyyy':fall'", "yyyy':spring'", "yyyy':winter'", "yyyy': summer'", "yyyy': fall'", "yyyy': spring'",
                    "yyyy': winter'", "yyyy'/summer'", "yyyy'/fall'", "yyyy'/spring'", "yyyy'/winter'", "'summer, 'yyyy", "'fall, 'yyyy", "'spring, 'yyyy", "'winter, 'yyyy",
                    "'c'yyyy", ".yyyy", "yyyy.", "yyyy");

            Date parsedDate = null;

            // try all date formats in order
            for (String strFormat : llDateFormats) {

                // A fresh non-lenient formatter per format makes out-of-range fields such as month
                // 13 fail instead of rolling over; parsing from position 0 returns null on failure
                // rather than throwing, and text after the matched part is ignored.
                SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat, Locale.ENGLISH);
                dateFormat.setLenient(false);

                ParsePosition newPosition = new ParsePosition(0);

                parsedDate = dateFormat.parse(str2parse, newPosition);

                if (parsedDate != null) {
                    break;
                }
            }

            boolean bOnlyYearFormat = false;

            // try year only formats as well if all other have been tried
            // but take care: the pure "yyyy" format in SimpleDateFormat is only used for four character long strings
            if (parsedDate == null) {

                for (String strFormat : llOnlyYearFormats) {

                    if (strFormat.equals("yyyy") && str2parse.length() != 4) {
                        continue;
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat, Locale.ENGLISH);
                    dateFormat.setLenient(false);

                    ParsePosition newPosition = new ParsePosition(0);

                    parsedDate = dateFormat.parse(str2parse, newPosition);

                    // Year-only matches are counted and flagged here; the flag later stops the
                    // date from being stored.
                    if (parsedDate != null) {
                        m_iOnlyYearDateEntities++;
                        bOnlyYearFormat = true;
                        break;
                    }
                }
            }

            if (parsedDate != null) {

                // The raw value is removed before the check, so an implausible or year-only date
                // leaves the entity without MODIFIED.
                hsAttName2Value.remove(TikaCoreProperties.MODIFIED.getName());

                try {
                    // plausibility check of the parsed date against a range of 500 years
                    if (DateUtils.daysBetween(new Date(), parsedDate) < (365 * 500)) {
                        // Only dates within 365*500 = 182,500 days as reported by
                        // DateUtils.daysBetween are kept; a year-only match passes the check but
                        // is not stored, so it ends neither in MODIFIED nor in the error count.
                        if (!bOnlyYearFormat) {
                            // The date is stored as the string form of the number from
                            // DateUtils.date2Number, replacing the free-text original.
                            hsAttName2Value.add(TikaCoreProperties.MODIFIED.getName(), String.valueOf(DateUtils.date2Number(parsedDate)));
                        }
                    }
                    else {
                        LoggerFactory.getLogger(BaseJsonParser.class.getName()).warn("date parse error:" + str2parse + " => " + parsedDate);
                        m_iErrorDateEntities++;
                    }
                }
                catch (Exception e) {
                    // An exception from the date utilities is treated like an implausible date:
                    // logged and counted, with MODIFIED already removed.
                    LoggerFactory.getLogger(BaseJsonParser.class.getName()).warn("date parse error:" + str2parse + " => " + parsedDate);
                    m_iErrorDateEntities++;
                }
            }
            else {
                // no format matched, the date is dropped
                hsAttName2Value.remove(TikaCoreProperties.MODIFIED.getName());
                m_iErrorDateEntities++;
            }
        }

        // transform the old (caf, can, cas, cau, ceu, cna, csa) to the new (af, an, as, au, eu, na, sa) continent codes
        String strAttName = "continentCode";
        Collection<String> colContinentCode = hsAttName2Value.get(strAttName);
        // Only the first continentCode value is checked; a code not in the table, such as an
        // already new "eu", is kept. Example: "ceu" is replaced by "eu".
        if (colContinentCode.size() > 0 && colContinentCode.iterator().next() != null) {
            String strOld = colContinentCode.iterator().next();
            String strNew = hsContinentCodeOld2New.get(strOld);

            if (strNew != null) {
                hsAttName2Value.remove(strAttName, strOld);
                hsAttName2Value.add(strAttName, strNew);
            }
        }

        // reduce snippet to maximum length of 350 characters
        strAttName = "snippet";
        Collection<String> colSnippet = hsAttName2Value.get(strAttName);
        if (colSnippet.size() > 0 && colSnippet.iterator().next() != null) {
            String strOld = colSnippet.iterator().next();
            // 347 characters plus the three-character ellipsis give exactly 350; a 400-character
            // snippet becomes its first 347 characters followed by "...", while one of 350 or
            // fewer stays unchanged. Only the first snippet value is examined.
            if (strOld.length() > 347) {
                String strNew = strOld.substring(0, 347) + "...";
                hsAttName2Value.remove(strAttName, strOld);
                hsAttName2Value.add(strAttName, strNew);
            }
        }

        // simplify the globalSource values to their last path segment in lower case
        strAttName = "globalSource";
        // The values are copied before the attribute is removed, so the loop still reads the
        // originals while only the cleaned ones are re-added.
        Collection<String> colGlobalSource = new LinkedList<String>(hsAttName2Value.get(strAttName));
        hsAttName2Value.remove(strAttName);
        for (String strOld : colGlobalSource) {
            // The trailing slash goes first so the next step keeps the last non-empty path
            // segment; e.g. "info:eu-repo/semantics/article/" becomes "article".
            strOld = strOld.replaceAll("/$", "");
            String strNew = strOld.replaceAll(".*/", "");
            // Leading characters that are neither word characters nor opening brackets, and
            // trailing ones that are neither word characters nor closing brackets, are cut:
            // "(thesis)" stays whole, "-thesis." becomes "thesis".
            strNew = strNew.replaceAll("^[^\\w\\(\\[]+", "");
            strNew = strNew.replaceAll("[^\\w\\)\\]]+$", "");
            // Splits camel case at each lowercase-uppercase boundary before lowercasing, so
            // "conferenceObject" becomes "conference object".
            strNew = strNew.replaceAll("(?<=[a-z])([A-Z])", " $1");
            // Example: "doc-type:Thesis" gets no space, since ":" precedes the capital, then loses
            // the prefix and ends as "thesis".
            strNew = strNew.replaceAll("^doc-type:", "");
            strNew = strNew.toLowerCase();

            // Blank results and results made only of digits and whitespace, such as "2015", are
            // dropped instead of re-added.
            if (!StringUtils.nullOrWhitespace(strNew) && !strNew.matches("[\\s\\d]*")) {
                hsAttName2Value.add(strAttName, strNew);
            }
        }

        // add steep, topic1 and queryName for dcdeweyones
        Collection<String> colDcdeweyones = hsAttName2Value.get("dcdeweyones");
        // Codes come from whatever dcdeweyones values the entity carries; each code's steep,
        // topic1 and queryName values from the CSV are added without duplicates.
        for (String strDcdeweyone : colDcdeweyones) {
            hsAttName2Value.addAllNoDoubles("steep", hsDcdeweyones2steep.get(strDcdeweyone));
            hsAttName2Value.addAllNoDoubles("topic1", hsDcdeweyones2topic1.get(strDcdeweyone));
            hsAttName2Value.addAllNoDoubles("queryName", hsDcdeweyones2queryName.get(strDcdeweyone));
        }

        // add steep, topic1 and queryName for dcdeweytens
        Collection<String> colDcdeweytens = hsAttName2Value.get("dcdeweytens");
        // Tens-level codes extend the same three attributes; addAllNoDoubles keeps a value already
        // added from the ones level from appearing twice.
        for (String strDcdeweyten : colDcdeweytens) {
            hsAttName2Value.addAllNoDoubles("steep", hsDcdeweytens2steep.get(strDcdeweyten));
            hsAttName2Value.addAllNoDoubles("topic1", hsDcdeweytens2topic1.get(strDcdeweyten));
            hsAttName2Value.addAllNoDoubles("queryName", hsDcdeweytens2queryName.get(strDcdeweyten));
        }

        // add steep, topic1 and queryName for dcdeweyhuns
        Collection<String> colDcdeweyhuns = hsAttName2Value.get("dcdeweyhuns");
        // The hundreds level is handled the same way, so an entity with codes on all three levels
        // gets the union of their mapped values.
        for (String strDcdeweyhun : colDcdeweyhuns) {
            hsAttName2Value.addAllNoDoubles("steep", hsDcdeweyhuns2steep.get(strDcdeweyhun));
            hsAttName2Value.addAllNoDoubles("topic1", hsDcdeweyhuns2topic1.get(strDcdeweyhun));
            hsAttName2Value.addAllNoDoubles("queryName", hsDcdeweyhuns2queryName.get(strDcdeweyhun));
        }

        // Delegates only after all rewrites, so the base class receives the normalized date,
        // continent code, snippet, globalSource and Dewey-derived values.
        super.handleMetadata(hsAttName2Value, handler, metadata, context);
    }
}
