/*
 * Replacement for the Brazil web server's filter handler (not served by any registry), written
 * from what this app's filters call.
 */
package sunlabs.brazil.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * Runs the answer of the handler named by "prefix.handler" through the filters named by
 * "prefix.filters", in their order. Each filter may first answer the request itself.
 */
public class FilterHandler implements Handler {

    private Handler handler;
    private final List<Filter> filters = new ArrayList<Filter>();

    public boolean init(Server server, String prefix) {
        StringTokenizer names = new StringTokenizer(server.props.getProperty(prefix + "filters", ""));
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            Handler filter = server.loadHandler(name);
            if (filter instanceof Filter) {
                filters.add((Filter) filter);
            } else if (filter != null) {
                server.log(Server.LOG_ERROR, prefix, name + " is no filter");
            }
        }
        handler = server.loadHandler(server.props.getProperty(prefix + "handler", ""));
        return handler != null;
    }

    public boolean respond(Request request) throws IOException {
        for (Filter filter : filters) {
            if (filter.respond(request)) {
                return true;
            }
        }
        boolean wasCapturing = request.capturing;
        request.capturing = true;
        request.captured = null;
        boolean answered;
        try {
            answered = handler.respond(request);
        } finally {
            request.capturing = wasCapturing;
        }
        if (!answered || request.captured == null) {
            return answered;
        }
        byte[] content = request.captured;
        for (Filter filter : filters) {
            if (filter.shouldFilter(request, request.responseHeaders)) {
                byte[] filtered = filter.filter(request, request.responseHeaders, content);
                if (filtered != null) {
                    content = filtered;
                }
            }
        }
        request.sendResponse(content, null, request.statusCode);
        return true;
    }
}
