package de.dfki.leech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts and stops the publisher site stand-in (stubs/sites/SiteServer.java) for tests, with the JVM proxy setting
 * pointing at it while it runs
 */
public class SiteStandIn
{

	static final String[] PROXY = { "http.proxyHost", "http.proxyPort" };

	static Process server;

	static String[] straOldProxy = new String[2];

	/** The port the stand-in listens on */
	public static int port;



	/**
	 * Starts the stand-in on a free port, waits until it serves and sets the proxy properties to it
	 */
	public static void start() throws Exception
	{
		// The probe socket is closed before the child starts, so the child can bind the port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// Runs the source file with this JVM's java. The path is relative to the working
		// directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sites/SiteServer.java", "" + port).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The loop starts from "" so the first line is read before any check. A null line means
		// the child's output ended before it reported that it serves.
		for (String strLine = ""; !strLine.startsWith("SiteServer serves"); strLine = reader.readLine())
			if(strLine == null) throw new IllegalStateException("stand-in did not start");
		String[] straProxy = { "127.0.0.1", "" + port };
		for (int i = 0; i < 2; i++)
			straOldProxy[i] = System.setProperty(PROXY[i], straProxy[i]);
	}



	/**
	 * Stops the stand-in and restores the proxy properties
	 */
	public static void stop()
	{
		server.destroy();
		for (int i = 0; i < 2; i++)
			if(straOldProxy[i] == null) System.clearProperty(PROXY[i]);
			else System.setProperty(PROXY[i], straOldProxy[i]);
	}
}
