/*
 * Replacement for the Brazil web server's chain handler (not served by any registry), written
 * from what this app calls.
 */
package sunlabs.brazil.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Asks the handlers named by "prefix.handlers" in turn until one answers.
 */
public class ChainHandler implements Handler {

    public Handler[] handlers = new Handler[0];

    public boolean init(Server server, String prefix) {
        List<Handler> list = new ArrayList<Handler>();
        StringTokenizer names = new StringTokenizer(server.props.getProperty(prefix + "handlers", ""));
        while (names.hasMoreTokens()) {
            Handler handler = server.loadHandler(names.nextToken());
            if (handler != null) {
                list.add(handler);
            }
        }
        handlers = list.toArray(new Handler[list.size()]);
        return true;
    }

    public boolean respond(Request request) throws IOException {
        for (Handler handler : handlers) {
            if (handler.respond(request)) {
                return true;
            }
        }
        return false;
    }
}
