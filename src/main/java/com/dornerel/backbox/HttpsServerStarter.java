/*
 * Runs a standalone HTTPS server on port 443 that gives fixed "offline" replies and serves pages
 * of an upgrade log. main chooses the log handler from its one command-line flag and loads a JKS
 * keystore that supplies both the server key and the trusted certificates. It then registers that
 * handler alongside fixed-reply handlers for alerts and the index and login pages. The log handler
 * reads fromLine from the query, calls getLinesFromLogFile and returns its JSON, so a client pages
 * through the log by sending back each reply's lastLine as the next fromLine.
 */
package com.dornerel.backbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class HttpsServerStarter {

    public static String getLinesFromLogFile(int fromLine) throws IOException, JSONException {

        final String UPGRADE_LOG_PATH = "/var/log/upgrade.log";
        ArrayList<String> lines = new ArrayList<String>();

        int rowCounter = 0;

        File file = new File(UPGRADE_LOG_PATH);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(UPGRADE_LOG_PATH))) {
                String line = "";
                int countLinesPerRequest = 0;

                while ((line = reader.readLine()) != null) {

                    // Indices are zero-based over every line in the file, not only matching ones.
                    // A negative fromLine therefore includes every matching line.
                    if ((rowCounter >= fromLine) && line.endsWith("...")) {
                        lines.add(StringEscapeUtils.escapeHtml(line.trim()));
                        countLinesPerRequest++;
                    }
                    // Lines before fromLine are still read and counted, so lastLine stays an
                    // absolute position in the file.
                    rowCounter++;

                    // A full page holds 1000 lines; rowCounter already counts the last one added.
                    if (countLinesPerRequest >= 1000)
                        break;
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lines", lines);
        jsonObject.put("lastLine", rowCounter);

        return jsonObject.toString();
    }

    /**
     * Expects exactly the flag "--getUpgradeLog"; any other argument, or none, prints a message
     * and exits before any keystore or socket work.
     */
    public static void main(String[] args) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {

        String chosenRequestMapping = null;
        HttpHandler chosenHttpHandler = null;

        if ((args.length > 0) && (args[0].length() > 2)) {
            // Dropping the leading two characters turns "--getUpgradeLog" into the context path
            // "/getUpgradeLog".
            chosenRequestMapping = args[0].substring(2);
            switch (args[0]) {
                case "--getUpgradeLog":
                    chosenHttpHandler = new getUpgradeLogHandler();
                    break;
            }
        }

        if (chosenHttpHandler == null) {
            System.out.println("unexpected param " + (args.length > 0 ? args[0] : ""));
            return;
        }

        HttpsServer server;

        final String KEY_STORE_FILE_NAME = "/backbox/backbox-3.0/app-server/apache-tomcat-7.0.37/bin/keystore.jks";
        final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
        char[] passphrase = KEY_STORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream keyStoreStream = new FileInputStream(KEY_STORE_FILE_NAME)) {
            // The same passphrase opens the store here and recovers the private key in kmf.init
            // below.
            ks.load(keyStoreStream, passphrase);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, passphrase);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        // Trust managers come from the same keystore, so its certificates also serve as the
        // trusted ones.
        tmf.init(ks);

        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // A backlog of 0 leaves the pending-connection queue size to the system default.
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.createContext("/" + chosenRequestMapping, chosenHttpHandler);
        server.createContext("/rest/data/notifications/alerts", new alertsHandler());

        // One shared instance serves all four paths; the handler keeps no per-request state, so
        // sharing is harmless.
        indexJspHandler indexHandler = new indexJspHandler();
        server.createContext("/index.html", indexHandler);
        server.createContext("/web-app/index.jsp", indexHandler);
        server.createContext("/index.jsp", indexHandler);
        server.createContext("/login.jsp", indexHandler);

        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Each request runs on a thread of its own, so a five-minute hold below delays only itself.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Answers every request with the same plain-text offline message, after the delay below.
     */
    static class indexJspHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String response = "backbox service is offline";

            // Hold the request for five minutes before answering
            try {
                Thread.sleep(1000 * 60 * 5);
            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace; the reply is still sent, just earlier.
                e.printStackTrace();
            }

            exchange.sendResponseHeaders(200, response.length());
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

    /**
     * Serves one page of the upgrade log per request, keyed by the fromLine query parameter.
     */
    static class getUpgradeLogHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String response;
            int fromLine;

            String query = exchange.getRequestURI().getQuery();
            Map<String, String> paramsMap = queryToMap(query);
            String paramVal = paramsMap.get("fromLine");
            // A missing or non-numeric fromLine is answered 400, a JSON failure 500, with no body.
            if (paramVal != null) {
                try {
                    // Any parse failure, including a number out of int range, ends up in the 400
                    // branch.
                    fromLine = Integer.parseInt(paramVal);
                } catch (Exception e) {
                    sendEmptyResponse(exchange, 400);
                    return;
                }

                try {
                    response = getLinesFromLogFile(fromLine);
                } catch (JSONException e) {
                    sendEmptyResponse(exchange, 500);
                    return;
                }

                exchange.sendResponseHeaders(200, response.length());
                OutputStream os = exchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
            } else {
                sendEmptyResponse(exchange, 400);
            }

        }

        /**
         * A length of -1 tells the server there is no response body.
         */
        private void sendEmptyResponse(HttpExchange exchange, int status) throws IOException {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }

        /**
         * Splits the raw query on "&" and then "=", with no decoding. "a=1&flag" gives {a=1,
         * flag=""}; for "a=1=2" only "1" is kept; a repeated key keeps its last value.
         */
        private Map<String, String> queryToMap(String query) {
            Map<String, String> result = new HashMap<String, String>();
            if (query == null) {
                return result;
            }
            for (String param : query.split("&")) {
                String pair[] = param.split("=");
                if (pair.length > 1) {
                    result.put(pair[0], pair[1]);
                } else {
                    result.put(pair[0], "");
                }
            }
            return result;
        }
    }

    /**
     * Gives a fixed plain-text offline reply with status 200 to every request on the alerts path.
     */
    static class alertsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String response = "alerts service is offline";

            exchange.sendResponseHeaders(200, response.length());
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

}
