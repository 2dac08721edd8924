/*
 * Turns an article landing page into one data entity. The incoming stream is closed unread, and
 * the page is fetched again from the "source" metadata URL. Date, title, authors and reference
 * authors are copied from fixed CSS selectors into the metadata, replacing earlier values only
 * where a selector matches. If a PDF download link exists, the PDF is crawled with a nested Leech;
 * its text becomes the body and its metadata is merged in. Otherwise the page's ".a-plus-plus"
 * text is the body. Metadata and body then go to the given handler through
 * SubDataEntityContentHandler.
 */
package de.dfki.leech.foresight;

import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.SubDataEntityContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;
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

public class SpringerLinkDocumentParser extends AbstractParser{
	

	private static final long serialVersionUID = -4358818721569908234L;

	public static void main(String[] args) throws Exception {
		Leech l = new Leech();
		String strSource = "http://rd.springer.com/article/10.1007/s12273-014-0184-5";
		ParseContext context = new ParseContext();
		l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), context);	
	}


    private static final Set<MediaType> SUPPORTED_TYPES = 
        Collections.unmodifiableSet(new HashSet<MediaType>(
                Arrays.asList(
                                new MediaType[]{ MediaType.application("vnd.fs.springerlinkDocument")
                                               })));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
      return SUPPORTED_TYPES;
    }


	/*
	 * 
	 * (non-Javadoc)
	 * @see org.apache.tika.parser.Parser#parse(java.io.InputStream, org.xml.sax.ContentHandler, org.apache.tika.metadata.Metadata, org.apache.tika.parser.ParseContext)
	 */
	@Override
	public void parse(InputStream stream, ContentHandler handler, final Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
		
		// do nothing with this
		stream.close();

		// Must be a full URL, since Jsoup.connect fetches it over the network; a failed fetch
		// throws out of parse.
		String strDocUrl = metadata.get("source");
				
		Document doc = Jsoup.connect(strDocUrl).get();
		
		// publishing date
		Elements docElements = doc.select("#abstract-about-cover-date");
		if(!docElements.isEmpty()){
			String strDocSiteDate = docElements.text();
			// Remove before add, so the page date replaces any existing value instead of becoming
			// a second one.
			metadata.remove(TikaCoreProperties.MODIFIED.getName());
			metadata.add(TikaCoreProperties.MODIFIED.getName(), strDocSiteDate);
		}
				
		// Title
		docElements = doc.select("#title");
		if(!docElements.isEmpty()){
			metadata.remove(TikaCoreProperties.TITLE.getName());
			metadata.add(TikaCoreProperties.TITLE.getName(), docElements.text());
		}
		
		
		
		// Authors
		docElements = doc.select(".author-list > ul:nth-child(1) > li.author");
		if(!docElements.isEmpty()){
			// Old creators are cleared only when at least one author item is present; an item
			// without a leading link adds no name.
			metadata.remove(TikaCoreProperties.CREATOR.getName());
			for(Element authorBoxElement : docElements){
				
				Elements authorElement = authorBoxElement.select("a:nth-child(1)");
				if(!authorElement.isEmpty()){
					String strAuthor = authorElement.text();
					
					metadata.add(TikaCoreProperties.CREATOR.getName(), strAuthor);
				}
			}
		}
		
		
		// References
		String strAttName = "referenceAuthor";
		// The set collapses repeated reference authors, so each name is added once, but in no
		// fixed order.
		HashSet<String> sReferenceAuthors = new HashSet<String>();
		docElements = doc.select("div.formatted:nth-child(1) > ol:nth-child(1) > li");
		if(!docElements.isEmpty()){
			metadata.remove(strAttName);
			for(Element authorBoxElement : docElements){
								
				Elements referenceElement = authorBoxElement.select("span:nth-child(1)");
				if(!referenceElement.isEmpty()){
					String strReferenceAuthor = referenceElement.text();
					try {
						// Every reference author, repeats included, is also appended to
						// "cites.txt"; a write failure is only printed and does not stop parsing.
						FileUtilz.append2File(strReferenceAuthor+"\n", "cites.txt", "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					sReferenceAuthors.add(strReferenceAuthor);
				}
			}
			for(String strReferenceAuthor : sReferenceAuthors){
				metadata.add(strAttName, strReferenceAuthor);
			}
		}
		
		
		
		
		// A holder lets the anonymous callback below set the body, because a captured local
		// variable cannot be reassigned.
		ValueBox<String> bodyBox = new ValueBox<String>(null);
		
		
		// try to find link to pdf and extract the full text from there
		Elements link2pdf = doc.select("#abstract-actions-download-article-pdf-link[href]");
		
		// Article, chapter and book link selectors are tried in that order; the first non-empty
		// match is used.
		if (link2pdf.isEmpty())
			link2pdf = doc.select("#abstract-actions-download-chapter-pdf-link[href]");
		
		if (link2pdf.isEmpty())
			link2pdf = doc.select("#abstract-actions-download-book-pdf-link[href]");
		
		if(!(link2pdf.isEmpty())){
			// On an Elements list, attr reads the first matching element, giving its absolute URL.
			String strLink2pdf = link2pdf.attr("abs:href");
			
			// The entity is reported under the PDF URL from here on.
			metadata.remove("source");
			metadata.add("source", strLink2pdf);
			
			
			Leech l = new Leech();
			// The nested crawl delivers each result to processNewData; the wrapping
			// PrintlnContentHandler prints only errors.
			l.parse(strLink2pdf, new PrintlnContentHandler(new DataSinkContentHandlerAdapter(){
				
				@Override
				public void processNewData(Metadata pdfMetadata, String strFulltext) {
					// A null text keeps the earlier body; if several results arrive, the last
					// non-null text wins.
					if(strFulltext != null)
						bodyBox.setValue(strFulltext);

					// The PDF's own source is dropped so that the single source set above is not
					// joined by a second one.
					pdfMetadata.remove("source");
					for(String strKey : pdfMetadata.names()){
						for(String strValue : pdfMetadata.getValues(strKey)){
							
							// these attributes make problems
							if("dataEntityId".equals(strKey) || "dataEntityContentFingerprint".equals(strKey))
									continue;
							
							// The page date takes precedence: the PDF's modified date is added
							// only if none is set. Other keys are appended, so the title can gain
							// a second value.
							if(TikaCoreProperties.MODIFIED.getName().equalsIgnoreCase(strKey)){
								if(metadata.get(TikaCoreProperties.MODIFIED)==null){
									metadata.add(strKey, strValue);
								}
							}else{
								metadata.add(strKey, strValue);
							}
						}	
					}
					
				}
			}).setShowOnlyErrors(true).setVerbosity(PrintlnContentHandler.Verbosity.titlePlusMetadata));
		} else {

			// the body text
			Elements docAbstract = doc.select(".a-plus-plus");
			// Without a PDF link, the body is the joined text of all ".a-plus-plus" elements,
			// empty if there are none.
			bodyBox.setValue(docAbstract.text());
		}
		
		// The body may still be null if the PDF crawl delivered no text.
		SubDataEntityContentHandler contentHandler = new SubDataEntityContentHandler(handler, metadata, bodyBox.getValue());
		contentHandler.triggerSubDataEntityHandling();
	}
}
