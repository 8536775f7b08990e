/*
 * Requests are routed by prefix to the WebDAV, share and public-download handlers, all
 * synchronized on this object. Each account's Space is made on first use and keys folders and
 * files by normalized path, with "" as the root folder. A share maps a random token to an account
 * and path, so a public link serves whatever is stored at that path when it is downloaded.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stands in for the ownCloud file server the app uploads to (under <prefix>owncloud): WebDAV
 * PROPFIND/MKCOL/PUT/GET on remote.php/webdav/, public link shares through the OCS API, and the
 * public link download. Files are kept in memory, one space per ownCloud account of the seed;
 * every call but the public download needs Basic auth of such an account.
 */
final class OwnCloud {

    private static final String BASE = "/owncloud";
    private static final String WEBDAV = BASE + "/remote.php/webdav";
    private static final String SHARES = BASE + "/ocs/v1.php/apps/files_sharing/api/v1/shares";
    private static final String PUBLIC_LINK = BASE + "/index.php/s/";

    private static final class StoredFile {
        byte[] bytes;
        String type;
        Date modified;
    }

    private static final class Space {
        final TreeSet<String> folders = new TreeSet<>();
        final Map<String, StoredFile> files = new HashMap<>();

        Space() {
            folders.add("");
        }
    }

    private static final class Share {
        int id;
        String account;
        String path;
        String password;
    }

    private final Store store;
    private final Map<String, Space> spaces = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private int lastShareId;

    OwnCloud(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.addPrefix(WEBDAV, this::webdav);
        router.add("POST", SHARES, this::share);
        router.addPrefix(PUBLIC_LINK, this::publicDownload);
    }

    /** {user, password} of a Basic Authorization header, else null. */
    private static String[] basicAuth(Exchange ex) {
        String auth = ex.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String[] userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return userPass.length == 2 ? userPass : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The account name of valid Basic credentials, else null. */
    private String account(Exchange ex) {
        String[] userPass = basicAuth(ex);
        JsonObject account = userPass == null ? null : store.find("OwnCloudAccounts", "Username", userPass[0]);
        if (account == null || !userPass[1].equals(Store.str(account, "Password"))) {
            return null;
        }
        return Store.str(account, "Username");
    }

    private void unauthorized(Exchange ex) throws IOException {
        ex.http.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ownCloud\"");
        ex.send(401, null, null);
    }

    /** "a//b/" -> "a/b"; the root is "". */
    private static String normalize(String path) {
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (normal.length() > 0) {
                normal.append('/');
            }
            normal.append(segment);
        }
        return normal.toString();
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private synchronized void webdav(Exchange ex) throws IOException {
        String account = account(ex);
        if (account == null) {
            unauthorized(ex);
            return;
        }
        String rest = ex.path.substring(WEBDAV.length());
        if (!rest.isEmpty() && !rest.startsWith("/")) {
            ex.send(404, null, null);
            return;
        }
        Space space = spaces.computeIfAbsent(account, a -> new Space());
        String path = normalize(rest);
        boolean isFolder = space.folders.contains(path);
        StoredFile file = space.files.get(path);
        switch (ex.method()) {
            case "PROPFIND":
                if (!isFolder && file == null) {
                    ex.send(404, null, null);
                } else {
                    ex.send(207, "application/xml; charset=utf-8", propfind(space, path, !"0".equals(ex.header("Depth"))).getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "MKCOL":
                if (isFolder || file != null) {
                    ex.send(405, null, null);
                } else if (!space.folders.contains(parent(path))) {
                    ex.send(409, null, null);
                } else {
                    space.folders.add(path);
                    ex.send(201, null, null);
                }
                break;
            case "PUT":
                if (isFolder) {
                    ex.send(405, null, null);
                } else if (!space.folders.contains(parent(path))) {
                    ex.send(409, null, null);
                } else {
                    StoredFile stored = new StoredFile();
                    stored.bytes = ex.body();
                    // The stored type is the client's Content-Type here, while ownCloud sets a
                    // file's MIME type from its name and ignores the header.
                    stored.type = ex.header("Content-Type") != null ? ex.header("Content-Type") : "application/octet-stream";
                    stored.modified = new Date();
                    space.files.put(path, stored);
                    ex.send(file == null ? 201 : 204, null, null);
                }
                break;
            case "GET":
                if (file == null) {
                    ex.send(404, null, null);
                } else {
                    ex.send(200, file.type, file.bytes);
                }
                break;
            default:
                ex.send(405, null, null);
        }
    }

    private String propfind(Space space, String path, boolean withChildren) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">");
        List<String> entries = new ArrayList<>();
        entries.add(path);
        if (withChildren && space.folders.contains(path)) {
            String start = path.isEmpty() ? "" : path + "/";
            for (String folder : space.folders) {
                if (!folder.isEmpty() && folder.startsWith(start) && parent(folder).equals(path)) {
                    entries.add(folder);
                }
            }
            for (String name : new TreeSet<>(space.files.keySet())) {
                if (parent(name).equals(path)) {
                    entries.add(name);
                }
            }
        }
        for (String entry : entries) {
            StoredFile file = space.files.get(entry);
            xml.append("<d:response><d:href>").append(href(entry, file == null)).append("</d:href><d:propstat><d:prop>");
            if (file == null) {
                xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
            } else {
                // Entries carry only these properties, while ownCloud's WebDAV listing also gives
                // each entry a getetag.
                xml.append("<d:resourcetype/><d:getcontentlength>").append(file.bytes.length)
                        .append("</d:getcontentlength><d:getcontenttype>").append(escape(file.type))
                        .append("</d:getcontenttype><d:getlastmodified>").append(httpDate(file.modified))
                        .append("</d:getlastmodified>");
            }
            xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        }
        return xml.append("</d:multistatus>").toString();
    }

    private static String href(String path, boolean folder) {
        StringBuilder href = new StringBuilder(WEBDAV);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                href.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return folder ? href.append('/').toString() : href.toString();
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Form path, shareType (3 = public link only), permissions, password -> OCS XML with the link. */
    private synchronized void share(Exchange ex) throws IOException {
        String account = account(ex);
        if (account == null) {
            unauthorized(ex);
            return;
        }
        Map<String, String> form = ex.formBody();
        Space space = spaces.computeIfAbsent(account, a -> new Space());
        String path = normalize(form.getOrDefault("path", ""));
        if (!"3".equals(form.get("shareType"))) {
            ocs(ex, 400, 400, "Only public link shares are supported", null);
            return;
        }
        if (path.isEmpty() || (!space.folders.contains(path) && !space.files.containsKey(path))) {
            ocs(ex, 404, 404, "Wrong path, file/folder doesn't exist", null);
            return;
        }
        Share share = new Share();
        share.id = ++lastShareId;
        share.account = account;
        share.path = path;
        // The form's permissions field is ignored here, while ownCloud applies it to the share it
        // creates.
        share.password = form.get("password");
        String token = Store.randomToken(15);
        shares.put(token, share);

        String url = ex.prefixUrl() + "owncloud/index.php/s/" + token;
        // The reply data carries only these fields, while ownCloud's share reply also gives the
        // owner, permissions, item type and more.
        String data = "<id>" + share.id + "</id><share_type>3</share_type><path>/" + escape(path) + "</path>"
                + "<token>" + token + "</token><url>" + escape(url) + "</url>"
                + "<file_target>/" + escape(path.substring(path.lastIndexOf('/') + 1)) + "</file_target>";
        ocs(ex, 200, 100, null, data);
    }

    /**
     * For seed data of other areas: stores a file in an account's space (making its folders) and
     * shares it by public link; returns the path of its download, relative to the prefix URL
     * ("owncloud/index.php/s/TOKEN/download").
     */
    synchronized String putShared(String account, String remotePath, byte[] bytes, String type) {
        Space space = spaces.computeIfAbsent(account, a -> new Space());
        String path = normalize(remotePath);
        for (String folder = parent(path); !folder.isEmpty(); folder = parent(folder)) {
            space.folders.add(folder);
        }
        StoredFile stored = new StoredFile();
        stored.bytes = bytes;
        stored.type = type;
        stored.modified = new Date();
        space.files.put(path, stored);

        Share share = new Share();
        share.id = ++lastShareId;
        share.account = account;
        share.path = path;
        String token = Store.randomToken(15);
        shares.put(token, share);
        return "owncloud/index.php/s/" + token + "/download";
    }

    private void ocs(Exchange ex, int status, int statusCode, String message, String data) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n<ocs><meta><status>" + (statusCode == 100 ? "ok" : "failure") + "</status>"
                + "<statuscode>" + statusCode + "</statuscode>"
                + (message == null ? "<message/>" : "<message>" + escape(message) + "</message>") + "</meta>"
                + (data == null ? "<data/>" : "<data>" + data + "</data>") + "</ocs>";
        ex.send(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** <token>/download -> the shared file's bytes; a share with a password wants it as Basic auth. */
    private synchronized void publicDownload(Exchange ex) throws IOException {
        String[] parts = ex.path.substring(PUBLIC_LINK.length()).split("/");
        Share share = shares.get(parts[0]);
        if (!"GET".equals(ex.method()) || parts.length != 2 || !parts[1].equals("download") || share == null) {
            ex.send(404, null, null);
            return;
        }
        if (share.password != null && !share.password.isEmpty()) {
            String[] userPass = basicAuth(ex);
            if (userPass == null || !share.password.equals(userPass[1])) {
                unauthorized(ex);
                return;
            }
        }
        StoredFile file = spaces.get(share.account).files.get(share.path);
        if (file == null) {
            ex.send(404, null, null);
        } else {
            ex.send(200, file.type, file.bytes);
        }
    }
}
