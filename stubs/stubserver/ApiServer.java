// Stands in for the app's own API server (APIUtil.url, the PerfectReader service), which can't be
// had. A small HTTP server on this machine (loopback, a free port) answers the two calls the app
// makes: /getParser with the parser rules of stubs/data/parsers.json, each source's baseUrl filled
// in at serve time from the site stand-in (port: -Dreader.api.port, else a free one), and /reportBookError, which keeps the posted `data`
// (readable by tests) and answers {"code":0}. Point the app at it with -Dreader.api.url=<baseUrl()>.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

public class ApiServer {
    public static final Path DEFAULT_PARSERS = Paths.get("stubs", "data", "parsers.json");

    private final HttpServer server;
    private final Path parsersFile;
    private final IntFunction<String> siteBaseUrl;
    private final List<String> reports = new ArrayList<>();

    /** Serves DEFAULT_PARSERS (relative to the project root, the working directory of runs). */
    public static ApiServer start(IntFunction<String> siteBaseUrl) throws IOException {
        return start(DEFAULT_PARSERS, siteBaseUrl);
    }

    /** Serves the parser rules of parsersFile; siteBaseUrl gives each source type's baseUrl. */
    public static ApiServer start(Path parsersFile, IntFunction<String> siteBaseUrl) throws IOException {
        return new ApiServer(parsersFile, siteBaseUrl);
    }

    private ApiServer(Path parsersFile, IntFunction<String> siteBaseUrl) throws IOException {
        this.parsersFile = parsersFile;
        this.siteBaseUrl = siteBaseUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("reader.api.port", 0)), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL APIUtil.url should hold: the calls are its path plus /getParser or /reportBookError. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The `data` values posted to /reportBookError so far, oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private int refused = -1;

    /** For tests: while refusing, /reportBookError keeps nothing and answers {"code":1}. */
    public synchronized void refuseReports(boolean refuse) {
        refused = refuse ? 0 : -1;
    }

    /** Reports refused since refuseReports(true). */
    public synchronized int refused() {
        return Math.max(refused, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/getParser")) {
                reply(ex, 200, parsers());
            } else if (path.endsWith("/reportBookError") && "POST".equals(ex.getRequestMethod())) {
                String data = formValue(readBody(ex.getRequestBody()), "data");
                if (data == null) {
                    reply(ex, 200, "{\"code\":1,\"msg\":\"no data\"}");
                    return;
                }
                synchronized (this) {
                    if (refused >= 0) {
                        refused++;
                        reply(ex, 200, "{\"code\":1,\"msg\":\"refused\"}");
                        return;
                    }
                    reports.add(data);
                }
                reply(ex, 200, "{\"code\":0}");
            } else {
                reply(ex, 404, "{\"code\":404}");
            }
        } finally {
            ex.close();
        }
    }

    /** {"code":0,"data":[parsers]}, baseUrl of each set to the site stand-in's URL for its type. */
    private String parsers() throws IOException {
        JsonArray list;
        try (Reader r = Files.newBufferedReader(parsersFile, StandardCharsets.UTF_8)) {
            list = new JsonParser().parse(r).getAsJsonArray();
        }
        for (JsonElement e : list) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("baseUrl", siteBaseUrl.apply(p.get("srcType").getAsInt()));
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.add("data", list);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(out);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The value of name in an application/x-www-form-urlencoded body (UTF-8), or null. */
    private static String formValue(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Sends JSON with every non-ASCII character escaped, so no charset guess can misread it. */
    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        StringBuilder ascii = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) ascii.append(c);
            else ascii.append(String.format("\\u%04x", (int) c));
        }
        byte[] body = ascii.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
