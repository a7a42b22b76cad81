// Stand-in for the catalog web service (CatalogPlaybackQueueItemProvider.CATALOG_URL): a small HTTP
// server on 127.0.0.1 that answers GET <base>/<storefront>/<type>?ids=a,b from catalog-data.json.
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unknown ids are left out of the reply, and a request none of whose ids is known gives 404, as do
 * an unknown storefront or type; a missing or malformed ids parameter gives 400. start() points the "catalog.url" setting at this server.
 */
public final class CatalogService {
    private static final String BASE = "/v1/catalog/";
    private static final List<String> TYPES = Arrays.asList("songs", "albums", "playlists", "music-videos");
    private static CatalogService running;

    private final JSONObject catalog;

    private CatalogService(JSONObject catalog) {
        this.catalog = catalog;
    }

    /**
     * Starts the server once per class loader; later calls leave the running one.
     */
    public static synchronized void start() throws IOException, JSONException {
        if (running == null) {
            String json = new String(Files.readAllBytes(Paths.get("stubs/catalog/catalog-data.json")), StandardCharsets.UTF_8);
            CatalogService service = new CatalogService(new JSONObject(json));
            // Binds to the loopback address on a free port that the system picks (port 0). The
            // base URL is therefore known only after start, and callers get it through the
            // catalog.url property set below, unlike the real catalog, which is served from a
            // fixed remote host.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(BASE, service::handle);
            server.start();
            System.setProperty("catalog.url", "http://127.0.0.1:" + server.getAddress().getPort() + BASE);
            running = service;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String ids = query != null && query.startsWith("ids=") ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
        int status = 200;
        JSONArray found = new JSONArray();
        try {
            if (path.length != 2 || !storefronts().contains(path[0]) || !TYPES.contains(path[1])) {
                status = 404;
            } else if (!ids.matches("[A-Za-z0-9.]+(,[A-Za-z0-9.]+)*")) {
                status = 400;
            } else {
                Set<String> wanted = new HashSet<>(Arrays.asList(ids.split(",")));
                JSONArray data = this.catalog.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject resource = data.getJSONObject(i);
                    if (path[1].equals(resource.getString("type")) && wanted.contains(resource.getString("id"))) {
                        found.put(resource);
                    }
                }
                if (found.length() == 0) {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = (status == 200 ? "{\"data\":" + found + "}" : "{\"errors\":[{\"status\":\"" + status + "\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Set<String> storefronts() throws JSONException {
        Set<String> set = new HashSet<>();
        JSONArray array = this.catalog.getJSONArray("storefronts");
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
