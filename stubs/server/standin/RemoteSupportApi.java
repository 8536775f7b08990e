/*
 * Sessions are kept in insertion order, and their ids count up from 1001. Each session holds one
 * comment list for both owners, and the device endpoints refuse unknown or ended sessions through
 * openSession. The Technician endpoints need no login, and they are the only way to queue commands
 * or end a session.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the backend's remote-support sessions (under ServerSerialTool/api/startsession/):
 * the device side starts a session (GetSessionStart4), polls the technician's commands
 * (GetComments2, owner 2, each delivered once) and posts its replies (PostInsertComments3,
 * owner 1); RequestSerialChargerInformation (API base) asks for the charger's information in a
 * session. The remote technician is a person at the backend: the Technician* endpoints stand in
 * for the technician's console (list sessions, read one with its replies, queue a command, end
 * the session). Sessions are kept in memory.
 */
final class RemoteSupportApi {

    static final String PREFIX = "/ServerSerialTool/api/startsession/";

    private static final int OWNER_DEVICE = 1;
    private static final int OWNER_TECHNICIAN = 2;

    private static final class Comment {
        int owner;
        String text;
        Date time;
        boolean delivered;
    }

    private static final class Session {
        String id;
        String serial;
        String description;
        String chargerType;
        String userName;
        Date started;
        boolean ended;
        int chargerInfoRequests;
        final List<Comment> comments = new ArrayList<>();
    }

    private final Store store;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int lastSessionId = 1000;

    RemoteSupportApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.add("GET", PREFIX + "GetSessionStart4", withLogin(this::startSession));
        router.add("GET", PREFIX + "GetComments2", withLogin(this::getComments));
        router.add("POST", PREFIX + "PostInsertComments3", withLogin(this::insertComment));
        router.add("POST", Api.PREFIX + "RequestSerialChargerInformation", Api.withSession(store, this::chargerInformation));

        router.add("GET", PREFIX + "TechnicianSessions", this::technicianSessions);
        router.add("GET", PREFIX + "TechnicianSession", this::technicianSession);
        router.add("POST", PREFIX + "TechnicianComment", this::technicianComment);
        router.add("POST", PREFIX + "TechnicianEndSession", this::technicianEndSession);
    }

    /**
     * The remote-support client sends the login as LoginToken and UserId (the RoleId of the
     * login), not RoleId: "300" (session expired) when they match no issued token.
     */
    private Router.Handler withLogin(Api.SessionHandler handler) {
        return ex -> {
            JsonObject user = store.session(ex.header("LoginToken"), ex.header("UserId"));
            if (user == null) {
                Api.reply(ex, "300", "Session expired", null);
            } else {
                handler.handle(ex, user);
            }
        };
    }

    /** ?serialId&description&chargertype -> Data{SessionId}. */
    private synchronized void startSession(Exchange ex, JsonObject user) throws IOException {
        Map<String, String> query = query(ex);
        String serial = query.get("serialId");
        if (serial == null || serial.isEmpty()) {
            Api.reply(ex, "400", "serialId is required", null);
            return;
        }
        Session session = new Session();
        session.id = String.valueOf(++lastSessionId);
        session.serial = serial;
        session.description = query.getOrDefault("description", "");
        session.chargerType = query.getOrDefault("chargertype", "");
        session.userName = ex.header("UserName") != null ? ex.header("UserName") : Store.str(user, "Username");
        session.started = new Date();
        sessions.put(session.id, session);

        JsonObject data = new JsonObject();
        data.addProperty("SessionId", session.id);
        Api.ok(ex, data);
    }

    /**
     * ?sessionID&commentsOwner -> Data[comment texts] of that owner not yet delivered, each
     * delivered once; "401" (session over) when the session is unknown or was ended.
     */
    private synchronized void getComments(Exchange ex, JsonObject user) throws IOException {
        Map<String, String> query = query(ex);
        Session session = openSession(ex, query.get("sessionID"));
        if (session == null) {
            return;
        }
        int owner;
        try {
            owner = Integer.parseInt(query.getOrDefault("commentsOwner", ""));
        } catch (NumberFormatException e) {
            Api.reply(ex, "400", "commentsOwner must be a number", null);
            return;
        }
        JsonArray data = new JsonArray();
        for (Comment comment : session.comments) {
            if (comment.owner == owner && !comment.delivered) {
                comment.delivered = true;
                data.add(comment.text);
            }
        }
        Api.ok(ex, data);
    }

    /** {SessionId, Comments, commentsOwner=1} -> a device reply; "401" when the session is over. */
    private synchronized void insertComment(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        Session session = openSession(ex, Store.str(body, "SessionId"));
        if (session == null) {
            return;
        }
        add(session, OWNER_DEVICE, Store.str(body, "Comments"));
        Api.ok(ex, null);
    }

    /** {SessionId} -> the request is noted on the session for the technician; ResultCode only. */
    private synchronized void chargerInformation(Exchange ex, JsonObject user) throws IOException {
        Session session = openSession(ex, Store.str(ex.jsonBody(), "SessionId"));
        if (session == null) {
            return;
        }
        session.chargerInfoRequests++;
        Api.ok(ex, null);
    }

    /** Data[session] of all sessions, oldest first (the technician's console). */
    private synchronized void technicianSessions(Exchange ex) throws IOException {
        JsonArray data = new JsonArray();
        for (Session session : sessions.values()) {
            data.add(toJson(session));
        }
        Api.ok(ex, data);
    }

    /**
     * ?sessionID -> Data{SessionId, SerialId, Description, ChargerType, UserName, Started, Ended,
     * ChargerInfoRequests, Commands[{Comments, Time, Delivered}], Replies[{Comments, Time}]}.
     */
    private synchronized void technicianSession(Exchange ex) throws IOException {
        Session session = sessions.get(query(ex).get("sessionID"));
        if (session == null) {
            Api.reply(ex, "404", "Unknown session", null);
        } else {
            Api.ok(ex, toJson(session));
        }
    }

    /** {SessionId, Comments} -> a command queued for the device (owner 2). */
    private synchronized void technicianComment(Exchange ex) throws IOException {
        JsonObject body = ex.jsonBody();
        Session session = sessions.get(Store.str(body, "SessionId"));
        String text = Store.str(body, "Comments");
        if (session == null) {
            Api.reply(ex, "404", "Unknown session", null);
        } else if (session.ended) {
            Api.reply(ex, "401", "Session over", null);
        } else if (text == null || text.isEmpty()) {
            Api.reply(ex, "400", "Comments is required", null);
        } else {
            add(session, OWNER_TECHNICIAN, text);
            Api.ok(ex, null);
        }
    }

    /** {SessionId} -> the session is over: the device's next call gets "401". */
    private synchronized void technicianEndSession(Exchange ex) throws IOException {
        Session session = sessions.get(Store.str(ex.jsonBody(), "SessionId"));
        if (session == null) {
            Api.reply(ex, "404", "Unknown session", null);
        } else {
            session.ended = true;
            Api.ok(ex, null);
        }
    }

    /** The open session of that id, or null after answering "401" (session over). */
    private Session openSession(Exchange ex, String id) throws IOException {
        Session session = id == null ? null : sessions.get(id);
        if (session == null || session.ended) {
            Api.reply(ex, "401", session == null ? "Unknown session" : "Session over", null);
            return null;
        }
        return session;
    }

    private static void add(Session session, int owner, String text) {
        Comment comment = new Comment();
        comment.owner = owner;
        comment.text = text == null ? "" : text;
        comment.time = new Date();
        session.comments.add(comment);
    }

    private static JsonObject toJson(Session session) {
        JsonObject json = new JsonObject();
        json.addProperty("SessionId", session.id);
        json.addProperty("SerialId", session.serial);
        json.addProperty("Description", session.description);
        json.addProperty("ChargerType", session.chargerType);
        json.addProperty("UserName", session.userName);
        json.addProperty("Started", time(session.started));
        json.addProperty("Ended", session.ended);
        json.addProperty("ChargerInfoRequests", session.chargerInfoRequests);
        JsonArray commands = new JsonArray();
        JsonArray replies = new JsonArray();
        for (Comment comment : session.comments) {
            JsonObject row = new JsonObject();
            row.addProperty("Comments", comment.text);
            row.addProperty("Time", time(comment.time));
            if (comment.owner == OWNER_TECHNICIAN) {
                row.addProperty("Delivered", comment.delivered);
                commands.add(row);
            } else {
                replies.add(row);
            }
        }
        json.add("Commands", commands);
        json.add("Replies", replies);
        return json;
    }

    private static String time(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    private static Map<String, String> query(Exchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.http.getRequestURI().getRawQuery();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
