package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the backend's REST conventions: the reply envelope
 * {"ResultCode":"200","ResultString":"Success","Data":...} and the session check on the
 * LoginToken and RoleId headers ("300" when they match no issued token).
 */
final class Api {

    static final String PREFIX = "/MultitoolApi/api/";

    interface SessionHandler {
        void handle(Exchange ex, JsonObject user) throws IOException;
    }

    private Api() {
    }

    static void reply(Exchange ex, String code, String text, JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ResultCode", code);
        envelope.addProperty("ResultString", text);
        envelope.add("Data", data == null ? JsonNull.INSTANCE : data);
        ex.sendJson(200, envelope);
    }

    static void ok(Exchange ex, JsonElement data) throws IOException {
        reply(ex, "200", "Success", data);
    }

    /** Runs the handler for the user of the session, or answers "300" (session expired). */
    static Router.Handler withSession(Store store, SessionHandler handler) {
        return ex -> {
            JsonObject user = store.session(ex.header("LoginToken"), ex.header("RoleId"));
            if (user == null) {
                reply(ex, "300", "Session expired", null);
            } else {
                handler.handle(ex, user);
            }
        };
    }
}
