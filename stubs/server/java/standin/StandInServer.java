// Stand-in for the servers the app names, which can't be had here: update-server.example (update.php),
// apps.box.example (conf.json, APK files, the tracker link), enablers.example (logs.php) and the PFS
// proxy's back end (pfs.example, the zip code). One HTTPS server on the loopback, port 443; the names
// reach it through the hosts file and trust store that stubs/standin.sh makes and surefire's argLine
// gives the JVM, so no line of the app changes for it. Answers are computed from the request and from
// the files of the data dir (stubs/data) and of the dir named by -Dstandin.dir (key store, built APKs).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fr.allano.agent.custo.crypto.AgentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request as received: query is the raw query string (null without one), form the posted fields. */
    public record Hit(String method, String host, String path, String query, Map<String, String> form) {}

    /** Every request, in order. */
    public final List<Hit> hits = new CopyOnWriteArrayList<>();
    /** The forms posted to logs.php (fields imei and logs, the log as the app encrypted it). */
    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

    private static final Pattern SHA1_OF = Pattern.compile("\"sha1:([\\w.-]+)\"");
    private final File dataDir;
    private final File buildDir = new File(System.getProperty("standin.dir", "target/stubs"));
    private HttpsServer server;
    private ExecutorService executor;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts serving the files of dataDir (todolist.json, conf.json, address.json). */
    public static StandInServer start(File dataDir) throws Exception {
        StandInServer s = new StandInServer(dataDir);
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(s.buildDir, "server.jks"))) {
            keys.load(in, pass);
        }
        // The default TLS provider (Conscrypt inside Robolectric's sandbox: the JDK's fails there)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many requests reached this path. */
    public int count(String path) {
        return (int) hits.stream().filter(h -> h.path().equals(path)).count();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            hits.add(new Hit(ex.getRequestMethod(), host, path, query, form));
            Map<String, String> params = parseForm(query == null ? "" : query);
            String name = path.substring(path.lastIndexOf('/') + 1);

            if (path.endsWith("/update.php") && ex.getRequestMethod().equals("POST")) {
                // The list for this launch type when the data has one, else the common one
                File list = new File(dataDir, "todolist-" + form.get("launchtype") + ".json");
                send(ex, 200, todoList(list.exists() ? list : new File(dataDir, "todolist.json")));
            } else if (path.endsWith("/logs.php") && ex.getRequestMethod().equals("POST")) {
                if (form.containsKey("logs")) {
                    logs.add(form);
                }
                send(ex, form.containsKey("logs") ? 200 : 400, form.containsKey("logs") ? "OK" : "no logs");
            } else if (path.startsWith("/agentcustoV2/conf/")) {
                sendFile(ex, new File(dataDir, name));
            } else if (path.startsWith("/apk/")) {
                sendFile(ex, new File(buildDir, "apk/" + name));
            } else if (path.equals("/v1/profile/user/address/zipcode")) {
                sendFile(ex, new File(dataDir, "address.json"));
            } else if (path.startsWith("/track/")) {
                // Tracker link, first hop: on to the click server
                redirect(ex, "https://" + host + "/click/" + name + (query == null ? "" : "?" + query));
            } else if (path.startsWith("/click/") && params.containsKey("id")) {
                // Second hop: the market page of the app, with the referrer made from the click
                String referrer = "utm_source=box&utm_campaign=" + name + "&siteId=" + params.getOrDefault("siteId", "");
                redirect(ex, "market://details?id=" + params.get("id") + "&referrer=" + URLEncoder.encode(referrer, StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // The list as the app reads it: whitespace out of the data file, each "sha1:<apk>" replaced with
    // that file's SHA-1, the SHA-1 of the content part (inside content's braces, content being last)
    // appended as signature, all encrypted with the app's key.
    private String todoList(File file) throws Exception {
        String json = compact(Files.readString(file.toPath()));
        Matcher m = SHA1_OF.matcher(json);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, "\"" + sha1(Files.readAllBytes(new File(buildDir, "apk/" + m.group(1)).toPath())) + "\"");
        }
        json = m.appendTail(sb).toString();
        String content = json.substring(json.indexOf("\"content\":{") + 11, json.length() - 2);
        String signed = json.substring(0, json.length() - 1) + ",\"signature\":\"" + sha1(content.getBytes(StandardCharsets.UTF_8)) + "\"}";
        return AgentUtil.encryptText(signed);
    }

    private static String compact(String json) {
        StringBuilder out = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString || !Character.isWhitespace(c)) {
                out.append(c);
            }
            if (inString && c == '\\') {
                out.append(json.charAt(++i));
            } else if (c == '"') {
                inString = !inString;
            }
        }
        return out.toString();
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file.isFile()) {
            send(ex, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "not found");
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
