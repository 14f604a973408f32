/*
 * Replacement for the Brazil web server's filter interface (not served by any registry), written
 * from what this app's filters call.
 */
package sunlabs.brazil.filter;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.util.http.MimeHeaders;

/**
 * A handler that may also change the answers of the handler that a FilterHandler wraps.
 * Its respond may answer a request itself before the wrapped handler is asked.
 */
public interface Filter extends Handler {

    /**
     * @return true when this filter wants to change an answer with these headers
     */
    boolean shouldFilter(Request request, MimeHeaders headers);

    /**
     * @return the changed content; null leaves the content as it was
     */
    byte[] filter(Request request, MimeHeaders headers, byte[] content);
}
