/*
 * Starts a Brazil server through AppTest's startServer with a flat list of property key/value
 * pairs, then checks its HTTP answers, with one server setup per test. Each test first writes its
 * input files with file(), which also sets dir, the folder used as files.root. serveWith adds a
 * free port and that root, and serveFiltered puts a FilterHandler named fh in front of a handler,
 * with a space-separated list of filter names. Requests go to base through the http, get and body
 * helpers, and log() reads the server log to check that broken filters or handlers were reported
 * at init.
 */
package org.callelix;

import com.lorrafen.game.AppTest;

import de.fentelix.android.pawserver.PawServerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.callelix.filter.AndroidDynamicFilter;
import org.callelix.filter.AnimatedGifFilter;
import org.callelix.filter.CallBshFilter;
import org.callelix.filter.GifSizeFilter;
import org.callelix.filter.PawRegFilter;
import org.callelix.handler.AndroidDynamicHandler;
import org.callelix.handler.AndroidNativeMapperHandler;
import org.junit.Test;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.filter.FilterHandler;
import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HandlersTest extends AppTest {

    /**
     * Hex text of GIF pieces: tests append FRAME zero, one or two times and close with "3B", so
     * GIF + FRAME + FRAME + "3B" reads as two images in frames().
     */
    static final String GIF = "47494638396101000100800000FFFFFF00000021F9040100000000";
    static final String FRAME = "2C0000000001000100000202440100";

    /**
     * Each file() call sets this to the same "t" folder, and serveWith uses it as files.root, so
     * file() must run before serveWith.
     */
    private File dir;
    private String base;

    /**
     * A test filter that both answers and rewrites: respond claims only /own, and returning false
     * for other URLs lets the wrapped handler answer, as /a.txt shows.
     */
    public static class Up implements Filter {
        public boolean init(Server server, String prefix) {
            return true;
        }

        public boolean respond(Request r) throws IOException {
            if (!r.url.equals("/own")) {
                return false;
            }
            r.sendResponse("own", "text/plain");
            return true;
        }

        /**
         * startsWith also admits types with parameters after "text/plain", so a.css stays "abc"
         * while a.txt becomes "ABC".
         */
        public boolean shouldFilter(Request r, MimeHeaders h) {
            return h.get("Content-Type").startsWith("text/plain");
        }

        public byte[] filter(Request r, MimeHeaders h, byte[] content) {
            return new String(content).toUpperCase().getBytes();
        }
    }

    /**
     * Answers every URL; in the dynamic test Up wraps it, so /x comes back as "HI /X".
     */
    public static class Hi implements Handler {
        public boolean init(Server server, String prefix) {
            return true;
        }

        public boolean respond(Request r) throws IOException {
            r.sendResponse("hi " + r.url, "text/plain");
            return true;
        }
    }

    /**
     * Not a Handler: the mapper calls it by name with the URL's parameters. TreeMap sorts the keys
     * so the text is stable, e.g. "{a=[1, 2, 3], b=x y, c==}", and a "boom" key makes it throw.
     */
    public static class Echo {
        public void respond(Request r, Server s, Hashtable<String, Object> p) throws IOException {
            if (p.containsKey("boom")) {
                throw new IllegalStateException("boom");
            }
            r.sendResponse(new TreeMap<String, Object>(p).toString(), "text/plain");
        }
    }

    private String file(String name, Object content) throws Exception {
        dir = new File(app().getFilesDir(), "t");
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // A byte[] is written as is and anything else as the UTF-8 text of toString(). Parent
        // folders are made first, so names like "d/b.json" work, and the returned path is passed
        // on as a property value.
        Files.write(f.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
        return f.getPath();
    }

    private void serveWith(String... props) throws Exception {
        // Sets dir even when the test wrote no files, as in the dynamic test, where dir would
        // otherwise still be null.
        file(".keep", "");
        List<String> all = new ArrayList<String>(Arrays.asList("port", "" + freePort(), "files.root", dir.getPath()));
        // Extra pairs go after port and root; the dynamic test relies on its later main.handlers
        // value "bh fh" replacing the earlier "fh".
        Collections.addAll(all, props);
        base = "http://127.0.0.1:" + startServer(all.toArray(new String[0]));
    }

    /**
     * Each filter name is then the prefix of its own keys in props, e.g. "up" with "up.class".
     */
    private void serveFiltered(String handler, String filters, String... props) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("main.handlers", "fh", "fh.class", FilterHandler.class.getName(),
                "fh.handler", handler, "fh.filters", filters));
        Collections.addAll(all, props);
        serveWith(all.toArray(new String[0]));
    }

    private byte[] bytes(String path) throws Exception {
        return body(http(base + path, null, null));
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(new File(PawServerService.pawHome, "logs/server.log").toPath()), "UTF-8");
    }

    /**
     * Reads two hex digits per byte in base 16 and narrows the value to a byte, so "FF" gives -1;
     * a trailing odd digit is dropped by length / 2.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static int frames(byte[] gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        // true makes the reader scan the whole stream, so every frame is counted.
        return reader.getNumImages(true);
    }

    /**
     * Builds one reg-filter element. more is inserted raw after the description (the size test
     * passes a file element), and matchSubst is read as match/subst pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static String regFilter(String type, String status, String more, String... matchSubst) {
        StringBuilder b = new StringBuilder("<reg-filter type=\"" + type + "\" status=\"" + status
                + "\"><name>n</name><description>d</description>" + more);
        for (int i = 0; i < matchSubst.length; i += 2) {
            b.append("<regexp><match>" + matchSubst[i] + "</match><subst>" + matchSubst[i + 1] + "</subst></regexp>");
        }
        return b + "</reg-filter>";
    }

    @Test
    public void filesHaveTheTypeOfTheirExtensionAndMissingOnesAre404() throws Exception {
        file("a.css", "p{}");
        file("d/b.json", "{}");
        serveWith();
        HttpURLConnection c = http(base + "/a.css", null, null);
        // The type comes from the extension; d/b.json shows the same lookup works below the root.
        assertEquals("text/css", c.getContentType());
        assertEquals("p{}", new String(body(c)));
        assertEquals("application/json", http(base + "/d/b.json", null, null).getContentType());
        assertEquals(404, http(base + "/none.css", null, null).getResponseCode());
    }

    @Test
    public void filtersChangeTheAnswersTheyTakeAndMayAnswerThemselves() throws Exception {
        file("a.txt", "abc");
        file("a.css", "abc");
        serveFiltered("files", "up", "up.class", Up.class.getName());
        assertEquals("ABC", get(base + "/a.txt"));
        assertEquals("abc", get(base + "/a.css"));
        // No file /own exists, so only Up's respond can give this answer.
        assertEquals("own", get(base + "/own"));
        assertEquals(404, http(base + "/none.txt", null, null).getResponseCode());
    }

    @Test
    public void animatedGifsKeepOnlyTheirFirstFrame() throws Exception {
        // anim holds two frames. old differs only in byte 4, c.bin has the same bytes under
        // another extension, and d.gif has no frame at all.
        byte[] anim = hex(GIF + FRAME + FRAME + "3B");
        byte[] old = anim.clone();
        old[4] = '7';
        file("a.gif", anim);
        file("b.gif", old);
        file("c.bin", anim);
        file("d.gif", hex(GIF + "3B"));
        serveFiltered("files", "ag", "ag.class", AnimatedGifFilter.class.getName());
        assertEquals(2, frames(anim));
        byte[] first = bytes("/a.gif");
        assertEquals(1, frames(first));
        // The filter drops the second FRAME and keeps the closing "3B", while b.gif, c.bin and
        // d.gif come back unchanged.
        assertArrayEquals(hex(GIF + FRAME + "3B"), first);
        assertArrayEquals(old, bytes("/b.gif"));
        assertArrayEquals(anim, bytes("/c.bin"));
        assertArrayEquals(hex(GIF + "3B"), bytes("/d.gif"));
    }

    @Test
    public void gifsOfListedSizesAreReplaced() throws Exception {
        byte[] small = hex(GIF + FRAME + "3B");
        byte[] wide = small.clone();
        // With one byte changed, the file no longer counts as 1x1 and is served as is.
        wide[6] = 2;
        file("a.gif", small);
        file("b.gif", wide);
        String sizes = file("sizes", "# WxH\n1x1\n");
        String gifSize = GifSizeFilter.class.getName();
        // There are two GifSizeFilter instances. gs swaps 1x1 GIFs for r.png, whose content is
        // "R". bad names an image, none.png, that was never written, so its init fails while gs
        // keeps working.
        serveFiltered("files", "gs bad", "gs.class", gifSize, "gs.filename", sizes, "gs.image", file("r.png", "R"),
                "bad.class", gifSize, "bad.filename", sizes, "bad.image", "none.png");
        assertEquals("R", get(base + "/a.gif"));
        assertArrayEquals(wide, bytes("/b.gif"));
        assertTrue(log().contains("bad: init failed"));
    }

    @Test
    public void htmlIsRewrittenByTheActiveRegFiltersInItsCharset() throws Exception {
        // Active rules: @START and @END add text at the two ends, and "猫+" turns "猫猫" into one
        // "狗". The inactive rule would turn 狗 into X and must not run. The size rule takes 3 and 4
        // from its sizes file, so only "w=3 h=4" becomes SIZED.
        String xml = "<filters>" + regFilter("replace", "active", "", "@START", "[S]", "@END", "[E]", "猫+", "狗")
                + regFilter("replace", "inactive", "", "狗", "X")
                + regFilter("size", "active", "<file>" + file("sizes", "#\n3x4\n") + "</file>", "w=@WIDTH h=@HEIGHT", "SIZED")
                + "</filters>";
        file("p.gbk", "<p>猫猫 w=3 h=4 w=5 h=6</p>".getBytes("GBK"));
        file("p.txt", "猫 w=3 h=4");
        // mime.gbk gives .gbk files an HTML type with a GBK charset, so the filter must decode and
        // re-encode the page in GBK.
        serveFiltered("files", "rf", "rf.class", PawRegFilter.class.getName(), "rf.config", file("rf.xml", xml),
                "mime.gbk", "text/html; charset=GBK");
        HttpURLConnection c = http(base + "/p.gbk", null, null);
        assertEquals("text/html; charset=GBK", c.getContentType());
        assertEquals("[S]<p>狗 SIZED w=5 h=6</p>[E]", new String(body(c), "GBK"));
        // The .txt file is not HTML, so no rule touches it.
        assertEquals("猫 w=3 h=4", get(base + "/p.txt"));
    }

    @Test
    public void beanShellScriptsDecideAndChangeAnswers() throws Exception {
        // init stores n = 0, and each filter call loads, increments and saves it, so the state
        // lasts across requests: a.txt gives "a1", then "a2". For /bad.txt the undefined nope()
        // raises a BeanShell error, which is logged, and "b" is served unchanged.
        String script = "init() { filter.save(\"n\", 0); return true; }\n"
                + "respond() { if (!request.url.equals(\"/own\")) return false; request.sendResponse(\"own\", \"text/plain\"); return true; }\n"
                + "shouldFilter() { return headers.get(\"Content-Type\").startsWith(\"text/plain\"); }\n"
                + "filter() { if (request.url.equals(\"/bad.txt\")) nope(); n = filter.load(\"n\") + 1; filter.save(\"n\", n);"
                + " return (new String(content) + n).getBytes(); }\n";
        file("a.txt", "a");
        file("bad.txt", "b");
        file("a.css", "c");
        serveFiltered("files", "cb", "cb.class", CallBshFilter.class.getName(), "cb.script", file("s.bsh", script));
        assertEquals("a1", get(base + "/a.txt"));
        assertEquals("a2", get(base + "/a.txt"));
        assertEquals("b", get(base + "/bad.txt"));
        // a.css fails shouldFilter, so it keeps its content.
        assertEquals("c", get(base + "/a.css"));
        assertEquals("own", get(base + "/own"));
        assertTrue(log().contains("cb.: BeanShell error"));
    }

    @Test
    public void dynamicFiltersAndHandlersAreLoadedByName() throws Exception {
        String filter = AndroidDynamicFilter.class.getName();
        String handler = AndroidDynamicHandler.class.getName();
        // dh loads Hi and df loads Up by class name, while bad and bh name missing classes. With
        // main.handlers set again to "bh fh", bh fails init and fh still serves.
        serveFiltered("dh", "df bad", "dh.class", handler, "dh.handlerClass", Hi.class.getName(),
                "df.class", filter, "df.filterClass", Up.class.getName(), "bad.class", filter, "bad.filterClass", "no.Such",
                "main.handlers", "bh fh", "bh.class", handler, "bh.handlerClass", "no.Such2");
        assertEquals("HI /X", get(base + "/x"));
        assertEquals("own", get(base + "/own"));
        String log = log();
        // The "\n" makes the check match the whole class name no.Such, not a prefix of no.Such2.
        assertTrue(log, log.contains("ClassNotFoundException: no.Such\n") && log.contains("bad: init failed"));
        assertTrue(log, log.contains("ClassNotFoundException: no.Such2") && log.contains("bh: init failed"));
    }

    @Test
    public void mappedClassesGetTheParametersOfTheirUrl() throws Exception {
        file("map/m.properties", "/echo=" + Echo.class.getName() + "\n");
        serveWith("main.handlers", "map", "map.class", AndroidNativeMapperHandler.class.getName(), "map.mapdir", dir + "/map");
        // The query and the form body are merged: a gets 1 and 2 from the query and 3 from the
        // body, "+" decodes to a space and %3D to "=".
        HttpURLConnection c = http(base + "/echo?a=1&a=2&b=x+y", "application/x-www-form-urlencoded", "c=%3D&a=3".getBytes());
        assertEquals("{a=[1, 2, 3], b=x y, c==}", new String(body(c)));
        assertEquals(404, http(base + "/none", null, null).getResponseCode());
        // A bare "boom" still creates the key, so Echo throws, and the exception text comes back
        // in a text/plain answer.
        c = http(base + "/echo?boom", null, null);
        assertEquals("text/plain", c.getContentType());
        assertTrue(new String(body(c)).contains("IllegalStateException: boom"));
    }
}
