/*
 * Maps six POST routes onto JobStore, each wrapped by Api.withSession so that the handler receives
 * the session's user object. Each handler reads the JSON body and asks JobStore for cards or
 * templates filtered by the user's RoleId, vendor and modules. It answers through Api.ok, or
 * through Api.reply with a string status code. Cards are only created, listed and updated in
 * memory. AssignJobCard2 always assigns the card to the caller's own role under a fresh reference
 * id. A card registered without IsPartial set to true is marked done and no longer appears in
 * AssignedJobs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for the backend's job-card endpoints of the procedures screens: the role's assigned
 * and available job cards (GetRoleJobs, GetAllRoleJobs), starting a card from a template
 * (AssignJobCard2), a module's stations (GetRoleStationsByModuleId), the cards of one reference
 * (GetAssignedJobsByRefId) and registering a filled card (UpdateRoleJobV2). State is in JobStore.
 */
final class JobCardApi {

    private final Store store;
    private final JobStore jobs;

    JobCardApi(Store store, JobStore jobs) {
        this.store = store;
        this.jobs = jobs;
    }

    void register(Router router) {
        router.add("POST", Api.PREFIX + "GetRoleJobs", Api.withSession(store, this::roleJobs));
        router.add("POST", Api.PREFIX + "GetAllRoleJobs", Api.withSession(store, this::allRoleJobs));
        router.add("POST", Api.PREFIX + "AssignJobCard2", Api.withSession(store, this::assignToSelf));
        router.add("POST", Api.PREFIX + "GetRoleStationsByModuleId", Api.withSession(store, this::stations));
        router.add("POST", Api.PREFIX + "GetAssignedJobsByRefId", Api.withSession(store, this::jobsByReference));
        router.add("POST", Api.PREFIX + "UpdateRoleJobV2", Api.withSession(store, this::updateJob));
    }

    /** {ModuleId, StationId (may be missing)} -> Data{AssignedJobs[card], AvailableJobs[template]} of that module/station. */
    private void roleJobs(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        Api.ok(ex, roleJobsData(ex, user, JobStore.integer(body, "ModuleId"), JobStore.integer(body, "StationId")));
    }

    /** No body -> the same Data over all the role's modules (the app's offline copy and dashboard counts). */
    private void allRoleJobs(Exchange ex, JsonObject user) throws IOException {
        Api.ok(ex, roleJobsData(ex, user, null, null));
    }

    /**
     * AssignedJobs: the role's cards not yet done, each {Id, ReferenceId, Name, Image, Description,
     * Url (the filled JSON once registered, else null), TemplateUrl, RoleId, DateAssigned (ticks),
     * ModuleId, StationId, JobStatus}. AvailableJobs: the templates, each {Id, Name, Image,
     * Description, ModuleId, StationId, Url, Filename, VendorId}.
     */
    private JsonObject roleJobsData(Exchange ex, JsonObject user, Integer moduleId, Integer stationId) {
        JsonArray assigned = new JsonArray();
        for (JsonObject card : jobs.openCards(user, moduleId, stationId)) {
            if (jobs.usersJobCardModule(user, card.get("ModuleId").getAsInt()) != null) {
                assigned.add(jobs.cardRow(ex, card));
            }
        }
        JsonArray available = new JsonArray();
        for (JsonObject template : jobs.templates(user, moduleId, stationId)) {
            available.add(jobs.templateRow(ex, template));
        }
        JsonObject data = new JsonObject();
        data.add("AssignedJobs", assigned);
        data.add("AvailableJobs", available);
        return data;
    }

    /** {TemplateId, TimestampTicks, Description=customer name} -> Data = the new card, assigned to the caller under a new reference id. */
    private void assignToSelf(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject template = jobs.template(user, JobStore.integer(body, "TemplateId"));
        if (template == null) {
            Api.reply(ex, "404", "Job card template not found", null);
            return;
        }
        Long ticks = JobStore.longValue(body, "TimestampTicks");
        JsonObject card = jobs.assign(template, user.get("RoleId").getAsInt(), jobs.newReferenceId(),
                Store.str(body, "Description"), ticks != null ? ticks : JobStore.nowTicks());
        Api.ok(ex, jobs.cardRow(ex, card));
    }

    /** {ModuleId} -> Data[{Id, FeatureId, Code, Description, Name}] (empty for a module the user lacks). */
    private void stations(Exchange ex, JsonObject user) throws IOException {
        JsonArray stations = new JsonArray();
        JsonObject module = jobs.feature(JobStore.integer(ex.jsonBody(), "ModuleId"));
        if (module != null && JobStore.hasModule(user, Store.str(module, "Code"))) {
            for (JsonElement item : module.getAsJsonArray("Stations")) {
                JsonObject station = item.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("Id", station.get("Id"));
                row.add("FeatureId", module.get("Id"));
                row.add("Code", station.get("Code"));
                row.add("Description", station.get("Description"));
                row.add("Name", station.get("Name"));
                stations.add(row);
            }
        }
        Api.ok(ex, stations);
    }

    /** {RefId} -> Data[card] of every role of the vendor under that reference, done ones too. */
    private void jobsByReference(Exchange ex, JsonObject user) throws IOException {
        Integer referenceId = JobStore.integer(ex.jsonBody(), "RefId");
        if (referenceId == null) {
            Api.reply(ex, "400", "RefId is required", null);
            return;
        }
        JsonArray rows = new JsonArray();
        List<JsonObject> cards = jobs.cardsOfReference(user, referenceId);
        for (JsonObject card : cards) {
            rows.add(jobs.cardRow(ex, card));
        }
        Api.ok(ex, rows);
    }

    /** {JobCardId, JSONUrl, HTMLUrl, IsPartial} -> Data = the card; a done card leaves AssignedJobs. */
    private void updateJob(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject card = jobs.card(user, JobStore.integer(body, "JobCardId"));
        String jsonUrl = Store.str(body, "JSONUrl");
        if (card == null) {
            Api.reply(ex, "404", "Job card not found", null);
        } else if (jsonUrl == null || jsonUrl.isEmpty()) {
            Api.reply(ex, "400", "JSONUrl is required", null);
        } else {
            jobs.update(card, jsonUrl, Store.str(body, "HTMLUrl"), body.has("IsPartial") && body.get("IsPartial").getAsBoolean());
            Api.ok(ex, jobs.cardRow(ex, card));
        }
    }
}
