package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the backend's account endpoints (Login, RecoverPasswordByUsername,
 * ApproveApplicationVersion) and for the two website files the app reads at start: the showcase
 * (multitool.json) and the banner (Banner.json). A password reset gives the user a new password
 * and mails it: the mails sent are kept in the data's "SentMails".
 */
final class AccountApi {

    private static final String SHOWCASE = "/quanetroWebsite/ForAppPurpose/Showcase/multitool.json";
    private static final String BANNER = "/quanetroWebsite/ForAppPurpose/Banner/";

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.add("POST", Api.PREFIX + "Login", this::login);
        router.add("POST", Api.PREFIX + "RecoverPasswordByUsername", this::recoverPassword);
        router.add("POST", Api.PREFIX + "ApproveApplicationVersion", this::approveVersion);
        router.add("GET", SHOWCASE, this::showcase);
        router.addPrefix(BANNER, this::banner);
    }

    /** {Username: "user@vendor", Password: md5 hex} -> Data{RoleId, Token, Username, VendorName}. */
    private void login(Exchange ex) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject user = store.user(Store.str(body, "Username"));
        String password = Store.str(body, "Password");
        if (user == null || password == null || !password.equalsIgnoreCase(Store.str(user, "PasswordMd5"))) {
            Api.reply(ex, "401", "Invalid username or password", null);
            return;
        }
        JsonObject data = new JsonObject();
        data.add("RoleId", user.get("RoleId"));
        data.addProperty("Token", store.openSession(user));
        data.addProperty("Username", Store.str(user, "Username"));
        data.addProperty("VendorName", Store.str(user, "Vendor"));
        Api.ok(ex, data);
    }

    /** {Username} -> "200" for a known user, "401" (read by the app as unknown user) otherwise. */
    private void recoverPassword(Exchange ex) throws IOException {
        JsonObject user = store.user(Store.str(ex.jsonBody(), "Username"));
        if (user == null) {
            Api.reply(ex, "401", "Unknown user", null);
        } else {
            mailNewPassword(store, user);
            Api.ok(ex, null);
        }
    }

    /** Gives the user a new password and mails it to them (kept in "SentMails"). */
    static void mailNewPassword(Store store, JsonObject user) {
        String password = Store.randomToken(8);
        JsonObject mail = new JsonObject();
        mail.addProperty("To", Store.str(user, "Username") + "@" + Store.str(user, "Vendor"));
        mail.addProperty("Subject", "Your new password");
        mail.addProperty("Text", "Your new password is " + password);
        synchronized (store.seed) {
            user.addProperty("PasswordMd5", md5(password));
            if (!store.seed.has("SentMails")) {
                store.seed.add("SentMails", new JsonArray());
            }
            store.seed.getAsJsonArray("SentMails").add(mail);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {AppIdentifier, CurrentVersion} -> Data{Id, Identifier, AppStoreVersion, ForceUpdate,
     * Description} with Description a JSON object by language, sent as a string.
     */
    private void approveVersion(Exchange ex) throws IOException {
        JsonObject version = store.find("ApplicationVersions", "Identifier", Store.str(ex.jsonBody(), "AppIdentifier"));
        if (version == null) {
            Api.reply(ex, "404", "Unknown application", null);
            return;
        }
        JsonObject data = new JsonObject();
        data.add("Id", version.get("Id"));
        data.add("Identifier", version.get("Identifier"));
        data.add("AppStoreVersion", version.get("AppStoreVersion"));
        data.add("ForceUpdate", version.get("ForceUpdate"));
        data.addProperty("Description", version.get("Description").toString());
        Api.ok(ex, data);
    }

    /** The showcase file: [{view, items:[{componentId, componentType, subColor, mainColor, title, desc}]}]. */
    private void showcase(Exchange ex) throws IOException {
        ex.sendJson(200, store.list("Showcase"));
    }

    /** <app>/<version>/Banner.json -> {Version, Id, Title, ImageUrl, Description, IsExpired, ClickUrl}. */
    private void banner(Exchange ex) throws IOException {
        String[] parts = ex.path.substring(BANNER.length()).split("/");
        if (!"GET".equals(ex.method()) || parts.length != 3 || !parts[2].equals("Banner.json")) {
            ex.sendError(404, "Not found");
            return;
        }
        for (JsonElement item : store.list("Banners")) {
            JsonObject banner = item.getAsJsonObject();
            if (parts[0].equals(Store.str(banner, "App")) && parts[1].equals(Store.str(banner, "Version"))) {
                JsonObject reply = new JsonObject();
                reply.add("Version", banner.get("Version"));
                reply.add("Id", banner.get("Id"));
                reply.add("Title", banner.get("Title"));
                reply.addProperty("ImageUrl", ex.prefixUrl() + Store.str(banner, "ImagePath"));
                reply.add("Description", banner.get("Description"));
                reply.add("IsExpired", banner.get("IsExpired"));
                reply.add("ClickUrl", banner.get("ClickUrl"));
                ex.sendJson(200, reply);
                return;
            }
        }
        ex.sendError(404, "Not found");
    }
}
