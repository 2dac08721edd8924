package de.dfki.leech.dhbw;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.util.LeechException;
import de.dfki.km.leech.util.TikaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * 
 * Parser for files containing a thesis title and body separated by ';'. Further metadata is taken
 * from the parent directory name
 *
 */
public class DhbwPdfCsvThesisParser extends AbstractParser {


	/**
	 * Contains the supported mime types of this crawler ->
	 */
	protected static final Set<MediaType> SUPPORTED_TYPES = Set.of(MediaType.application("vnd.dhbw.thesis_pdfcsv"));


	/**
	 * The objects that help us to detect the language
	 */
	protected static TextObjectFactory langDetectorTextProcessor = CommonTextObjectFactories.forDetectingOnLargeText();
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


	/**
	 * Necessary method for Tika ->
	 * Return here just the Set of supported Tika mime types
	 */
	@Override
	public Set<MediaType> getSupportedTypes (ParseContext parseContext) {

		return SUPPORTED_TYPES;
	}


	/**
	 * Necessary method for Tika ->
	 * Reads title and body from the file named in the metadata and writes the body together with the
	 * metadata to the SAX ContentHandler
	 */
	@Override
	public void parse (InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {

		// Metadata and text come from the path in resourceName; the given stream is never read.
		Path pFile = Paths.get(metadata.get("resourceName"));
		// Five dash parts are tried before four; with no match this throws, so every file needs
		// such a parent directory name.
		List<String> lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*)-(.*)", pFile.getParent().getFileName().toString());
		if(lGroups == null) {
			lGroups = StringUtils.findGroups("(.*)-(.*)-(.*)-(.*)", pFile.getParent().getFileName().toString());
		}
		if(lGroups == null) {
			throw new LeechException("Can not parse metadata out of the parent directory name of " + metadata.get("resourceName"));
		}
		metadata.set(TikaCoreProperties.CREATED.getName(), "1.1." + lGroups.get(1));
		metadata.set(TikaCoreProperties.MODIFIED.getName(), "1.1." + lGroups.get(1));
		metadata.set("dhbw_jahrabgabe", lGroups.get(1));
		metadata.set("dhbw_standort", lGroups.get(2));
		metadata.set("dhbw_fachbereich", lGroups.get(3));
		metadata.set("dhbw_modul", lGroups.get(4));
		// A course exists only in the five-part form, e.g. "x-2019-STG-WI-T3300-20A".
		if(lGroups.size() > 5) {
			metadata.set("dhbw_kurs", lGroups.get(5));
		}
		String strTitle = "";
		String strBody = "";
		String strContent = FileUtilz.file2String(pFile.toFile().getAbsolutePath());
		if (StringUtils.notNullOrWhitespace(strContent)) {
			// Only the first two parts are kept; more separators cut the body short, and fewer
			// than two leave title and body empty.
			String[] split = strContent.split(";");
			if (split.length >= 2) {
				strTitle = split[0];
				strBody = split[1];
			}
		}
		metadata.set(TikaCoreProperties.TITLE.getName(), strTitle);

		// An empty body gives no result and therefore "de".
		Optional<LdLocale> langDetected = languageDetector.detect(langDetectorTextProcessor.forText(strBody));
		if (langDetected.isPresent() && "en".equals(langDetected.get().getLanguage())) {
			metadata.add("language_detected", "en");
		} else {
			metadata.add("language_detected", "de");
		}

		// The body is the only text written; the title is passed on as metadata only.
		TikaUtils.writeData2TikaHandler(handler, metadata, strBody);
	}
}
