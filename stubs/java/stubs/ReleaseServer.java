/*
 * Stand-in for the DD-Turnip release feed, which can't be reached here. It is not the real feed:
 * a small HTTP server on 127.0.0.1 that answers GET /latest with a latest-release description
 * (tag_name, name, body, assets[].name and browser_download_url) and GET /download/<tag>.zip with
 * a ZIP built from the files of a local folder. With a status other than 200, /latest answers
 * that status. Runs and tests point the launcher setting dd_feed at feed().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReleaseServer implements AutoCloseable {
    private final HttpServer http;

    /** Serves folder's files as release tag; status is what /latest answers (200 for a release). */
    public ReleaseServer(File folder, String tag, int status) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/latest", ex -> {
            if (status != 200) { send(ex, status, ("status " + status).getBytes(StandardCharsets.UTF_8)); return; }
            String json = "{\"tag_name\":\"" + tag + "\",\"name\":\"DD-Turnip " + tag + "\","
                + "\"body\":\"Turnip build " + tag + " served from " + folder.getName() + "\","
                + "\"assets\":[{\"name\":\"turnip-" + tag + ".zip\","
                + "\"browser_download_url\":\"" + base + "/download/turnip-" + tag + ".zip\"}]}";
            send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/download/", ex -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(b)) {
                File[] files = folder.listFiles();
                if (files != null) for (File f : files) if (f.isFile()) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            send(ex, 200, b.toByteArray());
        });
        http.start();
    }

    /** The address to store in dd_feed. */
    public String feed() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/latest"; }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { http.stop(0); }
}
