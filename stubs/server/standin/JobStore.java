package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's job-card tables: the job-card modules, the templates (each card file
 * kept in the stand-in ownCloud of its vendor and shared by a public link), the assigned job cards
 * with their reference ids, and the customers with their leads. All in memory, seeded from
 * stubs/server/seed-jobs.json; modules, stations and users are those of seed.json.
 * Shared by JobCardApi, TemplateApi and CustomerApi.
 */
final class JobStore {

    static final String SEED_FILE = "stubs/server/seed-jobs.json";

    static final int OPEN = 0;
    static final int PARTIAL = 1;
    static final int DONE = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Store store;
    private final JsonObject seed;
    private final OwnCloud ownCloud;
    /** {Id, Vendor, ModuleId, StationId, Name, Description, Url, Filename} */
    private final List<JsonObject> templates = new ArrayList<>();
    /** {Id, ReferenceId, TemplateId, Vendor, RoleId, Name, IconCode, Description, Url, HtmlUrl, TemplateUrl, DateAssigned, ModuleId, StationId, JobStatus} */
    private final List<JsonObject> cards = new ArrayList<>();
    private int lastTemplateId;
    private int lastCardId;
    private int lastReferenceId;

    private JobStore(Store store, JsonObject seed, OwnCloud ownCloud) {
        this.store = store;
        this.seed = seed;
        this.ownCloud = ownCloud;
    }

    /** Reads the seed, stores each template's card in the ownCloud of its vendor and makes the seed cards. */
    static JobStore load(Path seedFile, Store store, OwnCloud ownCloud) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        JobStore jobs = new JobStore(store, JsonParser.parseString(text).getAsJsonObject(), ownCloud);
        for (JsonElement item : jobs.list("Templates")) {
            JsonObject seedTemplate = item.getAsJsonObject();
            JsonObject module = store.find("Features", "Code", Store.str(seedTemplate, "Module"));
            JsonObject station = station(module, Store.str(seedTemplate, "Station"));
            JsonObject card = seedTemplate.getAsJsonObject("Card").deepCopy();
            card.add("ModuleId", module.get("Id"));
            card.add("StationId", station == null ? JsonNull.INSTANCE : station.get("Id"));
            String url = jobs.storeCard(Store.str(seedTemplate, "Vendor"), Store.str(seedTemplate, "Filename"), card);

            JsonObject template = new JsonObject();
            template.add("Id", seedTemplate.get("Id"));
            template.add("Vendor", seedTemplate.get("Vendor"));
            template.add("ModuleId", module.get("Id"));
            template.add("StationId", station == null ? JsonNull.INSTANCE : station.get("Id"));
            template.add("Name", seedTemplate.get("Name"));
            template.add("Description", seedTemplate.get("Description"));
            template.addProperty("Url", url);
            template.add("Filename", seedTemplate.get("Filename"));
            jobs.templates.add(template);
            jobs.lastTemplateId = Math.max(jobs.lastTemplateId, template.get("Id").getAsInt());
        }
        jobs.lastReferenceId = jobs.seed.get("FirstReferenceId").getAsInt() - 1;
        for (JsonElement item : jobs.list("Cards")) {
            JsonObject seedCard = item.getAsJsonObject();
            JsonObject template = jobs.templateById(seedCard.get("Template").getAsInt());
            JsonObject card = jobs.newCard(template, seedCard.get("Role").getAsInt(), seedCard.get("ReferenceId").getAsInt(),
                    Store.str(seedCard, "Description"), seedCard.get("DateAssigned").getAsLong());
            card.add("Id", seedCard.get("Id"));
            jobs.lastCardId = Math.max(jobs.lastCardId, seedCard.get("Id").getAsInt());
        }
        return jobs;
    }

    /** Puts a card file at Multitool/Jobcard-template/<Directory>/<filename>.json of the vendor's ownCloud; returns its share URL (relative). */
    private String storeCard(String vendorName, String filename, JsonObject card) {
        JsonObject vendor = store.find("Vendors", "Name", vendorName);
        for (JsonElement item : vendor.getAsJsonArray("UploadOptions")) {
            JsonObject option = item.getAsJsonObject();
            if ("OwnCloud".equals(Store.str(option, "Type"))) {
                String path = "Multitool/Jobcard-template/" + Store.str(option, "Directory") + "/" + filename + ".json";
                return ownCloud.putShared(Store.str(option, "OwnCloudAccount"), path, GSON.toJson(card).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        }
        throw new IllegalStateException("Vendor " + vendorName + " has no OwnCloud upload option");
    }

    private JsonArray list(String key) {
        return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject station(JsonObject module, String code) {
        if (module == null || code == null) {
            return null;
        }
        for (JsonElement item : module.getAsJsonArray("Stations")) {
            if (code.equalsIgnoreCase(Store.str(item.getAsJsonObject(), "Code"))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- modules, stations, roles

    /** The feature of seed.json with this id, else null. */
    JsonObject feature(Integer id) {
        return id == null ? null : store.find("Features", "Id", String.valueOf(id));
    }

    static boolean hasModule(JsonObject user, String code) {
        for (JsonElement item : user.getAsJsonArray("Modules")) {
            if (Store.str(item.getAsJsonObject(), "Code").equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    boolean canBuild(JsonObject user) {
        return hasModule(user, Store.str(seed, "BuilderModule"));
    }

    boolean canAssign(JsonObject user) {
        return hasModule(user, Store.str(seed, "AssignerModule"));
    }

    /** The job-card module (seed-jobs.json) of this code, else null. */
    private JsonObject jobCardModule(String code) {
        for (JsonElement item : list("JobCardModules")) {
            if (Store.str(item.getAsJsonObject(), "Code").equalsIgnoreCase(code)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** [{feature, Version}] of the job-card modules the user has, in the order of seed-jobs.json. */
    List<JsonObject[]> jobCardModules(JsonObject user) {
        List<JsonObject[]> modules = new ArrayList<>();
        for (JsonElement item : list("JobCardModules")) {
            String code = Store.str(item.getAsJsonObject(), "Code");
            JsonObject feature = store.find("Features", "Code", code);
            if (feature != null && hasModule(user, code)) {
                modules.add(new JsonObject[]{feature, item.getAsJsonObject()});
            }
        }
        return modules;
    }

    /** The job-card module with this id when the user has it, else null. */
    JsonObject usersJobCardModule(JsonObject user, Integer moduleId) {
        JsonObject feature = feature(moduleId);
        if (feature == null || jobCardModule(Store.str(feature, "Code")) == null || !hasModule(user, Store.str(feature, "Code"))) {
            return null;
        }
        return feature;
    }

    /** The job-card module named by a module code or by the code of one of its stations, else null. */
    JsonObject moduleOfCode(String code) {
        if (code == null) {
            return null;
        }
        for (JsonElement item : list("JobCardModules")) {
            JsonObject feature = store.find("Features", "Code", Store.str(item.getAsJsonObject(), "Code"));
            if (feature != null && (code.equalsIgnoreCase(Store.str(feature, "Code")) || station(feature, code) != null)) {
                return feature;
            }
        }
        return null;
    }

    /** The users of the vendor who have the module: they can be given its job cards. */
    List<JsonObject> assignableUsers(String vendor, String moduleCode) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonElement item : store.list("Users")) {
            JsonObject user = item.getAsJsonObject();
            if (vendor.equalsIgnoreCase(Store.str(user, "Vendor")) && hasModule(user, moduleCode)) {
                users.add(user);
            }
        }
        return users;
    }

    static boolean hasStation(JsonObject module, Integer stationId) {
        for (JsonElement item : module.getAsJsonArray("Stations")) {
            if (stationId != null && stationId == item.getAsJsonObject().get("Id").getAsInt()) {
                return true;
            }
        }
        return false;
    }

    // ---- templates

    private JsonObject templateById(int id) {
        for (JsonObject template : templates) {
            if (template.get("Id").getAsInt() == id) {
                return template;
            }
        }
        return null;
    }

    /** A template the user sees: of the user's vendor and of a job-card module the user has. */
    private boolean visible(JsonObject user, JsonObject template) {
        return Store.str(user, "Vendor").equalsIgnoreCase(Store.str(template, "Vendor"))
                && usersJobCardModule(user, template.get("ModuleId").getAsInt()) != null;
    }

    synchronized JsonObject template(JsonObject user, Integer id) {
        JsonObject template = id == null ? null : templateById(id);
        return template != null && visible(user, template) ? template : null;
    }

    /** The templates the user sees, of the module and the station when given. */
    synchronized List<JsonObject> templates(JsonObject user, Integer moduleId, Integer stationId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject template : templates) {
            if (visible(user, template) && matches(template, moduleId, stationId)) {
                found.add(template);
            }
        }
        return found;
    }

    private static boolean matches(JsonObject item, Integer moduleId, Integer stationId) {
        return (moduleId == null || moduleId == item.get("ModuleId").getAsInt())
                && (stationId == null || (!item.get("StationId").isJsonNull() && stationId == item.get("StationId").getAsInt()));
    }

    synchronized JsonObject addTemplate(JsonObject user, int moduleId, Integer stationId, String name, String description, String url, String filename) {
        JsonObject template = new JsonObject();
        template.addProperty("Id", ++lastTemplateId);
        template.addProperty("Vendor", Store.str(user, "Vendor"));
        template.addProperty("ModuleId", moduleId);
        template.addProperty("StationId", stationId);
        template.addProperty("Name", name);
        template.addProperty("Description", description);
        template.addProperty("Url", url);
        template.addProperty("Filename", filename);
        templates.add(template);
        return template;
    }

    synchronized void editTemplate(JsonObject template, String name, String description) {
        template.addProperty("Name", name);
        template.addProperty("Description", description);
    }

    /** {Id, Name, Image, Description, ModuleId, StationId, Url, Filename, VendorId} */
    synchronized JsonObject templateRow(Exchange ex, JsonObject template) {
        JsonObject row = new JsonObject();
        row.add("Id", template.get("Id"));
        row.add("Name", template.get("Name"));
        row.addProperty("Image", icon(ex, iconCode(template)));
        row.add("Description", template.get("Description"));
        row.add("ModuleId", template.get("ModuleId"));
        row.add("StationId", template.get("StationId"));
        row.addProperty("Url", absolute(ex, Store.str(template, "Url")));
        row.add("Filename", template.get("Filename"));
        row.addProperty("VendorId", vendorId(Store.str(template, "Vendor")));
        return row;
    }

    /** A vendor's id: its position in the Vendors list of seed.json, from 1. */
    private int vendorId(String vendor) {
        JsonArray vendors = store.list("Vendors");
        for (int i = 0; i < vendors.size(); i++) {
            if (vendor.equalsIgnoreCase(Store.str(vendors.get(i).getAsJsonObject(), "Name"))) {
                return i + 1;
            }
        }
        return 0;
    }

    // ---- assigned job cards

    synchronized int newReferenceId() {
        return ++lastReferenceId;
    }

    /** Assigns the template to a role: a new open card. */
    synchronized JsonObject assign(JsonObject template, int roleId, int referenceId, String description, long ticks) {
        JsonObject card = newCard(template, roleId, referenceId, description, ticks);
        card.addProperty("Id", ++lastCardId);
        return card;
    }

    private JsonObject newCard(JsonObject template, int roleId, int referenceId, String description, long ticks) {
        JsonObject card = new JsonObject();
        card.addProperty("ReferenceId", referenceId);
        card.add("TemplateId", template.get("Id"));
        card.add("Vendor", template.get("Vendor"));
        card.addProperty("RoleId", roleId);
        card.add("Name", template.get("Name"));
        card.addProperty("IconCode", iconCode(template));
        card.addProperty("Description", description);
        card.add("Url", JsonNull.INSTANCE);
        card.add("HtmlUrl", JsonNull.INSTANCE);
        card.add("TemplateUrl", template.get("Url"));
        card.addProperty("DateAssigned", ticks);
        card.add("ModuleId", template.get("ModuleId"));
        card.add("StationId", template.get("StationId"));
        card.addProperty("JobStatus", OPEN);
        cards.add(card);
        return card;
    }

    /** The role's cards not yet done, of the module and the station when given. */
    synchronized List<JsonObject> openCards(JsonObject user, Integer moduleId, Integer stationId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : cards) {
            if (card.get("RoleId").getAsInt() == user.get("RoleId").getAsInt() && card.get("JobStatus").getAsInt() != DONE
                    && matches(card, moduleId, stationId)) {
                found.add(card);
            }
        }
        return found;
    }

    /** All cards of the user's vendor sharing the reference id, done ones too. */
    synchronized List<JsonObject> cardsOfReference(JsonObject user, int referenceId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : cards) {
            if (card.get("ReferenceId").getAsInt() == referenceId && Store.str(user, "Vendor").equalsIgnoreCase(Store.str(card, "Vendor"))) {
                found.add(card);
            }
        }
        return found;
    }

    /** The role's own card with this id, else null. */
    synchronized JsonObject card(JsonObject user, Integer id) {
        for (JsonObject card : cards) {
            if (id != null && card.get("Id").getAsInt() == id && card.get("RoleId").getAsInt() == user.get("RoleId").getAsInt()) {
                return card;
            }
        }
        return null;
    }

    synchronized JsonObject cardCopy(int id) {
        for (JsonObject card : cards) {
            if (card.get("Id").getAsInt() == id) {
                return card.deepCopy();
            }
        }
        return null;
    }

    /** Registers the filled card's JSON and HTML report: partly done, or done (then it leaves the role's list). */
    synchronized void update(JsonObject card, String jsonUrl, String htmlUrl, boolean partial) {
        card.addProperty("Url", jsonUrl);
        card.addProperty("HtmlUrl", htmlUrl);
        card.addProperty("JobStatus", partial ? PARTIAL : DONE);
    }

    /** {Id, ReferenceId, Name, Image, Description, Url, TemplateUrl, RoleId, DateAssigned, ModuleId, StationId, JobStatus} */
    synchronized JsonObject cardRow(Exchange ex, JsonObject card) {
        JsonObject row = new JsonObject();
        row.add("Id", card.get("Id"));
        row.add("ReferenceId", card.get("ReferenceId"));
        row.add("Name", card.get("Name"));
        row.addProperty("Image", icon(ex, Store.str(card, "IconCode")));
        row.add("Description", card.get("Description"));
        row.addProperty("Url", absolute(ex, Store.str(card, "Url")));
        row.addProperty("TemplateUrl", absolute(ex, Store.str(card, "TemplateUrl")));
        row.add("RoleId", card.get("RoleId"));
        row.add("DateAssigned", card.get("DateAssigned"));
        row.add("ModuleId", card.get("ModuleId"));
        row.add("StationId", card.get("StationId"));
        row.add("JobStatus", card.get("JobStatus"));
        return row;
    }

    /** The station's code, or the module's when the template has no station. */
    private String iconCode(JsonObject template) {
        JsonObject module = feature(template.get("ModuleId").getAsInt());
        for (JsonElement item : module.getAsJsonArray("Stations")) {
            JsonObject station = item.getAsJsonObject();
            if (!template.get("StationId").isJsonNull() && station.get("Id").getAsInt() == template.get("StationId").getAsInt()) {
                return Store.str(station, "Code");
            }
        }
        return Store.str(module, "Code");
    }

    /** The module icon URL as the app's getImageUrlFromCode(code, 2) gives it. */
    private static String icon(Exchange ex, String code) {
        return ex.prefixUrl() + "gnrgywebsite/ForAppPurpose/icons/Multitool/" + code + "/large.png";
    }

    /** Seed URLs are kept relative to the prefix URL; those the app sent are absolute. */
    private static String absolute(Exchange ex, String url) {
        return url == null || url.isEmpty() || url.contains("://") ? url : ex.prefixUrl() + url;
    }

    // ---- customers and leads

    /** The vendor's customers whose name (option 1) or mobile number (option 2) contains the value. */
    List<JsonObject> customers(String vendor, int option, String value) {
        List<JsonObject> found = new ArrayList<>();
        String wanted = option == 1 ? value.trim().toLowerCase() : value.replaceAll("[^0-9]", "");
        if (wanted.isEmpty()) {
            return found;
        }
        for (JsonElement item : list("Customers")) {
            JsonObject customer = item.getAsJsonObject();
            if (!vendor.equalsIgnoreCase(Store.str(customer, "Vendor"))) {
                continue;
            }
            String name = (Store.str(customer, "FirstName") + " " + Store.str(customer, "LastName")).toLowerCase();
            String reversed = (Store.str(customer, "LastName") + " " + Store.str(customer, "FirstName")).toLowerCase();
            if (option == 1 ? name.contains(wanted) || reversed.contains(wanted)
                    : Store.str(customer, "Mobile").contains(wanted)) {
                found.add(customer);
            }
        }
        return found;
    }

    /** The vendor's customer with this id, else null. */
    JsonObject customer(String vendor, long customerId) {
        for (JsonElement item : list("Customers")) {
            JsonObject customer = item.getAsJsonObject();
            if (customer.get("CustomerId").getAsLong() == customerId && vendor.equalsIgnoreCase(Store.str(customer, "Vendor"))) {
                return customer;
            }
        }
        return null;
    }

    // ---- request fields

    /** An int field of a request body, null when missing, null or not a number. */
    static Integer integer(JsonObject body, String key) {
        try {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsInt();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Long longValue(JsonObject body, String key) {
        try {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** .NET ticks of now, as the app's Methods.fromMilliTo gives them. */
    static long nowTicks() {
        return System.currentTimeMillis() * 10000L + 621355968000000000L;
    }
}
