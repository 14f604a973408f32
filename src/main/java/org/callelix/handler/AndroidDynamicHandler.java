/*
 * Wraps a handler whose class is named in the server properties: at init it loads that class
 * through a class loader taken from the service or the server, optionally extended with a dex jar,
 * then forwards init and every request to the new instance.
 */
package org.callelix.handler;

import dalvik.system.DexClassLoader;

import de.fentelix.android.pawserver.PawServerService;

import java.io.IOException;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

public class AndroidDynamicHandler implements Handler {

    private final static String HANDLER_CLASS = "handlerClass";
    private final static String HANDLER_JARS = "handlerJars";
    private Handler handler;
    private String prefix;
    private Server server;

    public Handler getHandler() {
        return handler;
    }

    public boolean init(Server server, String prefix) {

        try {
            this.prefix = prefix;
            this.server = server;

            String filename = server.props.getProperty(prefix+HANDLER_JARS, null);
            String classname = server.props.getProperty(prefix+HANDLER_CLASS, null);

            // Only the class name is required; without it init fails before any loading is tried.
            if (classname == null) {
                server.log(Server.LOG_ERROR, prefix, HANDLER_CLASS + ": " + classname);
                return false;
            }

            ClassLoader dexClassLoader;

            // The parent loader is the service's dex class loader when it has one, otherwise the
            // loader that loaded the server class.
            if (PawServerService.getService().getDexClassLoader() != null)
                dexClassLoader = PawServerService.getService().getDexClassLoader();
            else
                dexClassLoader = server.getClass().getClassLoader();

            // When handlerJars is set, a new DexClassLoader reads that path, writes optimized
            // output to the service cache directory and delegates to the parent chosen above; each
            // init builds a fresh loader.
            ClassLoader loader = filename==null ? dexClassLoader :
                new DexClassLoader(filename,
                        PawServerService.getService().getCacheDir().getAbsolutePath(),
                        null, dexClassLoader);

            Class c = loader.loadClass(classname);
            handler = (Handler) (c.newInstance());
            return handler.init(server, prefix);

        }
        catch (Exception e) {
            server.log(Server.LOG_ERROR, prefix, e.toString());
            return false;
        }
    }

    /**
     * Repeats the whole load with the server and prefix saved by the last init, so init must have
     * run once first.
     */
    public boolean reInit() {
        return init(server, prefix);
    }

    /**
     * Needs an earlier init that got past instantiation, since the call goes straight to the
     * loaded instance.
     */
    public boolean respond(Request request) throws IOException {
        return handler.respond(request);
    }
}
