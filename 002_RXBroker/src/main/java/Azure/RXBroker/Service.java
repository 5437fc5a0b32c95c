package Azure.RXBroker;

import Azure.RXBroker.filter.ZipFilter;

import java.io.File;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Service
{
    public static boolean isSSL = false;

    // The D3 host's address and port, handed on to RXBroker as d3_addr and d3_port.
    static String s_ip, s_d3port;

    private static Logger log = LogManager.getLogger(Service.class);

    public static void main(String[] args) throws Exception
    {
	// An empty result is treated as an unreadable file.
	String settings = FileOps.readTextFileNoError("conf/settings.csv");

	if (settings.equals(""))
	    log.error("Unable to read settings from conf/settings.csv");
	else
	{
	    // Tabs and line breaks are stripped first, so the semicolon-separated fields may span
	    // lines.
	    settings = Strings.remove_characters(settings, "\t\r\n");
	    // Fields by position: 0 ip, 1 D3 port, 2 user, 3 pass, 4 jetty port. Fewer than five fields
	    // or a non-numeric port throws out of main.
	    String[] sets = settings.split(Pattern.quote(";"));

	    s_ip = sets[0];
	    s_d3port = sets[1];
	    String s_user = sets[2];
	    String s_pass = sets[3];
	    String s_jport = sets[4];
	    int port = Integer.parseInt(s_jport);

	    // tryPort writes temp/port.val once the server has started, and blocks until it stops.
	    boolean found = tryPort(port);

	    if (!found)
	    {
		log.error("Unable to listen on port " + s_jport + "... Exiting");
	    }
	}
    }

    /**
     * Writes the port to temp/port.val once the server has started, and returns true after it
     * runs and stops. Returns false if building or starting it throws, for example when the port
     * is in use.
     */
    public static boolean tryPort(int port)
    {
	boolean result;
	try
	{
	    Server server = new Server(port);
	    HttpConfiguration config = new HttpConfiguration();

	    config.setOutputBufferSize(32786);
	    config.setRequestHeaderSize(8192);
	    config.setResponseHeaderSize(8192);

	    // HTTPS on fixed port 443 is added alongside the plain port, and only when this keystore
	    // exists relative to the working directory.
	    if (new File("cert/ies.keystore").exists())
	    {
		SslContextFactory contextFactory = new SslContextFactory();

		contextFactory.setKeyStorePath("cert/ies.keystore");
		contextFactory.setKeyStorePassword("<keystore-password>");
		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(contextFactory, HttpVersion.HTTP_1_1.toString());

		config.setSecureScheme("https");
		config.setSecurePort(443);

		// Copies the base settings (buffer and header sizes). The customizer marks requests on
		// this connector as secure.
		HttpConfiguration sslConfiguration = new HttpConfiguration(config);
		sslConfiguration.addCustomizer(new SecureRequestCustomizer());
		HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(sslConfiguration);

		ServerConnector connector = new ServerConnector(server, sslConnectionFactory, httpConnectionFactory);
		connector.setPort(443);
		server.addConnector(connector);

		isSSL = true;
	    }

	    // Setup the basic application "context" for this application at "/"  
	    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	    context.setContextPath("/");
	    // Allows files reached through symbolic links under the resource base to be served.
	    context.addAliasCheck(new AllowSymLinkAliasChecker());
	    server.setHandler(context);

	    // GZIP filter for text responses
	    FilterHolder gzipHolder = context.addFilter(ZipFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
	    gzipHolder.setInitParameter("methods", "GET,POST");
	    // Only GET/POST responses of at least 256 bytes with one of these MIME types are
	    // compressed.
	    gzipHolder.setInitParameter("minGzipSize", "256");
	    gzipHolder.setInitParameter("mimeTypes", "text/plain,text/css,text/html,text/javascript,application/javascript");

	    // static files from base/ROOT at the root path
	    ServletHolder holderHome = new ServletHolder(AppCacheDefaultServlet.class);
	    holderHome.setInitParameter("resourceBase", "base/ROOT");
	    holderHome.setInitParameter("dirAllowed", "false");
	    // With pathInfoOnly, a request under /ies/ resolves relative to base/ROOT without the
	    // "/ies" prefix.
	    holderHome.setInitParameter("pathInfoOnly", "true");
	    holderHome.setInitParameter("cacheControl", "no-cache, no-store, must-revalidate");
	    holderHome.setInitParameter("etags", "true");
	    holderHome.setInitParameter("gzip", "true");
	    context.addServlet(holderHome, "/*");

	    // static files from base/ROOT under /ies/
	    holderHome = new ServletHolder(AppCacheDefaultServlet.class);
	    holderHome.setInitParameter("resourceBase", "base/ROOT/");
	    holderHome.setInitParameter("dirAllowed", "false");
	    holderHome.setInitParameter("cacheControl", "no-cache, no-store, must-revalidate");
	    holderHome.setInitParameter("pathInfoOnly", "true");
	    holderHome.setInitParameter("gzip", "true");
	    context.addServlet(holderHome, "/ies/*");

	    // broker servlet at /ies
	    holderHome = new ServletHolder(RXBroker.class);
	    holderHome.setInitParameter("broker_root", "base/ROOT/");
	    holderHome.setInitParameter("d3_addr", s_ip);
	    holderHome.setInitParameter("d3_port", s_d3port);
	    holderHome.setInitParameter("debug_log_file", "true");
	    holderHome.setInitParameter("dirAllowed", "false");
	    holderHome.setInitParameter("pathInfoOnly", "true");
	    holderHome.setInitParameter("gzip", "true");
	    context.addServlet(holderHome, "/ies");

	    if (log.isInfoEnabled())
	    {
		log.info("Listening on port " + port + " for HTTP traffic.");
		if (isSSL)
		    log.info("Listening on port 443 for HTTPS traffic.");
	    }

	    server.start();
	    new File("temp").mkdirs();
	    PrintWriter portOut = new PrintWriter(new File("temp/port.val"), "UTF-8");
	    portOut.print(port);
	    portOut.close();
	    // Blocks the calling thread until the server stops.
	    server.join();

	    result = true;
	}
	catch (Exception pe)
	{
	    System.out.println(pe.getMessage());
	    result = false;
	}

	return result;
    }
}
