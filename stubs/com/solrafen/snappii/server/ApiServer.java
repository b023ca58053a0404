/*
 * Replacement of the app's API server (the "processor"), which can't be had here. It listens
 * at the processor URL on this machine and answers the requests of the app's client
 * (com.solrafen.snappii.network):
 * - POST <processorUrl>, form fields "cmd" and the command's parameters (a multipart form when
 *   files go with them, each file a part): 200 {"data": ...}, or an error status with
 *   {"error": {"code": N, "message": "..."}};
 * - GET <processorUrl>oauth?session=S: the page where the user allows or denies a data source,
 *   which then goes to <processorUrl>oauth/oauthSuccess or oauth/oauthFailure;
 * - GET <processorUrl>files/<path>: a file of the data folder's files/ (downloads);
 * - GET /staticmap?size=WxH (at the processor's host and port): stand-in for Google's Static Maps
 *   service, which can't be had here; a plain PNG image of the asked size (the resource
 *   static_map_url points here).
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=com.solrafen.snappii.server.ApiServer
 * (arguments: [processorUrl, default http://127.0.0.1:8090/processor/] [data folder, default
 * stubs/server-data]).
 */
package com.solrafen.snappii.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves the app's client from one JDK HttpServer with two contexts, the processor path and
 * /staticmap, both routed to handle, which chooses a handler by method and path and closes the
 * exchange in every case. Commands are read from a multipart or URL-encoded body, passed to
 * ApiProcessor, and answered as {"data": ...}. The OAuth page, the file downloads and the map
 * image are served as plain HTTP responses. Failures of any kind go out through error as an
 * {"error": {"code", "message"}} body, and any RuntimeException becomes status 500 with code 0.
 */
public final class ApiServer {

    private static final String STATIC_MAP = "/staticmap";

    private final HttpServer http;
    private final ExecutorService executor;
    private final ApiProcessor processor;
    private final String base;
    private final File files;

    private ApiServer(String processorUrl, File dataDir) throws IOException {
        URI url = URI.create(processorUrl);
        base = url.getPath();
        files = new File(dataDir, "files").getCanonicalFile();
        processor = new ApiProcessor(dataDir, processorUrl);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        http.createContext(base, this::handle);
        http.createContext(STATIC_MAP, this::handle);
        http.setExecutor(executor);
    }

    /** Starts answering at processorUrl (which ends with "/") with the data of dataDir. */
    public static ApiServer start(String processorUrl, File dataDir) throws IOException {
        ApiServer server = new ApiServer(processorUrl, dataDir);
        server.http.start();
        return server;
    }

    /** The push registration kept for the app's device, or null. */
    public Map<String, String> registration(long appDbId, String deviceId) {
        return processor.registration(appDbId, deviceId);
    }

    /** The purchases reported for the app (sendSubscriptionInfo), as sent. */
    public List<JsonObject> purchases(long appDbId) {
        return processor.purchases(appDbId);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String processorUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8090/processor/";
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
        start(processorUrl, dataDir);
        System.out.println("API server at " + processorUrl + " with the data of " + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals(base)) {
                command(exchange);
            } else if (method.equals("GET") && path.equals(base + "oauth")) {
                oauthPage(exchange);
            } else if (method.equals("GET") && path.startsWith(base + "oauth/")) {
                oauthStep(exchange, path.substring(base.length() + "oauth/".length()));
            } else if (method.equals("GET") && path.startsWith(base + "files/")) {
                file(exchange, path.substring(base.length() + "files/".length()));
            } else if (method.equals("GET") && path.equals(STATIC_MAP)) {
                staticMap(exchange);
            } else {
                error(exchange, new ApiError(404, ApiError.NOT_FOUND, "Nothing at " + method + " " + path));
            }
        } catch (RuntimeException e) {
            error(exchange, new ApiError(500, 0, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void command(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> uploads = new HashMap<>();
        try {
            if (type != null && type.startsWith("multipart/form-data")) {
                FileItemIterator items = new FileUpload().getItemIterator(context(exchange, type));
                while (items.hasNext()) {
                    FileItemStream item = items.next();
                    byte[] bytes = item.openStream().readAllBytes();
                    if (item.isFormField()) {
                        params.put(item.getFieldName(), new String(bytes, StandardCharsets.UTF_8));
                    } else {
                        uploads.put(item.getName(), bytes);
                    }
                }
            } else {
                params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            JsonElement data = processor.process(params, uploads);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            send(exchange, 200, "application/json; charset=utf-8", answer.toString());
        } catch (FileUploadException e) {
            error(exchange, new ApiError(400, ApiError.BAD_REQUEST, "Unreadable multipart form"));
        } catch (ApiError e) {
            error(exchange, e);
        }
    }

    /** The request as commons-fileupload reads it. */
    private static RequestContext context(HttpExchange exchange, String type) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return type;
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }

    private void oauthPage(HttpExchange exchange) throws IOException {
        String session = form(exchange.getRequestURI().getRawQuery()).get("session");
        String dataSource = processor.oauthDataSource(session);
        if (dataSource == null) {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>This authorization has ended.</body></html>");
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>"
                + "<p>Allow the app to use data source " + dataSource + " for you?</p>"
                + "<p><a id=\"allow\" href=\"oauth/allow?session=" + session + "\">Allow</a> "
                + "<a id=\"deny\" href=\"oauth/deny?session=" + session + "\">Deny</a></p>"
                + "</body></html>");
    }

    private void oauthStep(HttpExchange exchange, String step) throws IOException {
        if (step.equals("allow") || step.equals("deny")) {
            String session = form(exchange.getRequestURI().getRawQuery()).get("session");
            String result = processor.authorize(session, step.equals("allow"));
            exchange.getResponseHeaders().set("Location", base + "oauth/" + result);
            exchange.sendResponseHeaders(302, -1);
        } else if (step.equals(ApiProcessor.OAUTH_SUCCESS) || step.equals(ApiProcessor.OAUTH_FAILURE)) {
            String text = step.equals(ApiProcessor.OAUTH_SUCCESS) ? "Access allowed." : "Access denied.";
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + text + "</body></html>");
        } else {
            error(exchange, new ApiError(404, ApiError.NOT_FOUND, "No OAuth step " + step));
        }
    }

    private void file(HttpExchange exchange, String relativePath) throws IOException {
        File file = new File(files, relativePath).getCanonicalFile();
        if (!file.toPath().startsWith(files.toPath()) || !file.isFile()) {
            error(exchange, new ApiError(404, ApiError.NOT_FOUND, "No file " + relativePath));
            return;
        }
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Only the size field is read here, and the answer is always a single flat grey PNG of that
     * size, while Google's Static Maps service draws an actual map for the center, zoom and
     * markers given in the query.
     */
    private static void staticMap(HttpExchange exchange) throws IOException {
        String[] size = form(exchange.getRequestURI().getRawQuery()).get("size").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE5E3DF));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void error(HttpExchange exchange, ApiError e) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, e.status, "application/json; charset=utf-8", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Fields of a form body or query string. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
