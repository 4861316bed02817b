/*
 * Stand-in for the app's images server, which is not part of this project: a small HTTP server on this machine
 * that serves sami/images_api/active_folders.php, sami/images_api/get_files.php and images/... from a folder on
 * disk, each sub-folder of it an active folder. A request it can't answer gets {"error":true,"error_msg":...}.
 */
package imagesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ImagesServer {
    private final File root;
    private final HttpServer server;

    public ImagesServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        try {
            if (path.equals("/sami/images_api/active_folders.php") && "get".equals(params.get("method"))) {
                File[] folders = root.listFiles(File::isDirectory);
                if (folders == null) {
                    error(exchange, 200, "no images folder");
                    return;
                }
                Arrays.sort(folders);
                JSONArray activeFolders = new JSONArray();
                for (int i = 0; i < folders.length; i++) {
                    activeFolders.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", folders[i].getName())
                            .put("path", "/" + folders[i].getName() + "/").put("files", files(folders[i])));
                }
                send(exchange, 200, "application/json; charset=utf-8",
                        new JSONObject().put("error", false).put("active_folders", activeFolders).toString().getBytes(UTF_8));
            } else if (path.equals("/sami/images_api/get_files.php") && params.containsKey("path")) {
                File folder = new File(root, params.get("path"));
                if (folder.isDirectory()) {
                    send(exchange, 200, "application/json; charset=utf-8", files(folder).toString().getBytes(UTF_8));
                } else {
                    error(exchange, 200, "no folder " + params.get("path"));
                }
            } else if (path.startsWith("/images/") && new File(root, path.substring("/images".length())).isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(root, path.substring("/images".length())).toPath()));
            } else {
                error(exchange, 404, "unknown request " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONArray files(File folder) {
        String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
        Arrays.sort(names);
        return new JSONArray(Arrays.asList(names));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        send(exchange, status, "application/json; charset=utf-8",
                new JSONObject().put("error", true).put("error_msg", message).toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
