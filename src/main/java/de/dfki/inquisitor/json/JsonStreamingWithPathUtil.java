package de.dfki.inquisitor.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Streams json with gson's {@link JsonReader}: moves the reader to a json path and hands every simple value with its
 * path to a handler
 */
public class JsonStreamingWithPathUtil {
	
	/**
	 * Callback for the simple values found by {@link JsonStreamingWithPathUtil#handleJson(JsonReader, String, JsonAttSimpleValuePairHandler)}
	 */
	public interface JsonAttSimpleValuePairHandler {
		
		/**
		 * Called for every simple (string, number, boolean) value; null values are skipped.
		 * 
		 * @param strJsonPath the value's path from the document root as {@link JsonReader#getPath()} writes it, e.g.
		 *            "$.response.docs[3].dctype[1]"
		 * @param strAttName the name of the property holding the value (for an array element the array's property name),
		 *            null when there is none
		 * @param strAttValue the value as text (numbers as written in the json)
		 * @param valueType STRING, NUMBER or BOOLEAN
		 * @param lCurrentArrayIndices the indices of the arrays entered within the current handleJson call, outermost
		 *            first (a copy)
		 */
		void handleAttValuePair(String strJsonPath, String strAttName, String strAttValue, JsonToken valueType, List<Integer> lCurrentArrayIndices);
	}
	
	
	/**
	 * With a path (e.g. "$", "$.a.b", "$.a[2].b"; names written as-is, they must not hold '.' or '['), moves the reader
	 * onto the value at that path, throwing an IOException if the document has none. Then, with a handler, streams the
	 * value under the reader (object, array or simple value) and calls the handler for each simple value in it, leaving
	 * the reader behind that value.
	 */
	public static void handleJson(JsonReader reader, String strPath, JsonAttSimpleValuePairHandler handler) throws IOException {
		// With a null path the reader stays where it is, and streaming starts at its current
		// value.
		if (strPath != null) move2Path(reader, strPath);
		if (handler == null) return;
		// the name holding the start value: last path segment without array indices
		String strName = reader.getPath().replaceAll("(\\[\\d+\\])+$", "");
		strName = strName.equals("$") ? null : strName.substring(strName.lastIndexOf('.') + 1);
		handleValue(reader, strName, new LinkedList<>(), handler);
	}
	
	/**
	 * Walks token by token. Names are consumed, containers are entered only when the target path
	 * continues inside them, and everything else is skipped whole. Reaching the end of an entered
	 * container or of the document means the path is not there.
	 */
	private static void move2Path(JsonReader reader, String strPath) throws IOException {
		while (true) {
			JsonToken token = reader.peek();
			if (token == JsonToken.NAME)
				reader.nextName();
			else if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY || token == JsonToken.END_DOCUMENT)
				throw new IOException("json path not found: " + strPath);
			else {
				String strCurrent = reader.getPath();
				// After the preceding name, getPath gives the peeked value's own path, e.g.
				// "$.a[2]", compared as plain text.
				if (strPath.equals(strCurrent)) return;
				// The "." and "[" suffixes stop "$.ab" from counting as a path into "$.a".
				if (token == JsonToken.BEGIN_OBJECT && strPath.startsWith(strCurrent + "."))
					reader.beginObject();
				else if (token == JsonToken.BEGIN_ARRAY && strPath.startsWith(strCurrent + "["))
					reader.beginArray();
				else
					reader.skipValue();
			}
		}
	}
	
	private static void handleValue(JsonReader reader, String strAttName, LinkedList<Integer> llIndices, JsonAttSimpleValuePairHandler handler) throws IOException {
		JsonToken token = reader.peek();
		switch (token) {
			case BEGIN_ARRAY:
				reader.beginArray();
				// Each index is pushed before and popped after its element, so nested arrays add
				// their own index and siblings see only the outer ones.
				for (int i = 0; reader.hasNext(); i++) {
					llIndices.addLast(i);
					handleValue(reader, strAttName, llIndices, handler);
					llIndices.removeLast();
				}
				reader.endArray();
				break;
			case BEGIN_OBJECT:
				reader.beginObject();
				while (reader.hasNext()) {
					String strName = reader.nextName();
					// Inside an object each property's name replaces the array name, while indices
					// of enclosing arrays stay.
					handleValue(reader, strName, llIndices, handler);
				}
				reader.endObject();
				break;
			case NULL:
				reader.nextNull();
				break;
			default:
				String strJsonPath = reader.getPath();
				// Booleans need nextBoolean. nextString gives numbers as written, so "1.50" keeps
				// its trailing zero.
				String strValue = token == JsonToken.BOOLEAN ? String.valueOf(reader.nextBoolean()) : reader.nextString();
				// A copy, because the walk keeps changing the list after the handler returns.
				handler.handleAttValuePair(strJsonPath, strAttName, strValue, token, new ArrayList<>(llIndices));
		}
	}
}
