/*
 * Stand-in for the push server and the statistics server, which can't be had here. It is no part of the SDK.
 * Run by hand: java stubs/pushserver/StandInServer.java DATA_DIR (listens on 127.0.0.1:28472), or StandInServer.start(dir).
 * DATA_DIR: configs/<package>/<channel>.json  SdkConfig answered to a login (-1 values when missing)
 *           push/<package>/*.json             queued push messages (DxInfo), answered oldest name first and taken off
 *           files/...                         served under /files/
 *           records/{userinfo,login,report}.log  what the SDK sent, one request a line
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    public static final int PORT = 28472;

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/sample"));
        System.out.println("stand-in server on 127.0.0.1:" + PORT);
    }

    public static HttpServer start(File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(dataDir, exchange);
            } catch (RuntimeException | IOException e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static synchronized void handle(File dataDir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/files/")) {
            File file = new File(dataDir, path.substring(1));
            if (!file.isFile()) {
                reply(exchange, 404, "not found");
            } else {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } else if (path.equals("/server/SubmitUserInfoServlet")) {
            record(dataDir, "userinfo", body);
            reply(exchange, 200, "ok");
        } else if (path.equals("/server/SubmitLoginInfoServlet")) {
            record(dataDir, "login", body);
            Map<String, String> form = parseForm(body);
            String pkg = form.get("packageName"), channel = form.get("channel");
            File config = new File(dataDir, "configs/" + pkg + "/" + channel + ".json");
            reply(exchange, 200, config.isFile() ? Files.readString(config.toPath())
                    : "{\"packageName\":\"" + pkg + "\",\"channel\":\"" + channel
                    + "\",\"sdkId\":-1,\"advId\":-1,\"shangyongStatus\":-1}");
        } else if (path.equals("/server/PushInfoServlet")) {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            File[] queued = new File(dataDir, "push/" + query.get("packageName")).listFiles();
            String message = "";
            if (queued != null && queued.length > 0) {
                Arrays.sort(queued);
                message = Files.readString(queued[0].toPath());
                Files.delete(queued[0].toPath());
            }
            reply(exchange, 200, message);
        } else if (path.equals("/mine-server/report")) {
            record(dataDir, "report", body);
            reply(exchange, 200, isJsonObject(body) ? "success" : "error: report is not JSON");
        } else {
            reply(exchange, 404, "not found");
        }
    }

    private static void record(File dataDir, String kind, String body) throws IOException {
        File log = new File(dataDir, "records/" + kind + ".log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), body.replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (form == null ? "" : form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // Checks JSON syntax by folding strings, then literals, then innermost arrays and objects into one value.
    static boolean isJsonObject(String text) {
        String s = text.trim();
        if (!s.startsWith("{")) {
            return false;
        }
        s = s.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "S")
                .replaceAll("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null", "0");
        String before;
        do {
            before = s;
            s = s.replaceAll("\\[\\s*([S0]\\s*(,\\s*[S0]\\s*)*)?\\]", "0")
                    .replaceAll("\\{\\s*(S\\s*:\\s*[S0]\\s*(,\\s*S\\s*:\\s*[S0]\\s*)*)?\\}", "0");
        } while (!s.equals(before));
        return s.equals("0");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }
}
