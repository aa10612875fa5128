/*
 * Exercises HttpsServerStarter over real HTTPS. One-time setup saves the upgrade log, builds a TLS
 * context that trusts the server's keystore, and starts the server through main with
 * --getUpgradeLog; teardown puts the log back. Tests either request the running server through get
 * or call getLinesFromLogFile directly. All tests share the one server and the same log file, so
 * each test writes the log contents it needs before reading them.
 */
package com.dornerel.backbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the server as main starts it, on port 443, trusting the stand-in keystore of stubs/. */
public class HttpsServerStarterTest {

    private static final Path LOG = Paths.get("/var/log/upgrade.log");
    /**
     * Holds the original log bytes, or null when no log existed, so restoreLog deletes the file
     * rather than leaving behind one a test wrote.
     */
    private static byte[] savedLog;
    private static SSLContext ssl;

    @BeforeClass
    public static void startServer() throws Exception {
        savedLog = Files.exists(LOG) ? Files.readAllBytes(LOG) : null;
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream("/backbox/backbox-3.0/app-server/apache-tomcat-7.0.37/bin/keystore.jks"),
                "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        ssl = SSLContext.getInstance("TLS");
        // Only trust managers are given, so the client checks the server's certificate but
        // presents no key of its own.
        ssl.init(null, tmf.getTrustManagers(), null);
        // The tests rely on main returning once the server is up, since this setup must finish
        // before any test runs.
        HttpsServerStarter.main(new String[] {"--getUpgradeLog"});
    }

    @AfterClass
    public static void restoreLog() throws Exception {
        if (savedLog != null)
            Files.write(LOG, savedLog);
        else
            Files.deleteIfExists(LOG);
    }

    /** Answers "status body"; the body is left empty for an error status. */
    private static String get(String path) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost" + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setReadTimeout(5000);
        // The status is read first because getInputStream throws for an error status, so error
        // bodies are never read.
        int status = c.getResponseCode();
        return status + " " + (status < 400 ? new String(c.getInputStream().readAllBytes()) : "");
    }

    @Test
    public void otherParamOrNoneStartsNoServer() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Port 443 is taken already: a server started here would throw.
            HttpsServerStarter.main(new String[] {"--other"});
            HttpsServerStarter.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Calling formatted with no arguments turns each %n into the line separator that println
        // writes; the empty argument array yields the same message with nothing after the space.
        assertEquals("unexpected param --other%nunexpected param %n".formatted(), printed.toString());
    }

    @Test
    public void upgradeLogKeepsTrimmedEscapedLinesFromFromLine() throws Exception {
        // With fromLine=1 the first line is skipped. "no dots" lacks the suffix and "trailing... "
        // ends in a space, so only two lines are kept, trimmed and HTML-escaped. lastLine is 5,
        // the file's line count.
        Files.write(LOG, List.of("before fromLine...", "  <b>kept</b> ...", "no dots", "trailing... ", "kept too..."));
        // substring(4) drops the "200 " status prefix that get adds.
        JSONObject page = new JSONObject(get("/getUpgradeLog?fromLine=1").substring(4));
        // The replace undoes any escaped slash in the serialized array before comparing.
        assertEquals("[\"&lt;b&gt;kept&lt;/b&gt; ...\",\"kept too...\"]", page.getJSONArray("lines").toString().replace("\\/", "/"));
        assertEquals(5, page.getInt("lastLine"));

        Files.delete(LOG);
        // A missing log gives an empty list and lastLine 0 rather than an error.
        assertEquals("200 {\"lines\":[],\"lastLine\":0}", get("/getUpgradeLog?fromLine=0"));
    }

    @Test
    public void missingOrNonNumericFromLineIsAnswered400() throws Exception {
        assertEquals("400 ", get("/getUpgradeLog"));
        assertEquals("400 ", get("/getUpgradeLog?fromLine=abc"));
    }

    @Test
    public void pagesFollowedByLastLineGiveEveryKeptLineOnce() throws Exception {
        List<String> written = new ArrayList<>();
        for (int i = 0; i < 2500; i++)
            written.add(i % 5 == 0 ? "line " + i : "line " + i + "...");
        Files.write(LOG, written);
        List<String> read = new ArrayList<>();
        JSONArray lines;
        int fromLine = 0;
        do {
            JSONObject page = new JSONObject(HttpsServerStarter.getLinesFromLogFile(fromLine));
            lines = page.getJSONArray("lines");
            assertTrue(lines.length() <= 1000);
            for (int i = 0; i < lines.length(); i++)
                read.add(lines.getString(i));
            // Each page starts where the previous one reported lastLine; the final comparison
            // checks that no kept line is skipped or repeated.
            fromLine = page.getInt("lastLine");
        } while (lines.length() > 0 && read.size() <= 2500);
        written.removeIf(line -> !line.endsWith("..."));
        assertEquals(written, read);
    }

    @Test
    public void heldPageHoldsOnlyItselfAndAnswersOffline() throws Exception {
        CompletableFuture<String> held = CompletableFuture.supplyAsync(() -> {
            try {
                return get("/login.jsp");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread holder = null;
        // Polls every 50 ms, up to 100 times, for the thread whose stack is inside
        // indexJspHandler, which is holding the /login.jsp request.
        for (int tries = 0; holder == null && tries < 100; tries++) {
            Thread.sleep(50);
            for (Thread t : Thread.getAllStackTraces().keySet())
                for (StackTraceElement frame : t.getStackTrace())
                    if (frame.getClassName().endsWith("indexJspHandler"))
                        holder = t;
        }
        // These requests are answered while that thread is still held.
        assertEquals("200 alerts service is offline", get("/rest/data/notifications/alerts"));
        assertTrue(get("/getUpgradeLog?fromLine=0").startsWith("200 {\"lines\":"));
        // The handler still answers when its five-minute sleep is interrupted.
        holder.interrupt();
        assertEquals("200 backbox service is offline", held.get());
    }
}
