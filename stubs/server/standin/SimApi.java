package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the backend's SIM card management and the carrier behind it: the searches
 * (SearchSIMCard, SearchSIMCardByPaginated), the SIM details (get_sim_details/{key},
 * get_sim_details_all) and the carrier actions activate/, suspend/, reset_sim/, change_plan/ and
 * initial_activation/, which change the SIM's state in memory. {key} is the MSISDN (or the ICCID).
 */
final class SimApi {

    private static final int PAGE_SIZE = 20;

    private static final String ACTIVE = "ACTIVE";
    private static final String SUSPENDED = "SUSPENDED";
    private static final String INVENTORY = "INVENTORY";

    /** Changes the SIM; returns null when done, else why it was refused. */
    private interface Action {
        String apply(JsonObject sim, String plan);
    }

    private final Store store;
    private final Store devices;

    SimApi(Store store, Store devices) {
        this.store = store;
        this.devices = devices;
    }

    void register(Router router) {
        router.add("POST", Api.PREFIX + "SearchSIMCard", Api.withSession(store, this::search));
        router.add("POST", Api.PREFIX + "SearchSIMCardByPaginated", Api.withSession(store, this::page));
        router.add("GET", Api.PREFIX + "get_sim_details_all", Api.withSession(store, this::all));
        router.addPrefix(Api.PREFIX + "get_sim_details/", action("get_sim_details/", false, (sim, plan) -> null));
        router.addPrefix(Api.PREFIX + "activate/", action("activate/", false, this::activate));
        router.addPrefix(Api.PREFIX + "suspend/", action("suspend/", false, this::suspend));
        router.addPrefix(Api.PREFIX + "reset_sim/", action("reset_sim/", false, this::reset));
        router.addPrefix(Api.PREFIX + "change_plan/", action("change_plan/", true, this::changePlan));
        router.addPrefix(Api.PREFIX + "initial_activation/", action("initial_activation/", true, this::initialActivation));
    }

    /** {ICCID} or {IP} -> Data[{ICCID, IP}] of the SIMs containing it; [] if none. */
    private void search(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        String iccid = Store.str(body, "ICCID");
        String ip = Store.str(body, "IP");
        JsonArray data = new JsonArray();
        if (!isEmpty(iccid) || !isEmpty(ip)) {
            for (JsonObject sim : matching(iccid, ip)) {
                JsonObject row = new JsonObject();
                row.add("ICCID", sim.get("IccId"));
                row.add("IP", sim.get("Ip"));
                data.add(row);
            }
        }
        Api.ok(ex, data);
    }

    /**
     * {PageNumber (from 1), IccId, Ip} -> Data{Sims[{IccId, Ip, Phone}], TotalCount}: 20 a page
     * of the SIMs whose ICCID and IP contain the filters (empty filter = all).
     */
    private void page(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        List<JsonObject> sims = matching(Store.str(body, "IccId"), Store.str(body, "Ip"));
        int page = body.has("PageNumber") ? Math.max(1, body.get("PageNumber").getAsInt()) : 1;
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(sims.size(), page * PAGE_SIZE); i++) {
            JsonObject row = new JsonObject();
            row.add("IccId", sims.get(i).get("IccId"));
            row.add("Ip", sims.get(i).get("Ip"));
            row.add("Phone", sims.get(i).get("Msisdn"));
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("Sims", rows);
        data.addProperty("TotalCount", sims.size());
        Api.ok(ex, data);
    }

    /** Data{simDetail[all SIMs], status, statusCode, statusDesc}. */
    private void all(Exchange ex, JsonObject user) throws IOException {
        JsonArray details = new JsonArray();
        synchronized (devices) {
            for (JsonElement sim : devices.list("Sims")) {
                details.add(detail(sim.getAsJsonObject()));
            }
        }
        carrierReply(ex, 200, "Request completed", details);
    }

    private List<JsonObject> matching(String iccid, String ip) {
        List<JsonObject> sims = new ArrayList<>();
        synchronized (devices) {
            for (JsonElement item : devices.list("Sims")) {
                JsonObject sim = item.getAsJsonObject();
                if (contains(sim, "IccId", iccid) && contains(sim, "Ip", ip)) {
                    sims.add(sim);
                }
            }
        }
        return sims;
    }

    private static boolean contains(JsonObject sim, String key, String filter) {
        return isEmpty(filter) || Store.str(sim, key).toUpperCase(Locale.ROOT).contains(filter.trim().toUpperCase(Locale.ROOT));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * GET <name>{key} (or <name>{key}/{plan}) -> Data{simDetail[the SIM after the action], status,
     * statusCode, statusDesc}: statusCode 200 when done, 400 when the action is refused in the
     * SIM's state, 404 (and no simDetail) for an unknown key.
     */
    private Router.Handler action(String name, boolean withPlan, Action action) {
        String prefix = Api.PREFIX + name;
        return Api.withSession(store, (ex, user) -> {
            String[] keys = ex.http.getRequestURI().getRawPath().substring(prefix.length()).split("/");
            if (keys.length != (withPlan ? 2 : 1) || keys[0].isEmpty()) {
                ex.sendError(404, "Not found");
                return;
            }
            if (!"GET".equals(ex.method())) {
                ex.sendError(405, "Method not allowed");
                return;
            }
            synchronized (devices) {
                JsonObject sim = devices.find("Sims", "Msisdn", decode(keys[0]));
                if (sim == null) {
                    sim = devices.find("Sims", "IccId", decode(keys[0]));
                }
                if (sim == null) {
                    carrierReply(ex, 404, "No SIM with that MSISDN", new JsonArray());
                    return;
                }
                String refused = action.apply(sim, withPlan ? decode(keys[1]) : null);
                JsonArray details = new JsonArray();
                details.add(detail(sim));
                carrierReply(ex, refused == null ? 200 : 400, refused == null ? "Request completed" : refused, details);
            }
        });
    }

    private String activate(JsonObject sim, String plan) {
        switch (Store.str(sim, "Status")) {
            case SUSPENDED:
                sim.addProperty("Status", ACTIVE);
                return null;
            case INVENTORY:
                return "An inventory SIM needs an initial activation with a plan";
            default:
                return "The SIM is already active";
        }
    }

    private String suspend(JsonObject sim, String plan) {
        if (!ACTIVE.equals(Store.str(sim, "Status"))) {
            return "Only an active SIM can be suspended";
        }
        sim.addProperty("Status", SUSPENDED);
        return null;
    }

    /** A reset restarts the SIM's data session: an active SIM is reachable again. */
    private String reset(JsonObject sim, String plan) {
        if (!ACTIVE.equals(Store.str(sim, "Status"))) {
            return "Only an active SIM can be reset";
        }
        sim.addProperty("Online", true);
        return null;
    }

    private String changePlan(JsonObject sim, String plan) {
        if (!knownPlan(plan)) {
            return "Unknown plan";
        }
        if (INVENTORY.equals(Store.str(sim, "Status"))) {
            return "An inventory SIM needs an initial activation with a plan";
        }
        sim.addProperty("Plan", plan);
        return null;
    }

    private String initialActivation(JsonObject sim, String plan) {
        if (!knownPlan(plan)) {
            return "Unknown plan";
        }
        if (!INVENTORY.equals(Store.str(sim, "Status"))) {
            return "Only an inventory SIM can be activated initially";
        }
        sim.addProperty("Status", ACTIVE);
        sim.addProperty("Plan", plan);
        sim.addProperty("Online", true);
        return null;
    }

    private boolean knownPlan(String plan) {
        for (JsonElement known : devices.list("Plans")) {
            if (known.getAsString().equals(plan)) {
                return true;
            }
        }
        return false;
    }

    /** {msisdn, iccid, ipAddress, status, consumerPlan, apn, customer, simType, esn, imsi}. */
    private static JsonObject detail(JsonObject sim) {
        JsonObject detail = new JsonObject();
        detail.add("msisdn", sim.get("Msisdn"));
        detail.add("iccid", sim.get("IccId"));
        detail.add("ipAddress", sim.get("Ip"));
        detail.add("status", sim.get("Status"));
        detail.add("consumerPlan", sim.get("Plan"));
        detail.add("apn", sim.get("Apn"));
        detail.add("customer", sim.get("Customer"));
        detail.add("simType", sim.get("SimType"));
        detail.add("esn", sim.get("Esn"));
        detail.add("imsi", sim.get("Imsi"));
        return detail;
    }

    /** The envelope with Data{simDetail, status, statusCode, statusDesc}, the carrier's answer. */
    private static void carrierReply(Exchange ex, int statusCode, String description, JsonArray details) throws IOException {
        JsonObject data = new JsonObject();
        data.add("simDetail", details);
        data.addProperty("status", statusCode == 200 ? "SUCCESS" : "FAILED");
        data.addProperty("statusCode", statusCode);
        data.addProperty("statusDesc", description);
        Api.ok(ex, data);
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
