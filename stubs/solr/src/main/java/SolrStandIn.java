// Stands in for the project's Solr server: a real Solr 9 with the given cores under /solr.

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.LogManager;
import java.util.stream.Stream;

import org.apache.solr.embedded.JettySolrRunner;

/**
 * Starts Solr on a port under /solr, in a temporary home, with one core per given name, each with a
 * copy of the given conf folder. Prints "SOLR READY &lt;port&gt;" once every core answers.
 */
public class SolrStandIn
{
	/**
	 * Usage: SolrStandIn &lt;port&gt; &lt;confDir&gt; &lt;core&gt;...
	 */
	public static void main(String[] straArgs) throws Exception
	{
		int iPort = Integer.parseInt(straArgs[0]);
		Path pathHome = Files.createTempDirectory("solr-stand-in");
		System.setProperty("solr.log.dir", pathHome.toString());
		LogManager.getLogManager().reset();
		Files.writeString(pathHome.resolve("solr.xml"), "<solr/>");
		for(int i = 2; i < straArgs.length; i++)
		{
			Path pathConf = Files.createDirectories(pathHome.resolve(straArgs[i]).resolve("conf"));
			try(Stream<Path> stFiles = Files.list(Path.of(straArgs[1])))
			{
				for(Path pathFile : (Iterable<Path>) stFiles::iterator)
					Files.copy(pathFile, pathConf.resolve(pathFile.getFileName()));
			}
			Files.writeString(pathConf.resolveSibling("core.properties"), "name=" + straArgs[i] + "\n");
		}

		JettySolrRunner jetty = new JettySolrRunner(pathHome.toString(), "/solr", iPort);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				jetty.stop();
			} catch(Exception e)
			{
				// not started: nothing to stop
			}
			try(Stream<Path> stFiles = Files.walk(pathHome))
			{
				stFiles.sorted(Comparator.reverseOrder()).forEach(pathFile -> pathFile.toFile().delete());
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}));
		jetty.start();

		// start() waits for the cores to load: one that does not answer now failed
		for(int i = 2; i < straArgs.length; i++)
		{
			URL url = new URL("http://127.0.0.1:" + iPort + "/solr/" + straArgs[i] + "/select?q=*:*&rows=0");
			if(((HttpURLConnection) url.openConnection()).getResponseCode() != 200)
			{
				System.err.println("SOLR FAILED: core " + straArgs[i]);
				System.exit(1);
			}
		}
		System.out.println("SOLR READY " + iPort);
	}
}
