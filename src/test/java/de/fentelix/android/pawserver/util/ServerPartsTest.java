/*
 * Tests the server's utility classes: WebSocket pushes to clients by subprotocol, multipart
 * uploads saved under base names, SMS sending with its filing in the sms provider, and small
 * helpers in Utils. Most tests start a server through serveWith, which appends a free port to the
 * given property pairs and stores it in port; the WebSocket and upload tests then speak raw HTTP
 * or WebSocket frames to that port. Store is a handler reached through the mapper handler; it runs
 * UploadUtil.processUpload on the request and answers with the stored names. The SMS test answers
 * each send's sent intent itself, then reads back what was inserted into and updated in the
 * provider.
 */
package de.fentelix.android.pawserver.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrafen.game.AppTest;
import com.android.internal.telephony.ISms;

import de.fentelix.android.pawserver.PawServerService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.callelix.handler.AndroidNativeMapperHandler;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerPartsTest extends AppTest {

    /**
     * Port of the server started by the latest serveWith call.
     */
    private int port;

    /**
     * Loaded by class name from the map file in the upload test; the ext parameter is a comma list
     * of allowed extensions, and the mere presence of ow turns on overwriting.
     */
    public static class Store {
        public void respond(Request r, Server s, Hashtable<String, Object> p) throws IOException {
            String ext = (String) p.get("ext");
            // Uploads are stored under pawHome/up; without ext the filter array is null.
            List<String> names = UploadUtil.processUpload(new File(PawServerService.pawHome, "up"), r, p.containsKey("ow"),
                    ext == null ? null : ext.split(","));
            // The reply is the list of stored names in plain text, which the test compares as list
            // text.
            r.sendResponse(names.toString(), "text/plain");
        }
    }

    private void serveWith(String... props) throws Exception {
        // Two extra slots take the port pair, so ("log", "5") becomes ("log", "5", "port", "<free
        // port>").
        String[] all = Arrays.copyOf(props, props.length + 2);
        all[props.length] = "port";
        all[props.length + 1] = "" + freePort();
        port = startServer(all);
    }

    private Socket ws(String protocol) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // A read timeout makes a missing frame fail the test instead of hanging it.
        s.setSoTimeout(10000);
        s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: "
                + protocol + "\r\n\r\n").getBytes("ISO-8859-1"));
        String head = "";
        InputStream in = s.getInputStream();
        // The head is read one byte at a time up to the blank line, so no bytes of a later frame
        // are consumed by buffering.
        for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
            head += (char) c;
        }
        // The upgrade must answer 101 and carry the accept value the server derives from the fixed
        // key sent above.
        assertTrue(head, head.startsWith("HTTP/1.1 101 ") && head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        return s;
    }

    private static int listed(String protocol) {
        List<Socket> sockets = WebSocketUtil.getSocketsForProtocol(protocol);
        // With no WebSocket handler the lookup returns null, counted here as 0.
        return sockets == null ? 0 : sockets.size();
    }

    /** Sends one masked frame in a single write. */
    private static void send(Socket s, int head, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        byte[] mask = { 1, 2, 3, 4 };
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head);
        // Second byte: mask bit plus a seven-bit length, so one frame built here can carry at most
        // 125 bytes.
        frame.write(0x80 | b.length);
        frame.write(mask, 0, 4);
        for (int i = 0; i < b.length; i++) {
            // Each payload byte is XORed with the mask byte at its index mod 4; for "he", 'h' is
            // XORed with 1 and 'e' with 2.
            frame.write(b[i] ^ mask[i % 4]);
        }
        s.getOutputStream().write(frame.toByteArray());
    }

    private static byte[] frame(Socket s, int head) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(head, in.readUnsignedByte());
        long length = in.readUnsignedByte();
        // Server frames are unmasked; length 126 means a 16-bit length follows and 127 a 64-bit
        // one, so 300 bytes arrive as 126 then 300.
        length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        return payload;
    }

    @Test
    public void webSocketClientsGetThePushesOfTheirProtocol() throws Exception {
        // Log level 5 makes the server write the message line checked in server.log below.
        serveWith("log", "5");
        Socket p = ws("P");
        Socket q = ws("Q");
        // Both handshakes must be registered under their protocols before pushing, or a push could
        // find no socket.
        await(() -> listed("P") == 1 && listed("Q") == 1);
        // 65536 characters exceed the 16-bit length, so this push needs the 64-bit length form.
        char[] big = new char[65536];
        Arrays.fill(big, 'x');
        // Pushes run on another thread so this one can read frames while the large one is being
        // written.
        Thread pushes = new Thread(() -> {
            WebSocketUtil.sendMessageByProtocol("hi", "P");
            WebSocketUtil.sendMessageByProtocol(new byte[300], "P");
            WebSocketUtil.sendMessageByProtocol(new String(big), "P");
        });
        pushes.start();
        // Text pushes arrive as frames starting 0x81 and binary ones as 0x82.
        assertEquals("hi", new String(frame(p, 0x81)));
        assertArrayEquals(new byte[300], frame(p, 0x82));
        assertEquals(new String(big), new String(frame(p, 0x81)));
        pushes.join();

        send(p, 0x01, "he");
        // A text frame without FIN (0x01) followed by a final continuation (0x80) forms one
        // message, "hello", of 5 bytes, as the log line shows.
        send(p, 0x80, "llo");
        send(p, 0x89, "p");
        // A ping (0x89) is answered with a pong (0x8A) echoing its payload.
        assertEquals("p", new String(frame(p, 0x8A)));
        assertTrue(new String(Files.readAllBytes(new File(PawServerService.pawHome, "logs/server.log").toPath()))
                .contains("P: message of 5 bytes"));
        send(q, 0x89, "q");
        // Q's ping gets its own pong, independent of P.
        assertEquals("q", new String(frame(q, 0x8A)));
        send(p, 0x88, "");
        // A close frame (0x88) with empty payload is answered with an empty close, after which P
        // leaves the list and Q stays.
        assertEquals(0, frame(p, 0x88).length);
        await(() -> listed("P") == 0);
        assertEquals(1, listed("Q"));
    }

    @Test
    public void withoutAWebSocketHandlerNothingIsSent() throws Exception {
        // Only the files handler is configured, so there is no WebSocket handler; the sends below
        // must return without error.
        serveWith("main.handlers", "files");
        assertNull(WebSocketUtil.getSocketsForProtocol("P"));
        WebSocketUtil.sendMessageByProtocol("hi", "P");
        WebSocketUtil.sendMessageByProtocol(new byte[1], "P");
    }

    @Test
    public void uploadsAreSavedUnderTheirBaseNames() throws Exception {
        File map = new File(app().getFilesDir(), "map/m.properties");
        map.getParentFile().mkdirs();
        // The map file routes /up to Store; the mapper handler reads it from mapdir.
        Files.write(map.toPath(), ("/up=" + Store.class.getName()).getBytes());
        serveWith("main.handlers", "map", "map.class", AndroidNativeMapperHandler.class.getName(), "map.mapdir", map.getParent());
        // Multipart body with one plain field x, then a file part per name whose content is its
        // index.
        StringBuilder body = new StringBuilder("--XyZ\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\nv\r\n");
        // Names include a Windows path, a parent-folder path, an upper-case extension, no
        // extension and a subfolder.
        String[] names = { "C:\\d\\Note.TXT", "../Note.txt", "pic.PNG", "notes", "d/Note.txt" };
        for (int i = 0; i < names.length; i++) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + names[i] + "\"\r\n\r\n" + i + "\r\n");
        }
        byte[] post = body.append("--XyZ--\r\n").toString().getBytes("UTF-8");
        String type = "multipart/form-data; boundary=XyZ";
        String url = "http://127.0.0.1:" + port + "/up";
        File up = new File(PawServerService.pawHome, "up");

        // With ext TXT,md and no ow, only the three Note names pass, matched regardless of case;
        // same base names get -1 and -2 suffixes and pic.PNG and notes are skipped.
        assertEquals("[Note.txt, Note-1.txt, Note-2.txt]", new String(body(http(url + "?ext=TXT,md", type, post))));
        // Note-1.txt holds "1", the content of ../Note.txt, the second part saved.
        assertEquals("1", new String(Files.readAllBytes(new File(up, "Note-1.txt").toPath())));
        assertFalse(new File(up, "pic.png").exists());
        // With ow and no filter every part is kept under its base name, extensions lower-cased,
        // and equal names overwrite each other.
        assertEquals("[Note.txt, Note.txt, pic.png, notes, Note.txt]", new String(body(http(url + "?ow", type, post))));
        // Note.txt holds "4", from the last part, d/Note.txt, which overwrote the earlier ones.
        assertEquals("4", new String(Files.readAllBytes(new File(up, "Note.txt").toPath())));
        assertEquals("3", new String(Files.readAllBytes(new File(up, "notes").toPath())));
        assertEquals("2", new String(Files.readAllBytes(new File(up, "pic.png").toPath())));
    }

    private static PendingIntent sentIntent(ShadowSmsManager sms) {
        // Single-part sends record their sent intent here; otherwise the last intent of a
        // multipart send is used, one intent per part.
        if (sms.getLastSentTextMessageParams() != null) {
            return sms.getLastSentTextMessageParams().getSentIntent();
        }
        List<PendingIntent> sent = sms.getLastSentMultipartTextMessageParams() == null ? null
                : sms.getLastSentMultipartTextMessageParams().getSentIntents();
        return sent == null ? null : sent.get(sent.size() - 1);
    }

    /** Runs send on a thread of its own; answers its sent intent with code unless code is null. */
    private boolean sms(Callable<Boolean> send, Integer code) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clearing both records makes sentIntent see only this call's send.
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        FutureTask<Boolean> task = new FutureTask<Boolean>(send);
        new Thread(task).start();
        if (code != null) {
            // Waits until SmsUtil has a receiver for the sent intent, so the result code is not
            // delivered before anyone listens.
            await(() -> sentIntent(sms) != null && shadowOf(app()).hasReceiverForIntent(shadowOf(sentIntent(sms)).getSavedIntent()));
            sentIntent(sms).send(code);
        }
        // With no answer, the task only ends when SmsUtil gives up on its own.
        await(task::isDone);
        return task.get();
    }

    private static void assertStored(ContentValues values, int status, Integer type) {
        assertEquals(status, (int) values.getAsInteger("status"));
        // type may be null, meaning the stored values carry no type.
        assertEquals(type, values.getAsInteger("type"));
    }

    @Test
    public void smsAreSentAndFiledByTheirResult() throws Exception {
        // Starts a server with only the free-port property.
        serveWith();
        // Robolectric has no SMS service, which divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default());
        // Without the cache, TelephonyManager looks up the binder just added instead of a stored
        // handle.
        TelephonyManager.disableServiceHandleCaching();
        assertTrue(sms(() -> SmsUtil.sendSms("555", "hi"), Activity.RESULT_OK));
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        char[] text = new char[200];
        Arrays.fill(text, 'a');
        // 200 characters are sent as two parts; the failure code makes sendSms return false.
        assertFalse(sms(() -> SmsUtil.sendSms("555", new String(text)), SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
        // This four-argument call files nothing: the three inserts below are for hi, the long text
        // and y only.
        assertTrue(sms(() -> SmsUtil.sendSms("555", "x", -1, true), Activity.RESULT_OK));
        // With the timeout at 1 and no answer, sendSms returns false; the value is set back to 10
        // afterwards.
        SmsUtil.SMS_TIMEOUT = 1;
        assertFalse(sms(() -> SmsUtil.sendSms("555", "y"), null));
        SmsUtil.SMS_TIMEOUT = 10;

        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        assertEquals(3, inserts.size());
        assertEquals(3, updates.size());
        String[] bodies = { "hi", new String(text), "y" };
        for (int i = 0; i < 3; i++) {
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals("content://sms/outbox", inserts.get(i).getUri().toString());
            assertEquals("555", values.getAsString("address"));
            assertEquals(bodies[i], values.getAsString("body"));
            assertStored(values, SmsUtil.STATUS_PENDING, null);
            // Each filed message is inserted as pending into the outbox, then updated through its
            // own outbox/<id> row.
            assertTrue(updates.get(i).getUri().toString().matches("content://sms/outbox/\\d+"));
        }
        // Success marks the row complete and sent; failure and timeout both mark it failed.
        assertStored(updates.get(0).getContentValues(), SmsUtil.STATUS_COMPLETE, SmsUtil.MESSAGE_TYPE_SENT);
        assertStored(updates.get(1).getContentValues(), SmsUtil.STATUS_FAILED, SmsUtil.MESSAGE_TYPE_FAILED);
        assertStored(updates.get(2).getContentValues(), SmsUtil.STATUS_FAILED, SmsUtil.MESSAGE_TYPE_FAILED);
    }

    @Test
    public void utilitiesAnswerForThisMachine() throws Exception {
        // The test expects port 80 to be reported unavailable.
        assertFalse(Utils.isPortAvailable(80));
        ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A port is unavailable while a loopback socket holds it and available again after close.
        assertFalse(Utils.isPortAvailable(taken.getLocalPort()));
        taken.close();
        assertTrue(Utils.isPortAvailable(taken.getLocalPort()));

        String ip = Utils.getLocalIpAddress();
        boolean any = false;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(i.getInetAddresses())) {
                // any is true when some interface that is up has a non-loopback address;
                // getLocalIpAddress must return non-null exactly then.
                any |= i.isUp() && !a.isLoopbackAddress();
            }
        }
        assertEquals(any, ip != null);
        // A returned address must belong to a network interface of this machine.
        assertTrue(ip == null || NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Utils.getExternalStorageDirectory(true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String emmc = new File("/emmc").isDirectory() ? "/emmc" : new File("/mnt/emmc").isDirectory() ? "/mnt/emmc" : null;
        // With storage removed, the result is /emmc or /mnt/emmc when that folder exists,
        // otherwise null.
        assertEquals(emmc, Utils.getExternalStorageDirectory(false));

        assertTrue(Utils.isClassAvailable("java.lang.String"));
        // Class lookup by name: true for a present class, false for an absent one.
        assertFalse(Utils.isClassAvailable("no.Such"));
    }
}
