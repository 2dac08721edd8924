package de.dfki.km.leech.util;

import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Helpers for plain Tika parsers
 */
public class TikaUtils
{

	/**
	 * Writes one document with the given body to the handler. The data sink behind the handler takes the metadata from
	 * the Metadata object Leech handed to the parser, so the given metadata must be that object
	 */
	public static void writeData2TikaHandler(ContentHandler handler, Metadata metadata, String strBody) throws SAXException
	{
		handler.startDocument();
		// A null body still gives an empty document, because startDocument and endDocument are
		// written either way.
		if(strBody != null) handler.characters(strBody.toCharArray(), 0, strBody.length());
		handler.endDocument();
	}
}
