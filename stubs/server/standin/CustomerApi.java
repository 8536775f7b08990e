package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the backend's customer endpoints used before assigning a job card: the search by
 * name or mobile number (SearchCustomerInMultitool) and a customer's leads
 * (GetLeadsByCustomerId), over the customers of the caller's vendor in JobStore.
 */
final class CustomerApi {

    private static final String[] CUSTOMER_KEYS = {"CustomerId", "FirstName", "LastName", "Mobile", "Address"};
    private static final String[] LEAD_KEYS = {"LeadId", "CreatedOn", "Status", "LeadType", "Address", "Owner"};

    private final Store store;
    private final JobStore jobs;

    CustomerApi(Store store, JobStore jobs) {
        this.store = store;
        this.jobs = jobs;
    }

    void register(Router router) {
        router.add("POST", Api.PREFIX + "SearchCustomerInMultitool", Api.withSession(store, this::search));
        router.add("GET", Api.PREFIX + "GetLeadsByCustomerId", Api.withSession(store, this::leads));
    }

    /**
     * {SearchOption: 1 name | 2 mobile, SearchValue} -> Data[{CustomerId, FirstName, LastName,
     * Mobile, Address}]; no match (or an empty value) gives an empty Data with "Success".
     */
    private void search(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        Integer option = JobStore.integer(body, "SearchOption");
        String value = Store.str(body, "SearchValue");
        if (option == null || (option != 1 && option != 2)) {
            Api.reply(ex, "400", "SearchOption must be 1 (name) or 2 (mobile)", null);
            return;
        }
        JsonArray rows = new JsonArray();
        for (JsonObject customer : jobs.customers(Store.str(user, "Vendor"), option, value == null ? "" : value)) {
            rows.add(copy(customer, CUSTOMER_KEYS));
        }
        Api.ok(ex, rows);
    }

    /** ?CustomerId= -> Data[{LeadId, CreatedOn (yyyy-MM-ddTHH:mm:ss), Status, LeadType, Address, Owner}]; empty for an unknown customer. */
    private void leads(Exchange ex, JsonObject user) throws IOException {
        long customerId;
        try {
            customerId = Long.parseLong(ex.query("CustomerId"));
        } catch (RuntimeException e) {
            Api.reply(ex, "400", "CustomerId is required", null);
            return;
        }
        JsonArray rows = new JsonArray();
        JsonObject customer = jobs.customer(Store.str(user, "Vendor"), customerId);
        if (customer != null) {
            for (JsonElement lead : customer.getAsJsonArray("Leads")) {
                rows.add(copy(lead.getAsJsonObject(), LEAD_KEYS));
            }
        }
        Api.ok(ex, rows);
    }

    private static JsonObject copy(JsonObject from, String[] keys) {
        JsonObject row = new JsonObject();
        for (String key : keys) {
            row.add(key, from.get(key));
        }
        return row;
    }
}
