package Azure.RXBroker.filter;

import org.eclipse.jetty.servlets.GzipFilter;

/**
 * The gzip filter for the service's responses: Jetty's GzipFilter, configured by the init
 * parameters Service sets (methods, minGzipSize, mimeTypes).
 */
public class ZipFilter extends GzipFilter
{
}
