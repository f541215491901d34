// Stand-in for the OCR server, which is not to be had here: a plain HTTP server on a loopback port
// with the two endpoints of ApiInterface. It reads no meter: a readable image gets the readings of
// readings.json beside this file. Settings: the system properties ocr.attempts (3) and
// ocr.app_version_code (1).
package ocrserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Serves both endpoints on a port the system picks, so callers must take the address from url(),
 * and stop() ends the server. Each request gets HTTP 200 with a JSON body, even a failed read. The
 * extract endpoint decodes the Base64 image and saves it under its bare file name in a fresh
 * temporary folder. It returns that saved path as "link", next to the readings or a false status.
 */
public class OcrServer {
    private static final String READINGS = "stubs/server/ocrserver/readings.json";
    private final HttpServer server;
    private final Path images;

    public OcrServer() throws IOException {
        images = Files.createTempDirectory("ocr-images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/attempts/", this::attempts);
        server.createContext("/single_extract/", this::extract);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void attempts(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("attempts", Integer.getInteger("ocr.attempts", 3));
        answer.addProperty("app_version_code", Integer.getInteger("ocr.app_version_code", 1));
        send(exchange, answer);
    }

    private void extract(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = new Gson().fromJson(body, JsonObject.class);
        }
        byte[] image = Base64.getMimeDecoder().decode(request.get("image").getAsString());
        Path saved = images.resolve(Paths.get(request.get("image_name").getAsString()).getFileName());
        Files.write(saved, image);

        JsonObject answer;
        if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
            answer = new JsonObject();
            answer.addProperty("signal_type", "");
            answer.addProperty("message", "the image could not be read");
            answer.addProperty("status", false);
        } else {
            try (Reader readings = new FileReader(READINGS)) {
                answer = new Gson().fromJson(readings, JsonObject.class);
            }
            answer.addProperty("status", true);
        }
        answer.addProperty("link", saved.toString());
        send(exchange, answer);
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
