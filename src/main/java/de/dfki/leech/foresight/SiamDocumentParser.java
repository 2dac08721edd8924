/*
 * Parses the passed stream itself with Jsoup as UTF-8. It takes the acceptance date, title,
 * authors, the texts of the reference list items and the first paragraph of the second abstract
 * section. Metadata fields are replaced only when their elements are found, while reference texts
 * are added to any existing ones. The result goes to the caller's handler through
 * SubDataEntityContentHandler.
 */
package de.dfki.leech.foresight;

import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A parser for siam article pages, that extracts date, title, authors, references and the abstract of the publication.
 */
public class SiamDocumentParser extends AbstractParser
{
    private static final long serialVersionUID = -4358818721569908234L;

    /**
     * Demo entry: parses one fixed reference page with Leech and prints all handler output.
     */
    public static void main(String[] args) throws Exception
    {
        Leech l = new Leech();
        String strSource = "http://epubs.siam.org/doi/ref/10.1137/09074557X";
        ParseContext pc = new ParseContext();
        l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
    }
    
    /**
     * The supported types of this parser.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.application("vnd.fs.siamDocument"))));

    /**
     * @see org.apache.tika.parser.Parser#getSupportedTypes(org.apache.tika.parser.ParseContext)
     */
    public Set<MediaType> getSupportedTypes(ParseContext pc)
    {
        return SUPPORTED_TYPES;
    }

    /**
     * @see org.apache.tika.parser.Parser#parse(java.io.InputStream,org.xml.sax.ContentHandler,org.apache.tika.metadata.Metadata,org.apache.tika.parser.ParseContext)
     */
    public void parse(InputStream is, ContentHandler ch, final Metadata metadata, ParseContext pc) throws IOException, SAXException, TikaException
    {        
        String strDocUrl = metadata.get("source");
        // The rewritten address is only the base for resolving relative links; the content still
        // comes from is, so references are found only if the streamed page contains them.
        strDocUrl = strDocUrl.replace("org/doi/abs", "org/doi/ref");
        
        Document doc = Jsoup.parse(is, "UTF-8", strDocUrl);

        List<Element> elements = doc.select("#historyPanel");
        if(!elements.isEmpty())
        {
            String strDocSiteDate = elements.get(0).text();
            // Group 1 is the text between 'Accepted:' and ' Published', e.g. 'Received: A
            // Accepted: B Published online: C' gives ' B', which is trimmed to 'B'; with no match,
            // MODIFIED keeps its old value.
            MatchResult match = StringUtils.findFirstMatch("Accepted:(.*) Published", strDocSiteDate);
            
            if (match != null)
            {
				strDocSiteDate = match.group(1);
				
				metadata.remove(TikaCoreProperties.MODIFIED.getName());
				metadata.add(TikaCoreProperties.MODIFIED.getName(), strDocSiteDate.trim());
			}            
        }
                
        // Only the first .arttitle element supplies the title.
        elements = doc.select(".arttitle");
        if(!elements.isEmpty())
        {
            metadata.remove(TikaCoreProperties.TITLE.getName());
            metadata.add(TikaCoreProperties.TITLE.getName(), elements.get(0).text());
        }
    
        
        elements = doc.select(".artAuthors");
        if(!elements.isEmpty())
        {
            // Creators are the anchor texts in the first .artAuthors block, so an author shown
            // without a link is not collected.
            elements = elements.get(0).select("a");
            
            metadata.remove(TikaCoreProperties.CREATOR.getName());
            for(Element authorBoxElement  : elements)
            {
                String strAuthor = authorBoxElement.text();

                metadata.add(TikaCoreProperties.CREATOR.getName(), strAuthor);
            }                                  
        }

        
        
		String strAttName = "referenceAuthor";
        HashSet<String> sReferenceAuthors = new HashSet<String>();        
        // Each referenceAuthor value is the full text of one list item of the first
        // .abstractReferences block. The HashSet drops exact duplicates and does not keep list
        // order, and earlier referenceAuthor values are not removed.
        elements = doc.select(".abstractReferences");

        if(!elements.isEmpty())
        {
            elements = elements.get(0).select("li");
            
            for(Element refLi : elements)
            {
                String strRef = refLi.text();
                sReferenceAuthors.add(strRef);
            }                                  
            for(String strReferenceAuthor : sReferenceAuthors)
                metadata.add(strAttName, strReferenceAuthor);
        }

        String strBody = "";
        elements = doc.select(".abstractSection");
        
        if(elements.size() > 1)
        {
            // The second abstract section is used, and the first paragraph in it becomes the body.
            // With fewer than two sections the body stays empty.
            List<Element> abstractElements = elements.get(1).select("p");
            if(!abstractElements.isEmpty())
            {
                strBody = abstractElements.get(0).text();
            }
        }

        // The collected metadata and abstract body go to the caller's handler as this page's data
        // entity.
        SubDataEntityContentHandler sdech = new SubDataEntityContentHandler(ch, metadata, strBody);

        sdech.triggerSubDataEntityHandling();
    }
}
