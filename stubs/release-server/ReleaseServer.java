/*
 * A stand-in for the release server, which is not reachable from here. It serves a release
 * manifest computed at its start from a real file (the file's size and SHA-256, with the version
 * given on the command line), and the file itself:
 *
 *   java stubs/release-server/ReleaseServer.java FILE VERSION_CODE VERSION_NAME [PORT]
 *
 * GET /latest.json returns the manifest, whose apkUrl is this server's GET /download, which
 * returns the file as it is on disk at the time of the request. It listens on 127.0.0.1, by
 * default on port 8765, where UpdateChecker looks unless the system property looklingo.updateUrl
 * names another manifest URL. Tests start it in-process with start(...) and end it with stop().
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HexFormat;

public final class ReleaseServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    private ReleaseServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java ReleaseServer.java FILE VERSION_CODE VERSION_NAME [PORT]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_PORT;
        ReleaseServer server = start(new File(args[0]), Long.parseLong(args[1]), args[2], port);
        System.out.println("Serving " + args[0] + " as version " + args[2] + " (" + args[1]
                + ") at http://127.0.0.1:" + server.port() + "/latest.json");
    }

    /** Computes the manifest from [file] now and serves it on [port] (0: any free port). */
    public static ReleaseServer start(File file, long versionCode, String versionName, int port)
            throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String manifest = "{"
                + "\"versionCode\":" + versionCode + ","
                + "\"versionName\":" + quote(versionName) + ","
                + "\"apkUrl\":" + quote(base + "/download") + ","
                + "\"sha256\":" + quote(sha256(bytes)) + ","
                + "\"sizeBytes\":" + bytes.length + ","
                + "\"publishedAt\":" + quote(LocalDate.now().toString()) + ","
                + "\"notes\":null"
                + "}";
        server.createContext("/latest.json", exchange ->
                send(exchange, "application/json", manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download", exchange ->
                send(exchange, "application/vnd.android.package-archive",
                        Files.readAllBytes(file.toPath())));
        server.start();
        return new ReleaseServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
