package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the backend's request routing: maps "METHOD path" (exact) or a path prefix to the
 * handler of one area. Unknown paths get 404, a known path with another method 405.
 */
final class Router implements HttpHandler {

    interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();

    void add(String method, String path, Handler handler) {
        exact.put(method + " " + path, handler);
    }

    /** The handler gets every method and checks it itself. */
    void addPrefix(String prefix, Handler handler) {
        prefixes.put(prefix, handler);
    }

    @Override
    public void handle(HttpExchange http) {
        Exchange ex = new Exchange(http);
        try {
            Handler handler = exact.get(ex.method() + " " + ex.path);
            if (handler == null) {
                String best = null;
                for (String prefix : prefixes.keySet()) {
                    if (ex.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best != null) {
                    handler = prefixes.get(best);
                }
            }
            if (handler != null) {
                handler.handle(ex);
            } else if (knownPath(ex.path)) {
                ex.sendError(405, "Method not allowed");
            } else {
                ex.sendError(404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendError(500, String.valueOf(e));
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            http.close();
        }
    }

    private boolean knownPath(String path) {
        for (String key : exact.keySet()) {
            if (key.endsWith(" " + path)) {
                return true;
            }
        }
        return false;
    }
}
