package de.dfki.inquisitor.file;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Small file helpers
 */
public class FileUtilz {
	
	/**
	 * The content of the file, read as UTF-8 (malformed bytes are replaced)
	 */
	public static String file2String(String strPath) throws IOException {
		// Reads the whole file into memory at once. new String replaces malformed UTF-8 bytes
		// rather than throwing.
		return new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8);
	}
	
	/**
	 * Appends the text to the file in the given encoding, creating the file if needed
	 */
	public static void append2File(String strText, String strFileName, String strEncoding) throws IOException {
		// CREATE with APPEND appends to an existing file and makes a missing one. An unknown
		// encoding name throws before the file is touched.
		Files.write(Paths.get(strFileName), strText.getBytes(Charset.forName(strEncoding)), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
