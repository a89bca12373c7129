// Stand-in for the game's score server: a small plain-text HTTP server on 127.0.0.1 that keeps,
// in memory and only while it runs, what the game submits. It maps no SMSC to a country.
//
// Protocol (UTF-8 text):
//   POST /submit, body application/x-www-form-urlencoded with name, id, size (2..4),
//        level (1..18), time (tenths of a second, > 0) and optionally smsc.
//        200 "OK"    the submission is accepted (a better time replaces the name's old one);
//        409 "TAKEN" the name is bound to another id;
//        400 "BAD"   a field is missing or out of range.
//   GET /download
//        200, one line per entry, "size<TAB>level<TAB>time<TAB>name<TAB>country", the best six
//        names per size and level, fastest first; country is always empty here.
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer {

    private static final int RANKS = 6;

    /** Each name's owner id, bound by the first submission that used the name. */
    private final Map<String, Integer> owners = new HashMap<>();

    /** Per "size level": each name's best time. */
    private final Map<String, Map<String, Integer>> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Score server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts a server with empty storage on 127.0.0.1; port 0 takes a free port.
     */
    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/submit", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "POST only");
                return;
            }
            int code;
            try {
                code = scores.submit(parseForm(readAll(ex.getRequestBody())));
            } catch (IllegalArgumentException e) {
                code = 400; // malformed percent-encoding
            }
            answer(ex, code, code == 200 ? "OK" : code == 409 ? "TAKEN" : "BAD");
        });
        server.createContext("/download", ex -> answer(ex, 200, scores.download()));
        server.start();
        return server;
    }

    private synchronized int submit(Map<String, String> form) {
        String name = form.get("name");
        int id, size, level, time;
        try {
            id = Integer.parseInt(form.get("id"));
            size = Integer.parseInt(form.get("size"));
            level = Integer.parseInt(form.get("level"));
            time = Integer.parseInt(form.get("time"));
        } catch (NumberFormatException e) {
            return 400;
        }
        if (name == null || name.isEmpty() || size < 2 || size > 4 || level < 1 || level > 18 || time <= 0) {
            return 400;
        }
        Integer owner = owners.putIfAbsent(name, id);
        if (owner != null && owner != id) {
            return 409;
        }
        best.computeIfAbsent(size + " " + level, k -> new HashMap<>()).merge(name, time, Math::min);
        return 200;
    }

    private synchronized String download() {
        StringBuilder sb = new StringBuilder();
        for (int size = 2; size <= 4; size++) {
            for (int level = 1; level <= 18; level++) {
                Map<String, Integer> times = best.get(size + " " + level);
                if (times == null) {
                    continue;
                }
                List<Map.Entry<String, Integer>> list = new ArrayList<>(new TreeMap<>(times).entrySet());
                list.sort(Map.Entry.comparingByValue());
                for (Map.Entry<String, Integer> e : list.subList(0, Math.min(RANKS, list.size()))) {
                    sb.append(size).append('\t').append(level).append('\t').append(e.getValue())
                            .append('\t').append(e.getKey()).append('\t').append('\n'); // no country
                }
            }
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
