/*
 * Loads the article page named by the 'source' metadata in an HtmlUnit browser with JavaScript
 * turned on, instead of reading the passed stream. From that page it takes a date from the volume
 * line, the title, all author names and the first abstract paragraph. Metadata fields are replaced
 * only when their element is found. The browser is shut down in finally, and the results go to the
 * caller's handler through SubDataEntityContentHandler.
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A parser for sciencedirect article pages, that extracts date, title, authors and the abstract of the publication.
 */
public class ScienceDirectDocumentParser extends AbstractParser
{
    private static final long serialVersionUID = -4358818721569908234L;

    /**
     * Demo entry: runs Leech on one fixed article address and prints everything the handler
     * receives.
     */
    public static void main(String[] args) throws Exception
    {
        Leech l = new Leech();
        String strSource = "http://www.sciencedirect.com/science/article/pii/S1569190X11001973";
        ParseContext pc = new ParseContext();
        l.parse(strSource, new PrintlnContentHandler(PrintlnContentHandler.Verbosity.all), pc);
    }
    
    /**
     * The supported types of this parser.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.application("vnd.fs.sciencedirectDocument"))));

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
        // The stream is closed unread; the browser fetches the page itself from the 'source' URL.
        is.close();
        String strDocUrl = metadata.get("source");
        List<WebElement> elements = null;
        
        // Sets the commons-logging factory to its no-op log, so loggers it creates afterwards,
        // such as HtmlUnit's, print nothing.
        LogFactory factory = LogFactory.getFactory();
        factory.setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
 
        WebDriver driver = new HtmlUnitDriver(true);
        
        try
        {
            // Each lookup polls for up to 10 seconds, so a selector with no match returns an empty
            // list only after that wait.
            driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
            driver.get(strDocUrl);
            
            elements = driver.findElements(By.cssSelector(".volIssue"));
            if(!elements.isEmpty())
            {
            	String strDocSiteDate = elements.get(0).getText();
            	// The volume line is split at commas, and parts naming volume, issue or pages are
            	// skipped. Each remaining part replaces MODIFIED, so the last one wins, e.g.
            	// 'Volume 19, Issue 1, X, Pages 1-10' leaves 'X'.
            	String[] split = strDocSiteDate.split(",");
            	for (String strDate : split) {
            		if (strDate.toLowerCase().contains("volume") || strDate.toLowerCase().contains("issue") || strDate.toLowerCase().contains("pages"))
            			continue;
            		
            		metadata.remove(TikaCoreProperties.MODIFIED.getName());
                    metadata.add(TikaCoreProperties.MODIFIED.getName(), strDate.trim());	
				}
                
            }
            
            // The title is taken from the document's <title> element, not from a heading in the
            // page. That element is not rendered, so its text comes from the driver's getTitle().
            elements = driver.findElements(By.cssSelector("title"));
            if(!elements.isEmpty())
            {
                metadata.remove(TikaCoreProperties.TITLE.getName());
                metadata.add(TikaCoreProperties.TITLE.getName(), driver.getTitle());
            }
            
    		// Every .authorName text becomes one creator value in page order, after earlier
    		// creators are cleared.
    		elements = driver.findElements(By.cssSelector(".authorName"));
            if(!elements.isEmpty())
            {
            	// reset creator
            	metadata.remove(TikaCoreProperties.CREATOR.getName());
            	for(WebElement authorBoxElement  : elements)
                {
                    String strAuthor = authorBoxElement.getText();

                    metadata.add(TikaCoreProperties.CREATOR.getName(), strAuthor);
                } 


            }
            
            String strBody = "";
            // Only the first paragraph of the first div.abstract is used; without it the body
            // stays empty.
            elements = driver.findElements(By.cssSelector("div.abstract"));
            
            if(!elements.isEmpty())
            {
                List<WebElement> abstractElements = elements.get(0).findElements(By.cssSelector("p"));
                if (!abstractElements.isEmpty())
                    strBody = abstractElements.get(0).getText();
            }
        	
			// Passing the result on inside try keeps the browser open until the handler returns;
			// quit in finally then ends it even if a step throws.
			SubDataEntityContentHandler sdech = new SubDataEntityContentHandler(ch, metadata, strBody);

			sdech.triggerSubDataEntityHandling();
        }
        finally
        {
            driver.quit();
        }
    }
}
