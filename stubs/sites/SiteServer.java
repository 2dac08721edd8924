// Stand-in for the publisher web sites that the foresight parsers read (sim/erg.sagepub.com,
// www.sciencedirect.com, epubs.siam.org, rd/link.springer.com). It serves the saved pages under
// stubs/sites/<host>/<path>: a folder serves its index.html (or index.csv), the query string is
// ignored, .html -> text/html, .csv -> text/csv, .pdf -> application/pdf, anything else 404.
// Start it in the project folder: java stubs/sites/SiteServer.java <port> [site folder, default stubs/sites]
// It answers requests in proxy form (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), with a
// Host header that names a site folder, and in local form http://127.0.0.1:<port>/<host>/<path>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Serves the saved publisher pages for proxy form, Host header and local form requests.
 */
public class SiteServer
{
	static File root;

	/**
	 * Starts the server on port args[0] for the site folder args[1] (default stubs/sites) and prints one line when it is
	 * ready.
	 */
	public static void main(String[] args) throws IOException
	{
		root = new File(args.length > 1 ? args[1] : "stubs/sites");
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", SiteServer::serve);
		server.start();
		System.out.println("SiteServer serves " + root.getAbsolutePath() + " on port " + args[0]);
	}

	/**
	 * Answers one request with the saved file it names, or with 404.
	 */
	static void serve(HttpExchange exchange) throws IOException
	{
		// proxy form: the request target holds the host; else a Host header naming a site; else local form
		URI uri = exchange.getRequestURI();
		String strHost = uri.getHost();
		String strHeader = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		if(strHost == null && new File(root, strHeader).isDirectory()) strHost = strHeader;

		File fiPage = new File(root, (strHost == null ? "" : strHost) + uri.getPath());
		if(fiPage.isDirectory()) fiPage = new File(fiPage, new File(fiPage, "index.html").exists() ? "index.html" : "index.csv");

		String strName = fiPage.getName();
		String strType = strName.endsWith(".html") || strName.endsWith(".htm") ? "text/html; charset=utf-8"
				: strName.endsWith(".csv") ? "text/csv" : strName.endsWith(".pdf") ? "application/pdf" : null;

		if(strType == null || !fiPage.isFile())
			exchange.sendResponseHeaders(404, -1);
		else
		{
			byte[] byteaContent = Files.readAllBytes(fiPage.toPath());
			exchange.getResponseHeaders().set("Content-Type", strType);
			boolean bHead = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, bHead ? -1 : byteaContent.length);
			if(!bHead) exchange.getResponseBody().write(byteaContent);
		}
		exchange.close();
	}
}
