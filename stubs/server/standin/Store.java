package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the backend's database: the seed data (users, vendors, features, app versions,
 * website files, ownCloud accounts) and the login sessions, all in memory.
 */
final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject seed;
    /** LoginToken -> RoleId of the sessions issued by Login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private Store(JsonObject seed) {
        this.seed = seed;
    }

    static Store load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    JsonArray list(String key) {
        return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
    }

    /** The first object of the seed list whose field equals value (ignoring case). */
    JsonObject find(String list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement item : list(list)) {
            if (value.equalsIgnoreCase(str(item.getAsJsonObject(), field))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user who logs in as Username@Vendor. */
    JsonObject user(String login) {
        if (login == null) {
            return null;
        }
        for (JsonElement item : list("Users")) {
            JsonObject user = item.getAsJsonObject();
            if (login.equalsIgnoreCase(str(user, "Username") + "@" + str(user, "Vendor"))) {
                return user;
            }
        }
        return null;
    }

    String openSession(JsonObject user) {
        String token = randomToken(32);
        sessions.put(token, str(user, "RoleId"));
        return token;
    }

    /** The user of an issued token, when roleId matches it; else null. */
    JsonObject session(String token, String roleId) {
        if (token == null || roleId == null || !roleId.equals(sessions.get(token))) {
            return null;
        }
        return find("Users", "RoleId", roleId);
    }

    static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    /** A field as a string, null when missing or null. */
    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
