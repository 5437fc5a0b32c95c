package Azure.RXBroker;

import javax.servlet.UnavailableException;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Jetty's DefaultServlet, configured by the init parameters Service sets, that also serves HTML5
 * application-cache manifests (.appcache) as text/cache-manifest.
 */
public class AppCacheDefaultServlet extends DefaultServlet
{
   public void init() throws UnavailableException
   {
      ContextHandler.getContextHandler(getServletContext()).getMimeTypes().addMimeMapping("appcache", "text/cache-manifest");
      super.init();
   }
}
