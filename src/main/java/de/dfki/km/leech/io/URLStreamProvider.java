package de.dfki.km.leech.io;

import de.dfki.km.leech.config.CrawlerContext;
import de.dfki.km.leech.util.LeechException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.mail.URLName;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;

/**
 * Gives the metadata and the stream of a data source, for file: and http(s): URLs
 */
public abstract class URLStreamProvider
{

	/**
	 * The provider for the protocol of the url: file or http(s)
	 */
	public static URLStreamProvider getURLStreamProvider(URLName url)
	{
		// valueOf turns a missing protocol into "null", which fits no provider and ends in the
		// exception. Matching ignores case.
		String strProtocol = String.valueOf(url.getProtocol()).toLowerCase();
		if("file".equals(strProtocol)) return new FileURLStreamProvider();
		if("http".equals(strProtocol) || "https".equals(strProtocol)) return new HttpURLStreamProvider();
		throw new LeechException("No stream provider for " + url);
	}



	/**
	 * Fills the metadata of the source as Leech does: source, resourceName, dataEntityId and dataEntityContentFingerprint
	 * 
	 * @return the given metadata object
	 */
	public abstract Metadata addFirstMetadata(URLName url, Metadata metadata, ParseContext context) throws IOException;



	/**
	 * Opens the stream of the source
	 */
	public abstract InputStream getStream(URLName url, Metadata metadata, ParseContext context) throws IOException;



	/**
	 * For file: URLs. The source is the File.toURI() form, the resourceName the absolute path and the fingerprint the
	 * modification time
	 */
	public static class FileURLStreamProvider extends URLStreamProvider
	{

		protected static File toFile(URLName url)
		{
			try
			{
				// The URI form decodes escapes such as %20. If the url is no valid file URI, its
				// raw file part is used instead.
				return new File(new URI(url.toString()));
			}
			catch (Exception e)
			{
				return new File(url.getFile());
			}
		}



		@Override
		public Metadata addFirstMetadata(URLName url, Metadata metadata, ParseContext context)
		{
			File fiSource = toFile(url);
			// The id is the File.toURI form, so the same file gets the same id whether given as a
			// path or as a URL.
			String strSource = fiSource.toURI().toString();
			metadata.set("source", strSource);
			metadata.set("resourceName", fiSource.getAbsolutePath());
			metadata.set("dataEntityId", strSource);
			// lastModified is 0 for a missing file, so such a file always has the same
			// fingerprint.
			metadata.set("dataEntityContentFingerprint", String.valueOf(fiSource.lastModified()));
			return metadata;
		}



		@Override
		public InputStream getStream(URLName url, Metadata metadata, ParseContext context) throws IOException
		{
			return TikaInputStream.get(toFile(url).toPath());
		}
	}



	/**
	 * For http(s): URLs, through the JVM's proxy settings. The fingerprint is the Last-Modified or ETag header, else the
	 * crawl's start time
	 */
	public static class HttpURLStreamProvider extends URLStreamProvider
	{

		@Override
		public Metadata addFirstMetadata(URLName url, Metadata metadata, ParseContext context)
		{
			CrawlerContext crawlerContext = context == null ? null : context.get(CrawlerContext.class);
			String strSource = url.toString();
			metadata.set("source", strSource);
			metadata.set("resourceName", strSource);
			metadata.set("dataEntityId", strSource);
			// Holds until getStream reads the headers. The crawl start time gives one shared value
			// per crawl to pages without such headers.
			metadata.set("dataEntityContentFingerprint", String.valueOf(crawlerContext == null ? System.currentTimeMillis() : crawlerContext.getCrawlStartTime()));
			return metadata;
		}



		@Override
		public InputStream getStream(URLName url, Metadata metadata, ParseContext context) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			// HttpURLConnection still does not follow redirects between http and https.
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Leech)");
			// getResponseCode sends the request. Error statuses end here before any content is
			// read.
			if(connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);

			// Last-Modified is preferred, ETag is used only when it is missing, and without either
			// the earlier fingerprint stays.
			String strFingerprint = connection.getHeaderField("Last-Modified");
			if(strFingerprint == null) strFingerprint = connection.getHeaderField("ETag");
			if(strFingerprint != null) metadata.set("dataEntityContentFingerprint", strFingerprint);

			// Wrapped as a TikaInputStream, which supports mark and reset for type detection.
			return TikaInputStream.get(connection.getInputStream());
		}
	}
}
