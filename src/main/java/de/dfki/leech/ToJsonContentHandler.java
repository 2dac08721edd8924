/*
 * Streams each new data entity into one UTF-8 JSON array file as an object holding its metadata
 * and body. The constructor opens the file and the array, and crawlFinished closes both, so the
 * file is a complete JSON document only after crawlFinished runs. Every other data callback writes
 * nothing.
 */
package de.dfki.leech;

import com.google.gson.stream.JsonWriter;

import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.sax.DataSinkContentHandler;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.tika.metadata.Metadata;
import org.slf4j.LoggerFactory;

/**
 * Simple content handler that exports the new data as json array
 *
 */
public class ToJsonContentHandler extends DataSinkContentHandler {
	
	protected JsonWriter	m_jsonWriter;
	protected String		m_strTargetFileName;
	
	
	public ToJsonContentHandler(String strTargetFileName) throws IOException {
		m_strTargetFileName = strTargetFileName;
		// The target file is created or overwritten as soon as the handler is built, before any
		// data arrives.
		m_jsonWriter = new JsonWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strTargetFileName), "UTF-8")));
		
		m_jsonWriter.beginArray();
	}
	
	@Override
	public void crawlFinished() {
		try {
			// This call closes the array opened in the constructor; until then the output is an
			// unterminated array.
			m_jsonWriter.endArray();
			
			m_jsonWriter.flush();
			m_jsonWriter.close();
		} catch (IOException e) {
			LoggerFactory.getLogger(ToJsonContentHandler.class.getName()).error("Error", e);
		}
	}
	
	@Override
	public void processErrorData(Metadata metadata) {
	}
	
	@Override
	public void processModifiedData(Metadata metadata, String strFulltext) {
	}
	
	@Override
	public void processNewData(Metadata metadata, String strFulltext) {
		try {
			
			m_jsonWriter.beginObject();
			
			// Each metadata name becomes one key. With no values it is written as null, with one
			// value as a string, and with two or more as an array of strings.
			for (String strKey : metadata.names()) {
				
				String[] straValues = metadata.getValues(strKey);
				
				m_jsonWriter.name(strKey);
				
				if (straValues.length == 0) {
					m_jsonWriter.nullValue();
				}
				else if (straValues.length == 1) {
					m_jsonWriter.value(straValues[0]);
				}
				else {
					m_jsonWriter.beginArray();
					for (String strValue : straValues) {
						m_jsonWriter.value(strValue);
					}
					m_jsonWriter.endArray();
				}
			}
			
			m_jsonWriter.name("body");
			// A null, empty or whitespace-only fulltext is written as a JSON null, so "body" is
			// always present as a key.
			if (StringUtils.nullOrWhitespace(strFulltext)) {
				m_jsonWriter.nullValue();
			}
			else {
				m_jsonWriter.value(strFulltext);
			}
			
			
			m_jsonWriter.endObject();
			
			
		} catch (IOException e) {
			LoggerFactory.getLogger(ToJsonContentHandler.class.getName()).error("Error", e);
		}
	}
	
	@Override
	public void processProcessedData(Metadata metadata) {
	}
	
	@Override
	public void processRemovedData(Metadata metadata) {
	}
	
	@Override
	public void processUnmodifiedData(Metadata metadata) {
	}
	
	
}
