/*
 * Rewrites text/html responses using filter definitions parsed from an XML config at init. Each
 * active "replace" filter applies its match/subst pairs in order, and the markers @START and @END
 * prepend or append the subst text. Every other active filter is a size filter: it fills @WIDTH
 * and @HEIGHT in its match patterns from each WxH line of a named size file, cached in
 * sizeFileHash. filter takes the charset from Content-Type, else from the body, else the platform
 * default, then decodes, runs checkContent and re-encodes with that charset.
 */
package org.callelix.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;
import sunlabs.brazil.util.regexp.Regexp;

/**
 * PawRegFilter.java: provide a common way to change page content
 * 
 * 
 */
public class PawRegFilter implements Filter {

	/**
	 * Maps each size-file name to a Vector of its non-comment lines; it is filled once at init.
	 */
	Hashtable sizeFileHash = new Hashtable();
	String prefix;
	/**
	 * Filters are applied in the order they appear in the config file.
	 */
	Vector activeReplaceFilters = new Vector();
	Vector activeSizeFilters = new Vector();
	String config;

	/**
	 * Apply the active replace and size filters to the content.
	 * 
	 * @param content
	 *            the original content
	 * @return the modified content
	 */
	private String checkContent(String content) {

		Vector v = activeReplaceFilters;

		Enumeration e = v.elements();

		while (e.hasMoreElements()) {

			PawRegExpFilter filter = (PawRegExpFilter) e.nextElement();

			Enumeration expressions = filter.getRegExp().elements();

			while (expressions.hasMoreElements()) {

				PawRegExp reg = (PawRegExp) expressions.nextElement();

				// The markers are compared literally; any other match is a java.util.regex
				// pattern, and its subst may use $1-style group references.
				if (reg.getMatch().equals("@START")) {

					content = reg.getSubst() + content;

				} else if (reg.getMatch().equals("@END")) {

					content = content + reg.getSubst();

				} else {

					// Replacements chain: each expression runs on the output of the previous one,
					// so text inserted earlier can be matched again.
					content = content.replaceAll(reg.getMatch(), reg.getSubst());
				}
			}

		}

		// now sizeFilter
		v = activeSizeFilters;

		e = v.elements();

		while (e.hasMoreElements()) {

			PawRegExpFilter filter = (PawRegExpFilter) e.nextElement();

			String file = filter.getFile();

			Enumeration expressions = filter.getRegExp().elements();

			while (expressions.hasMoreElements()) {

				PawRegExp reg = (PawRegExp) expressions.nextElement();

				String match = reg.getMatch();
				String subst = reg.getSubst();

				// Size filters whose file could not be read at init have no entry and are skipped.
				if (sizeFileHash.get(file) != null) {

					Vector v2 = (Vector) sizeFileHash.get(file);
					Enumeration e2 = v2.elements();

					while (e2.hasMoreElements()) {

						String size = (String) e2.nextElement();
						String matchMod = null;

						if (size != null) {

							matchMod = new String(match);
							String width = null;
							String height = null;
							String[] matched = new String[3];
							// A size line such as "640x480" gives width 640 and height 480; lines
							// without this pattern are ignored.
							Regexp r1 = new Regexp("([0-9]+)x([0-9]+)", true);
							if (r1.match(size, matched)) {
								width = matched[1];
								height = matched[2];

								Regexp r2 = new Regexp("@WIDTH");
								// Placeholders are filled in a copy of match; for example,
								// "width=@WIDTH" becomes "width=640". The result is then used as a
								// regex over the whole content.
								matchMod = r2.subAll(matchMod, width);

								Regexp r3 = new Regexp("@HEIGHT");
								matchMod = r3.subAll(matchMod, height);

								content = content.replaceAll(matchMod, subst);

							}
						}
					}
				}
			}

		}

		return content;
	}

	/**
	 * Reads each distinct size file only once, so filters that name the same file share one
	 * Vector.
	 */
	private Hashtable getFileHash(Vector filters) {

		Hashtable h = new Hashtable();
		Enumeration e = filters.elements();

		while (e.hasMoreElements()) {
			PawRegExpFilter filter = (PawRegExpFilter) e.nextElement();

			if (filter.getType().equals("size")) {

				String filename = filter.getFile();

				if (h.get(filename) == null) {

					// not in hash, try to read file and store lines
					File sizeFile = new File(filename);

					// Unreadable files are left out instead of failing init.
					if (sizeFile.canRead()) {
						// try to read file
						try {
							BufferedReader read = new BufferedReader(new FileReader(sizeFile));
							Vector v = new Vector();
							String tmp;
							while ((tmp = read.readLine()) != null) {
								if (!tmp.startsWith("#")) {
									v.add(tmp);
								}
							}

							read.close();

							h.put(filename, v);

						} catch (Exception ex) {
							// file not readable
						}
					}
				}
			}
		}

		return h;
	}

	/**
	 * Execute the content filter.
	 */
	public byte[] filter(Request request, MimeHeaders headers, byte[] content) {

		String decompressed = headers.get("X-PAW-DECOMPRESSED");
		// Processing is skipped only when the header is exactly "false"; a missing header still
		// gets processed.
		if (decompressed == null || !decompressed.equals("false")) {

			String charset = null;

			// Takes the text after charset= up to the next semicolon; for example, "text/html;
			// charset=UTF-8" gives UTF-8.
			if (headers.get("Content-Type").contains("charset=")) {

				// this is the correct way, charset should be set in content
				// type!
				charset = headers.get("Content-Type").replaceAll("^.*charset=([^;]+).*$", "$1");

			} else {

				// fallback. try to find charset in body
				Pattern r = Pattern.compile("charset=([^;\"]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				// The body is decoded with the platform default only to search for a charset=
				// declaration, such as one in a meta tag.
				Matcher contentMatch = r.matcher(new String(content));
				if (contentMatch.find()) {
					charset = contentMatch.group(1);
				}
			}

			try {
				// if charset is still missing, fall back to default one
				if (charset == null) {
					charset = System.getProperty("file.encoding");
				}

				content = checkContent(new String(content, charset)).getBytes(charset);

			} catch (UnsupportedEncodingException e) {
				// If the charset name is unknown, the content is decoded and re-encoded with the
				// platform default.
				content = checkContent(new String(content)).getBytes();
			}

		}

		return content;
	}

	public boolean init(Server server, String prefix) {

		this.prefix = prefix;
		boolean ok = false;
		Properties props = server.props;

		config = props.getProperty(prefix + "config", "");

		try {

			SAXBuilder builder = new SAXBuilder(false);

			// do not resolve external entities or DTDs
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			Document doc = builder.build(new File(config));
			Element rootNode = doc.getRootElement();

			List filters = rootNode.getChildren("reg-filter");

			for (Object o : filters) {
				Element element = (Element) o;
				PawRegExpFilter filter = new PawRegExpFilter();

				String type = element.getAttributeValue("type");
				String status = element.getAttributeValue("status");
				// A reg-filter without a name or description child, or a size filter without a
				// file child, throws here, and init then returns false.
				String name = element.getChild("name").getText();
				String description = element.getChild("description").getText();

				filter.setType(type);
				filter.setStatus(status);
				filter.setName(name);
				filter.setDescription(description);

				if (type.equals("size")) {
					String file = element.getChild("file").getText();
					filter.setFile(file);
				}

				List expressions = element.getChildren("regexp");

				for (Object o2 : expressions) {

					Element element2 = (Element) o2;
					String match = element2.getChild("match").getText();
					String subst = element2.getChild("subst").getText();

					filter.addRegExp(match, subst);

				}

				// Only filters with status "active" are kept; any type other than "replace" is
				// treated as a size filter.
				if (filter.getStatus().equals("active")) {
					if (filter.getType().equals("replace")) {
						activeReplaceFilters.add(filter);
					} else {
						activeSizeFilters.add(filter);
					}

					server.log(Server.LOG_LOG, prefix, "Added filter " + name);
				}
			}

			// Runs after all filters have been collected, so every active size filter's file is
			// loaded.
			sizeFileHash = getFileHash(activeSizeFilters);

			ok = true;

		} catch (Exception ex) {
			server.log(Server.LOG_ERROR, prefix, ex.getMessage());
		}

		return ok;
	}

	public boolean respond(Request request) {
		return false;
	}

	public boolean shouldFilter(Request request, MimeHeaders headers) {
		String contentType = headers.get("Content-Type");
		if (contentType != null) {
			// Only HTML bodies are passed to filter.
			return contentType.startsWith("text/html");
		} else {
			return false;
		}
	}
}
