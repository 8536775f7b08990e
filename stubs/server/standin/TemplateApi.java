package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's job-card builder and assigner endpoints: the job-card modules
 * (GetJobCardModules), a module's templates (GetAvailableJobCards), adding and editing a template
 * (AddJobCardTemplateV1, EditJobCardTemplate; the builder module is needed), the roles a module's
 * cards can go to (GetModuleAssignableRoles) and assigning a template to them
 * (AssignJobCardToWithDescription; the assigner module is needed). State is in JobStore.
 */
final class TemplateApi {

    private final Store store;
    private final JobStore jobs;

    TemplateApi(Store store, JobStore jobs) {
        this.store = store;
        this.jobs = jobs;
    }

    void register(Router router) {
        router.add("GET", Api.PREFIX + "GetJobCardModules", Api.withSession(store, this::modules));
        router.add("POST", Api.PREFIX + "GetAvailableJobCards", Api.withSession(store, this::templates));
        router.add("POST", Api.PREFIX + "AddJobCardTemplateV1", Api.withSession(store, this::addTemplate));
        router.add("POST", Api.PREFIX + "EditJobCardTemplate", Api.withSession(store, this::editTemplate));
        router.add("POST", Api.PREFIX + "GetModuleAssignableRoles", Api.withSession(store, this::assignableRoles));
        router.add("POST", Api.PREFIX + "AssignJobCardToWithDescription", Api.withSession(store, this::assign));
    }

    /** Data[{Id, Version, Code, Description, Name, Permissions}]: the user's modules that have job cards, with the user's permissions in each. */
    private void modules(Exchange ex, JsonObject user) throws IOException {
        JsonArray modules = new JsonArray();
        for (JsonObject[] module : jobs.jobCardModules(user)) {
            JsonObject row = new JsonObject();
            row.add("Id", module[0].get("Id"));
            row.add("Version", module[1].get("Version"));
            row.add("Code", module[0].get("Code"));
            row.add("Description", module[0].get("Description"));
            row.add("Name", module[0].get("Name"));
            for (JsonElement own : user.getAsJsonArray("Modules")) {
                if (Store.str(own.getAsJsonObject(), "Code").equalsIgnoreCase(Store.str(module[0], "Code"))) {
                    row.add("Permissions", own.getAsJsonObject().get("Permissions"));
                }
            }
            modules.add(row);
        }
        Api.ok(ex, modules);
    }

    /** {ModuleId, StationId (may be missing)} -> Data[{Id, Name, Image, Description, ModuleId, StationId, Url, Filename, VendorId}]. */
    private void templates(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonArray rows = new JsonArray();
        for (JsonObject template : jobs.templates(user, JobStore.integer(body, "ModuleId"), JobStore.integer(body, "StationId"))) {
            rows.add(jobs.templateRow(ex, template));
        }
        Api.ok(ex, rows);
    }

    /**
     * {ModuleId, StationId, Name, Description, Url (share link + /download), FileName} -> Data =
     * the new template, listed from then on by GetAvailableJobCards and GetRoleJobs.
     */
    private void addTemplate(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject module = jobs.usersJobCardModule(user, JobStore.integer(body, "ModuleId"));
        Integer stationId = JobStore.integer(body, "StationId");
        String name = Store.str(body, "Name");
        String url = Store.str(body, "Url");
        if (!jobs.canBuild(user)) {
            Api.reply(ex, "403", "Not allowed to build job cards", null);
        } else if (module == null) {
            Api.reply(ex, "404", "Job card module not found", null);
        } else if (stationId != null && !JobStore.hasStation(module, stationId)) {
            Api.reply(ex, "404", "Station not found", null);
        } else if (name == null || name.trim().isEmpty() || url == null || url.isEmpty()) {
            Api.reply(ex, "400", "Name and Url are required", null);
        } else {
            JsonObject template = jobs.addTemplate(user, module.get("Id").getAsInt(), stationId, name.trim(),
                    Store.str(body, "Description"), url, Store.str(body, "FileName"));
            Api.ok(ex, jobs.templateRow(ex, template));
        }
    }

    /** {Id, Name, Description} -> Data = the template with its new name and description (its card file is replaced by the app in ownCloud). */
    private void editTemplate(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject template = jobs.template(user, JobStore.integer(body, "Id"));
        String name = Store.str(body, "Name");
        if (!jobs.canBuild(user)) {
            Api.reply(ex, "403", "Not allowed to build job cards", null);
        } else if (template == null) {
            Api.reply(ex, "404", "Job card template not found", null);
        } else if (name == null || name.trim().isEmpty()) {
            Api.reply(ex, "400", "Name is required", null);
        } else {
            jobs.editTemplate(template, name.trim(), Store.str(body, "Description"));
            Api.ok(ex, jobs.templateRow(ex, template));
        }
    }

    /** {Code: station or module code} -> Data[{RoleId, Username}]: the vendor's users who have that module. */
    private void assignableRoles(Exchange ex, JsonObject user) throws IOException {
        JsonArray roles = new JsonArray();
        JsonObject module = jobs.moduleOfCode(Store.str(ex.jsonBody(), "Code"));
        if (module != null) {
            for (JsonObject role : jobs.assignableUsers(Store.str(user, "Vendor"), Store.str(module, "Code"))) {
                JsonObject row = new JsonObject();
                row.add("RoleId", role.get("RoleId"));
                row.add("Username", role.get("Username"));
                roles.add(row);
            }
        }
        Api.ok(ex, roles);
    }

    /**
     * {RoleId[], TemplateId, Timestamp (ticks), RefId (lead id, may be null), Description} ->
     * Data[card]: one new card per role, all under RefId (a new reference id when it is null);
     * each role then finds its card in GetRoleJobs.
     */
    private void assign(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        JsonObject template = jobs.template(user, JobStore.integer(body, "TemplateId"));
        if (!jobs.canAssign(user)) {
            Api.reply(ex, "403", "Not allowed to assign job cards", null);
            return;
        }
        if (template == null) {
            Api.reply(ex, "404", "Job card template not found", null);
            return;
        }
        JsonObject module = jobs.feature(template.get("ModuleId").getAsInt());
        List<JsonObject> assignable = jobs.assignableUsers(Store.str(user, "Vendor"), Store.str(module, "Code"));
        List<Integer> roleIds = new ArrayList<>();
        if (body.has("RoleId") && body.get("RoleId").isJsonArray()) {
            for (JsonElement item : body.getAsJsonArray("RoleId")) {
                int roleId = item.getAsInt();
                boolean found = false;
                for (JsonObject role : assignable) {
                    found |= role.get("RoleId").getAsInt() == roleId;
                }
                if (!found) {
                    Api.reply(ex, "400", "Role " + roleId + " cannot take job cards of this module", null);
                    return;
                }
                roleIds.add(roleId);
            }
        }
        if (roleIds.isEmpty()) {
            Api.reply(ex, "400", "RoleId is required", null);
            return;
        }
        Integer referenceId = JobStore.integer(body, "RefId");
        if (referenceId == null) {
            referenceId = jobs.newReferenceId();
        }
        Long ticks = JobStore.longValue(body, "Timestamp");
        JsonArray cards = new JsonArray();
        for (int roleId : roleIds) {
            JsonObject card = jobs.assign(template, roleId, referenceId, Store.str(body, "Description"), ticks != null ? ticks : JobStore.nowTicks());
            cards.add(jobs.cardRow(ex, card));
        }
        Api.ok(ex, cards);
    }
}
