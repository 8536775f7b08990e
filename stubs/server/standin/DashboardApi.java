/*
 * Builds dashboard replies for the signed-in user from the seed store. The module list joins each
 * of the user's modules to the store's Features by Code and skips codes it does not find.
 * Permission Ids count up from RoleId*100 across all modules, so role 3 gives 301, 302 and so on,
 * and each TypeId is the type's index in PermissionTypes, or 0 when the type is absent. Upload
 * options copy fixed keys, with null for any key that is missing, and options linked to an
 * ownCloud account point at this server. The other routes list remote-support servers on the
 * request's port, mail a new password through AccountApi and return the vendor's Bluetooth name.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the backend's dashboard endpoints: the user's modules with permissions, stations,
 * upload options and Bluetooth settings (GetAvailableModulesWithStationsV2), the remote-support
 * servers, the password reset and the vendor's Bluetooth name (the charger access keys are in
 * AccessKeyApi).
 */
final class DashboardApi {

    private static final String[] UPLOAD_KEYS = {"Type", "AccessKey", "Server", "Username", "Password", "Root", "Directory", "PoolId", "Region", "BucketName"};

    private final Store store;

    DashboardApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.add("GET", Api.PREFIX + "GetAvailableModulesWithStationsV2", Api.withSession(store, this::availableModules));
        router.add("GET", Api.PREFIX + "GetRemoteTechnicianServers", Api.withSession(store, this::remoteTechnicianServers));
        router.add("GET", Api.PREFIX + "ResetRolePassword", Api.withSession(store, this::resetPassword));
        router.add("GET", Api.PREFIX + "GetVendorBluetoothName", Api.withSession(store, this::bluetoothName));
    }

    /**
     * Data{AvailableAppFeatures[{Id, Name, Description, Code, Permissions[{Description, FeatureId,
     * Id, Name, RoleId, Type, TypeId}], Stations[{Id, FeatureId, Name, Description, Code}]}],
     * UploadOption[{Type, AccessKey, Server, Username, Password, Root, Directory, PoolId, Region,
     * BucketName}], BluetoothSettings{DeviceName, DevicePin, EncryptionEnabled}}
     */
    private void availableModules(Exchange ex, JsonObject user) throws IOException {
        int roleId = user.get("RoleId").getAsInt();
        JsonArray features = new JsonArray();
        int permissionId = roleId * 100;
        for (JsonElement item : user.getAsJsonArray("Modules")) {
            JsonObject module = item.getAsJsonObject();
            JsonObject feature = store.find("Features", "Code", Store.str(module, "Code"));
            if (feature == null) {
                continue;
            }
            JsonObject reply = new JsonObject();
            reply.add("Id", feature.get("Id"));
            reply.add("Name", feature.get("Name"));
            reply.add("Description", feature.get("Description"));
            reply.add("Code", feature.get("Code"));

            JsonArray permissions = new JsonArray();
            for (JsonElement p : module.getAsJsonArray("Permissions")) {
                JsonObject permission = p.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("Description", permission.get("Description"));
                row.add("FeatureId", feature.get("Id"));
                row.addProperty("Id", ++permissionId);
                row.add("Name", permission.get("Name"));
                row.addProperty("RoleId", roleId);
                row.add("Type", permission.get("Type"));
                row.addProperty("TypeId", typeId(Store.str(permission, "Type")));
                permissions.add(row);
            }
            reply.add("Permissions", permissions);

            JsonArray stations = new JsonArray();
            for (JsonElement s : feature.getAsJsonArray("Stations")) {
                JsonObject station = s.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("Id", station.get("Id"));
                row.add("FeatureId", feature.get("Id"));
                row.add("Name", station.get("Name"));
                row.add("Description", station.get("Description"));
                row.add("Code", station.get("Code"));
                stations.add(row);
            }
            reply.add("Stations", stations);
            features.add(reply);
        }

        JsonObject vendor = store.find("Vendors", "Name", Store.str(user, "Vendor"));
        JsonArray uploads = new JsonArray();
        JsonElement bluetooth = JsonNull.INSTANCE;
        if (vendor != null) {
            for (JsonElement u : vendor.getAsJsonArray("UploadOptions")) {
                JsonObject option = u.getAsJsonObject();
                JsonObject row = new JsonObject();
                for (String key : UPLOAD_KEYS) {
                    row.add(key, option.has(key) ? option.get(key) : JsonNull.INSTANCE);
                }
                JsonObject account = store.find("OwnCloudAccounts", "Username", Store.str(option, "OwnCloudAccount"));
                if (account != null) {
                    row.addProperty("Server", ex.prefixUrl() + "owncloud");
                    row.add("Username", account.get("Username"));
                    row.add("Password", account.get("Password"));
                }
                uploads.add(row);
            }
            if (vendor.has("BluetoothSettings")) {
                bluetooth = vendor.get("BluetoothSettings");
            }
        }

        JsonObject data = new JsonObject();
        data.add("AvailableAppFeatures", features);
        data.add("UploadOption", uploads);
        data.add("BluetoothSettings", bluetooth);
        Api.ok(ex, data);
    }

    private int typeId(String type) {
        JsonArray types = store.list("PermissionTypes");
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getAsString().equalsIgnoreCase(type)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Data{Servers[{Name, Address, Port}]}, Address a base URL on the host the request came in on,
     * or on the server's own Host name at the same port.
     */
    private void remoteTechnicianServers(Exchange ex, JsonObject user) throws IOException {
        JsonArray servers = new JsonArray();
        for (JsonElement item : store.list("RemoteTechnicianServers")) {
            JsonObject server = item.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("Name", server.get("Name"));
            String host = Store.str(server, "Host");
            String prefix = host == null ? ex.prefixUrl() : "http://" + host + ":" + ex.port() + "/";
            row.addProperty("Address", prefix + Store.str(server, "Path"));
            row.addProperty("Port", ex.port());
            servers.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("Servers", servers);
        Api.ok(ex, data);
    }

    /** Mails the signed-in user a new password. */
    private void resetPassword(Exchange ex, JsonObject user) throws IOException {
        AccountApi.mailNewPassword(store, user);
        Api.ok(ex, null);
    }

    /** Data = the vendor's Bluetooth device name. */
    private void bluetoothName(Exchange ex, JsonObject user) throws IOException {
        JsonObject vendor = store.find("Vendors", "Name", Store.str(user, "Vendor"));
        Api.ok(ex, vendor == null ? null : vendor.get("BluetoothName"));
    }
}
