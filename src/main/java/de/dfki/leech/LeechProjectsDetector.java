/*
 * Maps a resource to a media type from its "resourceName" metadata alone; the input stream is
 * never read. A chain of regular expressions is tested in order and the first full match wins, so
 * more specific patterns must stay ahead of the broader ones that would also match. Names that are
 * absent or match nothing get the generic octet-stream type, which marks them as not handled here.
 */
package de.dfki.leech;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

/**
 *
 * Simple Mime Type Detector based on the resource name.
 *
 */
public class LeechProjectsDetector implements Detector {

    private static final long serialVersionUID = 6210460472248708801L;

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        // Without a resource name there is nothing to match against, so the generic type is
        // returned.
        String name = metadata.get("resourceName");
        if (name == null) {
            return MediaType.OCTET_STREAM;
        }

        // Check for springer link
        if (name.matches(".+link.springer.com/search.+")) {
            // String.matches needs the whole name to match, and the leading ".+" needs at least
            // one character before the host part, such as a scheme.
            return MediaType.application("vnd.fs.springerlinkSearch");
        }

        if (name.matches(".+rd.springer.com/search.+")) {
            return MediaType.application("vnd.fs.springerlinkSearch");
        }

        if (name.matches(".+link.springer.com/journal.+")) {
            return MediaType.application("vnd.fs.springerlinkJournal");
        }

        if (name.matches(".+rd.springer.com/journal.+")) {
            return MediaType.application("vnd.fs.springerlinkJournal");
        }

        if (name.matches(".+link.springer.com/article.+")) {
            return MediaType.application("vnd.fs.springerlinkDocument");
        }

        if (name.matches(".+rd.springer.com/article.+")) {
            return MediaType.application("vnd.fs.springerlinkDocument");
        }

        if (name.matches(".+link.springer.com/chapter.+")) {
            return MediaType.application("vnd.fs.springerlinkDocument");
        }

        if (name.matches(".+rd.springer.com/chapter.+")) {
            return MediaType.application("vnd.fs.springerlinkDocument");
        }

        if (name.matches(".+sciencedirect.com/science/journal.+")) {
            return MediaType.application("vnd.fs.sciencedirectJournal");
        }

        if (name.matches(".+sciencedirect.com/science/article.+")) {
            return MediaType.application("vnd.fs.sciencedirectDocument");
        }

        // The ".toc" pattern must come before the numeric content pattern: a name ending in
        // "/content/12/3/4.toc" matches both, and checking in this order makes it a journal, not a
        // document.
        if (name.matches(".+sagepub.com/content.+\\.toc.*")) {
            return MediaType.application("vnd.fs.sagepubJournal");
        }

        if (name.matches(".+sagepub.com/content/\\d+/\\d+/\\d+.*")) {
            return MediaType.application("vnd.fs.sagepubDocument");
        }

        if (name.matches(".+epubs.siam.org/toc.+")) {
            return MediaType.application("vnd.fs.siamJournal");
        }

        if (name.matches(".+epubs.siam.org/doi.+")) {
            return MediaType.application("vnd.fs.siamDocument");
        }

        // ////////////////// DHBW/////////////
        if (name.matches(".+[/\\\\]dhbw_thesisCorpus4dynaq[/\\\\].+\\.pdf")) {
            return MediaType.application("vnd.dhbw.thesis_pdf");
        }

        // A name ending in ".pdf.csv" in the thesis corpus folder fails the ".pdf" check above,
        // because that pattern must end the name, but it would also match the general ".csv" check
        // below, so it has to be tested first.
        if (name.matches(".+[/\\\\]dhbw_thesisCorpus4dynaq[/\\\\].+\\.pdf.csv")) {
            return MediaType.application("vnd.dhbw.thesis_pdfcsv");
        }

        // Both sub-folder checks precede the general corpus ".csv" check. For example,
        // ".../dhbw_thesisCorpus4dynaq/titleCSVs/a.csv" fails this pattern, matches the next one
        // and returns there, never reaching the broader rule.
        if (name.matches(".+[/\\\\]dhbw_thesisCorpus4dynaq[/\\\\]stuttgartCSVs[/\\\\].+\\.csv")) {
            return MediaType.application("vnd.dhbw.thesis_csv");
        }

        if (name.matches(".+[/\\\\]dhbw_thesisCorpus4dynaq[/\\\\]titleCSVs[/\\\\].+\\.csv")) {
            return MediaType.application("vnd.dhbw.thesis_title_csv");
        }

        if (name.matches(".+[/\\\\]dhbw_thesisCorpus4dynaq[/\\\\].+\\.csv")) {
            return MediaType.application("vnd.dhbw.thesis_ocrcsv");
        }

        /////////////////// WEBCRAWL-CSV/////////////////////
        if (name.matches(".+[/\\\\]webcrawlCsvs[/\\\\].+\\.csv")) {
            return MediaType.application("vnd.dynaq.webcrawl_csv");
        }

        // not handled by leech
        return MediaType.OCTET_STREAM;
    }
}
