/*
 * Forwards every Filter call to a delegate whose class name comes from the server properties. At
 * init the delegate is loaded through a DexClassLoader over the configured jars, or straight from
 * a parent loader when no jars are configured. init must succeed before filter, respond or
 * shouldFilter are called, since they forward to the loaded instance. reInit repeats the loading
 * with the stored server and prefix.
 */
package org.callelix.filter;

import dalvik.system.DexClassLoader;

import de.fentelix.android.pawserver.PawServerService;

import java.io.IOException;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;

public class AndroidDynamicFilter implements Filter {
	
	private static final String FILTER_CLASS = "filterClass";
	private static final String FILTER_JARS = "filterJars";
	private Server  server;
	private String prefix;
	private Filter filter;
	
	
	@Override
	public byte[] filter(Request request, MimeHeaders headers,
			byte[] content) {
		return filter.filter(request, headers, content);
	}

	
	public Filter getFilter() {
		return filter;
	}

	
	@Override
	public boolean init(Server server, String prefix) {
		boolean ret = false;
		
		try {
			this.prefix = prefix;
			this.server = server;
			
			// Both keys are looked up under this filter's prefix; for example, prefix "dyn." gives
			// "dyn.filterJars".
			String jars = server.props.getProperty(prefix + FILTER_JARS, null);
			String filterClass = server.props.getProperty(prefix + FILTER_CLASS, null);
			
			if (filterClass == null) {
				server.log(Server.LOG_ERROR, prefix, FILTER_CLASS + ": " + filterClass);
			} else {
				
				ClassLoader parent;
				
				// Uses the service's shared dex loader as parent when one exists, so classes it
				// has loaded are visible to the delegate.
				if (PawServerService.getService().getDexClassLoader() != null) {				
					parent = PawServerService.getService().getDexClassLoader();
				} else {
					parent = server.getClass().getClassLoader();
				}
				
				// load from the configured jars, otherwise from the parent loader
				ClassLoader cl;
				if (jars != null) {
					// Optimized dex output is written to the service's cache directory.
					cl = new DexClassLoader(jars, PawServerService.getService().getCacheDir().getAbsolutePath(), null, parent);
				} else {
					cl = parent;	
				}
				
				Class<?> c = cl.loadClass(filterClass);
				filter = (Filter) c.newInstance();
				
				// The result is the delegate's own init result; any failure to load or instantiate
				// the class is logged and yields false.
				ret = filter.init(server, prefix);
			}
		} catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, e.toString());
			ret = false;
		}
		return ret;
	}
	
	
	public boolean reInit() {
		return init(server, prefix);
	}


	@Override
	public boolean respond(Request req) throws IOException {
		return filter.respond(req);
	}

	
	@Override
	public boolean shouldFilter(Request request, MimeHeaders headers) {
		return filter.shouldFilter(request, headers);
	}
}
