/*
 * Replacement for the Brazil web server's handler interface (not served by any registry), written
 * from what this app's handlers call.
 */
package sunlabs.brazil.server;

import java.io.IOException;

/**
 * A part of the server that may answer requests. Its settings are the server's properties that
 * start with its prefix ("name.").
 */
public interface Handler {

    /**
     * Reads the handler's settings.
     *
     * @return false when the handler cannot work; the server then leaves it out
     */
    boolean init(Server server, String prefix);

    /**
     * @return true when the handler answered the request
     */
    boolean respond(Request request) throws IOException;
}
