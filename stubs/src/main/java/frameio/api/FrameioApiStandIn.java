/*
 * Stand-in for the Frame.io API v2 and the upload URLs it hands out, a server
 * that can't be had here. It serves on localhost from a JSON data file: a token,
 * and lists of accounts, teams (with account_id), projects (with team_id) and
 * assets (with parent_id). GET /v2/... needs the token as bearer; PUT /upload/<name>
 * stores the body it gets.
 *
 * Usage: FrameioApiStandIn <data.json> [port, default 8089]
 */
package frameio.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameioApiStandIn {

    // the lists of children: the parents' list, the path segment, the children's list, their key to the parent
    private static final String[][] CHILDREN = {
            { "accounts", "teams", "teams", "account_id" },
            { "teams", "projects", "projects", "team_id" },
            { "assets", "children", "assets", "parent_id" } };

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public FrameioApiStandIn(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        FrameioApiStandIn api = new FrameioApiStandIn(data, args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Frame.io API stand-in: " + api.getUrl() + "v2/, uploads to " + api.getUrl() + "upload/");
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public byte[] getUpload(String name) {
        return uploads.get(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("PUT") && path.startsWith("/upload/")) {
            uploads.put(path.substring("/upload/".length()), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "");
        } else if (!method.equals("GET") || !path.startsWith("/v2/")) {
            send(exchange, 404, error(404, "Not Found"));
        } else if (!("Bearer " + data.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error(401, "Unauthorized"));
        } else {
            JSONArray found = find(path.substring("/v2/".length()).split("/"), exchange.getRequestURI().getQuery());
            send(exchange, found == null ? 404 : 200, found == null ? error(404, "Not Found") : found.toString());
        }
    }

    // the list at the path, of those with the type of the query "type=<type>" if there is one; null if unknown
    private JSONArray find(String[] path, String query) {
        if (path.length == 1 && path[0].equals("accounts")) {
            return data.getJSONArray("accounts");
        }
        for (String[] children : CHILDREN) {
            if (path.length == 3 && path[0].equals(children[0]) && path[2].equals(children[1])
                    && contains(data.getJSONArray(children[0]), path[1])) {
                JSONArray found = new JSONArray();
                for (Object item : data.getJSONArray(children[2])) {
                    JSONObject child = (JSONObject) item;
                    if (path[1].equals(child.optString(children[3]))
                            && (query == null || query.equals("type=" + child.optString("type")))) {
                        found.put(child);
                    }
                }
                return found;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, String id) {
        for (Object item : list) {
            if (id.equals(((JSONObject) item).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static String error(int code, String message) {
        return new JSONObject().put("code", code).put("message", message).toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
