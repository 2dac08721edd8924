/*
 * Ignores the passed stream and instead fetches the page named by the 'source' metadata with
 * Jsoup. It copies the date, title, authors and reference authors into the metadata and the
 * abstract into a body string. Each field is replaced only when its selector matches, so unmatched
 * fields keep the caller's values. The references may need a second request to a derived '.refs'
 * page, and the results go to the caller's handler through SubDataEntityContentHandler.
 */
package de.dfki.leech.foresight;

import de.dfki.km.leech.Leech;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.sax.PrintlnContentHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A parser for sagepub article pages, that extracts date, title, authors, reference authors and the abstract of the publication.
 */
public class SagePubDocumentParser extends AbstractParser
{
    private static final long serialVersionUID = -4358818721569908234L;

    /**
     * Demo entry: parses one fixed article address with Leech and prints all handler output.
     */
    public static void main(String[] args) throws Exception
    {
        Leech l = new Leech();
        String strSource = "http://erg.sagepub.com/content/17/3/14.abstract";
        ParseContext pc = new ParseContext();
        l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
    }
    
    /**
     * The supported types of this parser.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.application("vnd.fs.sagepubDocument"))));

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
        // The stream's bytes are not used; it is closed at once and the page is loaded again from
        // the 'source' URL.
        is.close();
        String strDocUrl = metadata.get("source");
        Document doc = Jsoup.connect(strDocUrl).get();
        Elements docElements = doc.select(".slug-pub-date");

        // Ahead-of-print articles carry their date under another class, which is tried only when
        // the regular date class is absent.
        if(docElements.isEmpty())
            docElements = doc.select(".slug-ahead-of-print-date");
        
        if(!docElements.isEmpty())
        {
            String strDocSiteDate = docElements.text();
            // Removing first makes the page date the single MODIFIED value rather than an extra
            // one.
            metadata.remove(TikaCoreProperties.MODIFIED.getName());
            metadata.add(TikaCoreProperties.MODIFIED.getName(), strDocSiteDate);
        }
        
        // logged in or not
        boolean bNoRights = false;
        // The full-text title id is absent in some page variants. If the login message box then
        // appears, the citation title is used and bNoRights is set, which later lets reference
        // authors stand in for missing creators.
        docElements = doc.select("#article-title-1");
        if(docElements.isEmpty())
        {
            Elements docElements4MsgBox = doc.select("#hw-login-msg-box-text");
            if(!docElements4MsgBox.isEmpty())
            {
                //fallback: e.g. abstract tab: not logged in
                docElements = doc.select(".cit-title");
                bNoRights = true;
            }
        }

        if(!docElements.isEmpty())
        {
            metadata.remove(TikaCoreProperties.TITLE.getName());
            metadata.add(TikaCoreProperties.TITLE.getName(), docElements.text());
        }
                
        docElements = doc.select(".contributor-list");
        if(!docElements.isEmpty())
        {
            // Only name-search nodes inside the list count; a list without them still clears the
            // creator field and leaves it empty.
            docElements = docElements.select(".name-search");
            
            // reset creator
            metadata.remove(TikaCoreProperties.CREATOR.getName());
            for(Element authorBoxElement  : docElements)
            {
                String strAuthor = authorBoxElement.text();

                metadata.add(TikaCoreProperties.CREATOR.getName(), strAuthor);
            }                                  
        }

        
        String strBody = "";
        Elements docAbstract = doc.select(".abstract");
        
        if(!docAbstract.isEmpty())
        {
            strBody = docAbstract.text();
        }
        
        // Drops the leading heading word, e.g. 'Abstract We study X' becomes 'We study X'.
        if(strBody.startsWith("Abstract "))
            strBody = strBody.replaceFirst("Abstract ", "");
                  
                
                
        String strAttName = "referenceAuthor";
        HashSet<String> sReferenceAuthors = new HashSet<String>();
        // with or without access to full text (e.g. mark "references" tab)
        docElements = doc.select(".cit-auth");
        
        // Without citation authors on this page, the reference page is loaded, and its authors are
        // used only when it shows no login message box; from here doc refers to that page.
        if(docElements.isEmpty())
        {
            // The trailing run of non-digits is replaced, e.g. 'x/14.abstract' becomes
            // 'x/14.refs'.
            String strDocUrl4refs = strDocUrl.replaceFirst("\\D*$", ".refs");

            doc = Jsoup.connect(strDocUrl4refs).get();

            Elements docElements4MsgBox = doc.select("#hw-login-msg-box-text");
            if(docElements4MsgBox.isEmpty())
                docElements = doc.select(".cit-auth");
        }
        if(!docElements.isEmpty())
        {
            // reset reference author(s)
            metadata.remove(strAttName);
            
            // The HashSet keeps each name once across all references, and its iteration order is
            // not the page order.
            for(Element authorBoxElement  : docElements)
            {
                String strReferenceAuthor = authorBoxElement.text();
                sReferenceAuthors.add(strReferenceAuthor);
            }
            
            // Without rights, only the first reference author fills an empty creator field: once
            // one is added, get is non-null and the rest go to referenceAuthor.
            for(String strReferenceAuthor : sReferenceAuthors)
                if(bNoRights && metadata.get(TikaCoreProperties.CREATOR) == null)
                    metadata.add(TikaCoreProperties.CREATOR.getName(), strReferenceAuthor);
                else
                    metadata.add(strAttName, strReferenceAuthor);
        }
        
        SubDataEntityContentHandler sdech = new SubDataEntityContentHandler(ch, metadata, strBody);

        sdech.triggerSubDataEntityHandling();
    }
}
