package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** One request to the stand-in API server, as an {@link Area} reads it. */
final class Call {
    final ApiServer server;
    final HttpExchange ex;
    final String method;
    final String path;
    final String auth;
    final byte[] in;

    Call(ApiServer server, HttpExchange ex, String method, String path, String auth, byte[] in) {
        this.server = server;
        this.ex = ex;
        this.method = method;
        this.path = path;
        this.auth = auth;
        this.in = in;
    }

    /** Whether this is method on exactly path. */
    boolean is(String method, String path) {
        return this.method.equals(method) && this.path.equals(path);
    }

    /** The signed-in user, or a 401. */
    ApiServer.User user() {
        return server.user(auth);
    }

    String body() {
        return new String(in, StandardCharsets.UTF_8);
    }

    JsonObject json() {
        return ApiServer.json(body());
    }

    /** A query parameter, or null. */
    String query(String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
