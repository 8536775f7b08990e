/*
 * Stores app settings and session values as key/value pairs in the default SharedPreferences of
 * the given Context, exposed as static typed getters and setters. Each named accessor pairs one
 * private key constant with a default that is returned while the key has never been written, and
 * hands off to the generic read/write helper for its type (String, boolean, float, int or long).
 * Writes go through an editor and apply(), so readers in the same process see the new value at
 * once while the disk write finishes in the background. Change listeners added through the
 * register helper watch this same file, so any setter here can trigger them.
 */
package co.quanetro.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * PreferenceActivity and android.preference.PreferenceManager are deprecated platform APIs, and
 * this annotation silences the warnings they raise across the class.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

    /**
     * The string values of these constants are the names saved on disk. Renaming a constant is
     * harmless, but changing its value makes existing installs lose the stored setting and fall
     * back to the getter's default.
     */
    private static final String KEY_SESSION = "session";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_BLUE_DB = "blueDB";
    private static final String KEY_JOB_CARD_DB = "jobCardDB";
    private static final String KEY_STOP = "stop";
    private static final String KEY_DATA = "data";
    private static final String KEY_PARITY = "parity";
    private static final String KEY_FLOW = "flow";
    private static final String KEY_BUILDER = "builder";
    private static final String KEY_ALREADY = "already";
    private static final String KEY_BASE_URL = "baseUrl";
    private static final String KEY_BASE_NAME = "baseName";
    private static final String KEY_BASE_PORT = "basePort";
    private static final String KEY_LONG = "procedure_long";
    private static final String KEY_LAT = "procedure_lat";
    private static final String KEY_IMAGE = "procedure_image";
    private static final String KEY_END_URL = "procedure_endURL";
    private static final String KEY_FROM_LIST = "procedure_fromList";
    private static final String KEY_UPLOAD = "procedure_upload";
    private static final String KEY_HEIGHT = "procedure_height";
    private static final String KEY_HAS_DB = "procedure_hasDB";
    private static final String KEY_HAS_PERMISSION_DB = "procedure_has_PermissionDB";
    private static final String KEY_TOKEN = "procedure_token";
    private static final String KEY_USER_NAME = "procedure_userName";
    private static final String KEY_USER_ID = "procedure_userId";
    private static final String KEY_BLUE_ERROR = "blueBack";
    private static final String KEY_BLUE_ERROR_TWO = "blueBackTwo";
    private static final String KEY_IS_VIDEO_SNAP_SHOT = "is_video_snap_shot";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_SIM_CARD_ID = "simCardId";
    private static final String KEY_IMEI_NUMBER = "imeiNumber";
    private static final String KEY_IS_SHOW = "isShow";
    private static final String KEY_BAUD = "baud";
    private static final String KEY_IS_NET = "isNet";
    private static final String KEY_IS_STATUS_API_CALLED = "isStatusApiCalled";
    private static final String KEY_STATUS_BAR_HEIGHT = "statusBarHeight";
    private static final String KEY_VIEW_ONLY = "is_view_only";
    private static final String KEY_HAS_ROLESTATION_DB = "procedure_has_RoleStationDB";
    private static final String KEY_IS_ONGOING = "app_is_ongoing";
    private static final String KEY_VERSION_NAME = "app_version_name";
    private static final String KEY_CURRENT_LOG_FILE = "current_log_file";
    private static final String KEY_IS_GOING_COUNTER = "app_is_going_counter";
    private static final String KEY_IS_DELETE_DB = "is_delete_db";
    private static final String KEY_HAS_SHOWCASE_DB = "has_showcase_db";
    private static final String KEY_ALREADY_LOADED = "is_already_loaded";
    private static final String KEY_VENDOR_NAME = "procedure_vendorname";
    private static final String KEY_BLUETOOTH_NAME = "app_bluetooth_name";
    private static final String KEY_BLUETOOTH_PASSWORD = "app_bluetooth_password";
    private static final String KEY_JOB_CARD_STATUS = "jobCardStatusChange";
    private static final String KEY_IS_JOB_CARD_EDIT = "id_job_card_edit";
    private static String KEY_IS_COMING_FROM_JCB = "is_coming_from_jcb";
    private static String KEY_GLIDE_SIGNATURE_TIME = "glide_signature_time";
    private static final String KEY_LANG_CODE = "key_lang_code";
    private static final String KEY_CHARGE_TYPE = "charge_type";

    /**
     * Only defers to PreferenceActivity and adds no preference hierarchy of its own. The static
     * helpers below never need an instance of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null listener is ignored. SharedPreferences keeps only a weak reference to registered
     * listeners, so the caller must hold a strong reference to the listener for it to keep
     * receiving changes.
     */
    public static void registerSharedPreferenceChangedListner(Context c, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            PreferenceManager.getDefaultSharedPreferences(c).registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Must be given the same listener instance that was registered. A null listener, or one that
     * was never registered, has no effect.
     */
    public static void unregisterSharedPreferenceChangedListner(Context c, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            PreferenceManager.getDefaultSharedPreferences(c).unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Returns defaultValue when the key is absent. If the key was stored with another type,
     * getString throws ClassCastException, so each key must always be written with one type.
     */
    public static String read(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * apply() commits to memory at once and to disk asynchronously. Passing null removes the key,
     * so a later read returns the caller's default. For example, setPhoneNumber(ctx, null)
     * followed by getPhoneNumber gives "".
     */
    public static void write(Context context, String key, String value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putString(key, value);
        p.apply();
    }

    /**
     * Same single-type rule as read: a key stored as a non-boolean makes getBoolean throw
     * ClassCastException.
     */
    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putBoolean(key, value);
        p.apply();
    }

    /**
     * The boxed default is unboxed for getFloat, so it must not be null.
     */
    public static float readFloat(Context context, String key, Float defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue);
    }

    /**
     * The boxed value is unboxed for putFloat, so a null value throws NullPointerException instead
     * of removing the key.
     */
    public static void writeFloat(Context context, String key, Float value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putFloat(key, value);
        p.apply();
    }

    /**
     * Returns defaultValue when the key is absent. A key stored with another type throws
     * ClassCastException.
     */
    public static int readInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void writeInt(Context context, String key, int value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putInt(key, value);
        p.apply();
    }

    /**
     * Used by the long-valued accessors. Returns defaultValue while the key is absent.
     */
    public static long readLong(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static void writeLong(Context context, String key, long value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putLong(key, value);
        p.apply();
    }

    /**
     * Returns null until setUserId stores a value, so callers must check for null.
     */
    public static String getUserId(Context context) {
        return read(context, KEY_USER_ID, null);
    }

    public static void setUserId(Context context, String s) {
        write(context, KEY_USER_ID, s);
    }

    /**
     * Reads the same key that setToken writes, and returns null when no token has been stored.
     */
    public static String getToken_2(Context context) {
        return read(context, KEY_TOKEN, null);
    }

    public static void setToken(Context context, String s) {
        write(context, KEY_TOKEN, s);
    }

    /**
     * Uses a different key from getStatusHeight. The two values are independent: this one defaults
     * to 0 and the other to 30.
     */
    public static Integer getStatusBarHeight(Context context) {
        return readInt(context, KEY_STATUS_BAR_HEIGHT, 0);
    }

    /**
     * The Integer is unboxed for writeInt, so passing null throws NullPointerException.
     */
    public static void setStatusBarHeight(Context context, Integer s) {
        writeInt(context, KEY_STATUS_BAR_HEIGHT, s);
    }

    public static String getUserName(Context context) {
        return read(context, KEY_USER_NAME, null);
    }

    public static void setUserName(Context context, String s) {
        write(context, KEY_USER_NAME, s);
    }

    public static void setIsNet(Context context, boolean b) {
        writeBoolean(context, KEY_IS_NET, b);
    }

    /**
     * Defaults to true, so a fresh install reports true until setIsNet(false) is called.
     */
    public static boolean getIsNet(Context context) {
        return readBoolean(context, KEY_IS_NET, true);
    }


    public static String getSession(Context context) {
        return read(context, KEY_SESSION, null);
    }

    public static void setSession(Context context, String s) {
        write(context, KEY_SESSION, s);
    }

    public static String getPhone(Context context) {
        return read(context, KEY_PHONE, null);
    }

    public static void setPhone(Context context, String s) {
        write(context, KEY_PHONE, s);
    }

    public static void setIsShow(Context context, boolean b) {
        writeBoolean(context, KEY_IS_SHOW, b);
    }

    public static boolean getIsShow(Context context) {
        // Defaults to true until something stores false.
        return readBoolean(context, KEY_IS_SHOW, true);
    }

    /**
     * On a fresh install these five getters give baud 115200, stop 1, data 8, parity 0 and flow 0.
     * Each setter overrides only its own value.
     */
    public static Integer getBaud(Context context) {
        return readInt(context, KEY_BAUD, 115200);
    }

    public static void setBaud(Context context, Integer s) {
        writeInt(context, KEY_BAUD, s);
    }

    public static Integer getStop(Context context) {
        return readInt(context, KEY_STOP, 1);
    }

    public static void setStop(Context context, Integer s) {
        writeInt(context, KEY_STOP, s);
    }

    public static Integer getData(Context context) {
        return readInt(context, KEY_DATA, 8);
    }

    public static void setData(Context context, Integer s) {
        writeInt(context, KEY_DATA, s);
    }

    public static Integer getParity(Context context) {
        return readInt(context, KEY_PARITY, 0);
    }

    public static void setParity(Context context, Integer s) {
        writeInt(context, KEY_PARITY, s);
    }

    public static Integer getFlow(Context context) {
        return readInt(context, KEY_FLOW, 0);
    }

    public static void setFlow(Context context, Integer s) {
        writeInt(context, KEY_FLOW, s);
    }

    /**
     * Returns a built-in default URL until setBaseUrl stores one. This value is separate from the
     * base name and port, so changing one leaves the other two unchanged.
     */
    public static String getBaseUrl(Context context) {
        return read(context, KEY_BASE_URL, "https://portal.vendor.example/ServerSerialTool/api/startsession/");
    }

    public static void setBaseUrl(Context context, String s) {
        write(context, KEY_BASE_URL, s);
    }

    public static String getBaseName(Context context) {
        return read(context, KEY_BASE_NAME, "portal.vendor.example");
    }

    public static void setBaseName(Context context, String s) {
        write(context, KEY_BASE_NAME, s);
    }

    /**
     * The port is kept as text with a default of "80". Callers must parse it before using it as a
     * number.
     */
    public static String getBasePort(Context context) {
        return read(context, KEY_BASE_PORT, "80");
    }

    public static void setBasePort(Context context, String s) {
        write(context, KEY_BASE_PORT, s);
    }

    /**
     * Stored under the procedure_hasDB key, which getFeatureDb reads back. Defaults to false.
     */
    public static void setFeatureDb(Context context, boolean s) {
        writeBoolean(context, KEY_HAS_DB, s);
    }

    public static boolean getFeatureDb(Context context) {
        return readBoolean(context, KEY_HAS_DB, false);
    }

    public static void setJobCardDb(Context context, boolean s) {
        writeBoolean(context, KEY_JOB_CARD_DB, s);
    }

    public static boolean getJobCardDb(Context context) {
        return readBoolean(context, KEY_JOB_CARD_DB, false);
    }

    public static void setBlueDB(Context context, boolean s) {
        writeBoolean(context, KEY_BLUE_DB, s);
    }

    public static boolean getBlueDB(Context context) {
        return readBoolean(context, KEY_BLUE_DB, false);
    }

    public static void setHasPermissionDb(Context context, boolean s) {
        writeBoolean(context, KEY_HAS_PERMISSION_DB, s);
    }

    public static boolean getHasPermissionDb(Context context) {
        return readBoolean(context, KEY_HAS_PERMISSION_DB, false);
    }

    /**
     * Reads the "already" key and defaults to false until setAlreadyBoarded(true) is called.
     */
    public static boolean getAlreadyBoarded(Context context) {
        return readBoolean(context, KEY_ALREADY, false);
    }

    public static void setAlreadyBoarded(Context context, boolean s) {
        writeBoolean(context, KEY_ALREADY, s);
    }

    public static void setBlueBack(Context context, boolean blueBack) {
        writeBoolean(context, KEY_BLUE_ERROR, blueBack);
    }

    public static boolean getBlueBack(Context context) {
        return readBoolean(context, KEY_BLUE_ERROR, false);
    }

    public static void setBlueBackTwo(Context context, boolean blueBack) {
        writeBoolean(context, KEY_BLUE_ERROR_TWO, blueBack);
    }

    public static boolean getBlueBackTwo(Context context) {
        return readBoolean(context, KEY_BLUE_ERROR_TWO, false);
    }

    /**
     * Defaults to an empty string rather than null. A written null also reads back as "", so
     * callers get a non-null String either way.
     */
    public static String getPhoneNumber(Context context) {
        return read(context, KEY_PHONE_NUMBER, "");
    }

    public static void setPhoneNumber(Context context, String s) {
        write(context, KEY_PHONE_NUMBER, s);
    }

    public static String getSimCardId(Context context) {
        return read(context, KEY_SIM_CARD_ID, "");
    }

    public static void setSimCardId(Context context, String s) {
        write(context, KEY_SIM_CARD_ID, s);
    }

    public static String getImeiNumber(Context context) {
        return read(context, KEY_IMEI_NUMBER, "");
    }

    public static void setImeiNumber(Context context, String s) {
        write(context, KEY_IMEI_NUMBER, s);
    }

    /**
     * Uses a literal key that has no constant. Any other code that reads or writes "key_service"
     * shares this flag.
     */
    public static void setIsLoading(Context context, boolean b) {
        writeBoolean(context, "key_service", b);
    }

    public static boolean getIsLoading(Context context) {
        return readBoolean(context, "key_service", false);
    }

    public static String getImage(Context context) {
        return read(context, KEY_IMAGE, null);
    }

    public static void setImage(Context context, String str) {
        write(context, KEY_IMAGE, str);
    }

    /**
     * Returns a fixed built-in string until setEndURL stores a value.
     */
    public static String getEndURL(Context context) {
        return read(context, KEY_END_URL, "591d298b1100007107825122");
    }

    public static void setEndURL(Context context, String str) {
        write(context, KEY_END_URL, str);
    }

    public static void setLng(Context context, String str) {
        write(context, KEY_LONG, str);
    }

    /**
     * Longitude and latitude are both kept as text and default to "0.0". Callers must parse them
     * to get numbers.
     */
    public static String getLng(Context context) {
        return read(context, KEY_LONG, "0.0");
    }

    public static void setLat(Context context, String str) {
        write(context, KEY_LAT, str);
    }

    public static String getLat(Context context) {
        return read(context, KEY_LAT, "0.0");
    }

    public static void setFromList(Context context, boolean b) {
        writeBoolean(context, KEY_FROM_LIST, b);
    }

    public static boolean getFromList(Context context) {
        return readBoolean(context, KEY_FROM_LIST, false);
    }

    public static void setHasUpload(Context context, boolean b) {
        writeBoolean(context, KEY_UPLOAD, b);
    }

    public static boolean getHasUpload(Context context) {
        return readBoolean(context, KEY_UPLOAD, false);
    }

    public static void setStatusHeight(Context context, int h) {
        writeInt(context, KEY_HEIGHT, h);
    }

    /**
     * Defaults to 30 and shares no storage with getStatusBarHeight.
     */
    public static int getStatusHeight(Context context) {
        return readInt(context, KEY_HEIGHT, 30);
    }

    public static void setBuilder(Context context, boolean b) {
        writeBoolean(context, KEY_BUILDER, b);
    }

    public static boolean getBuilder(Context context) {
        return readBoolean(context, KEY_BUILDER, false);
    }

    public static void setIsViewOnly(Context context, boolean b) {
        writeBoolean(context, KEY_VIEW_ONLY, b);
    }

    public static boolean getIsViewOnly(Context context) {
        return readBoolean(context, KEY_VIEW_ONLY, false);
    }

    public static void setIsLoaded(Context context, boolean b) {
        writeBoolean(context, KEY_ALREADY_LOADED, b);
    }

    public static boolean getIsLoaded(Context context) {
        return readBoolean(context, KEY_ALREADY_LOADED, false);
    }


    public static String getVersionName(Context context) {
        return read(context, KEY_VERSION_NAME, null);
    }

    public static void setVersionName(Context context, String str) {
        write(context, KEY_VERSION_NAME, str);
    }

    public static String getCurrentLogFile(Context context) {
        return read(context, KEY_CURRENT_LOG_FILE, null);
    }

    public static void setKeyCurrentLogFile(Context context, String str) {
        write(context, KEY_CURRENT_LOG_FILE, str);
    }

    public static void setIsDeleteDb(Context context, boolean b) {
        writeBoolean(context, KEY_IS_DELETE_DB, b);
    }

    /**
     * Defaults to true, so this reports true on a fresh install until setIsDeleteDb(false) is
     * stored.
     */
    public static boolean isDeleteDb(Context context) {
        return readBoolean(context, KEY_IS_DELETE_DB, true);
    }

    public static void setHasShowcaseDB(Context context, boolean b) {
        writeBoolean(context, KEY_HAS_SHOWCASE_DB, b);
    }

    /**
     * ShowCaseView.loadShowCase checks this flag first and does nothing while it is false, which
     * is the default.
     */
    public static boolean hasShowcaseDb(Context context) {
        return readBoolean(context, KEY_HAS_SHOWCASE_DB, false);
    }

    /**
     * Returns null until setVenderName writes the procedure_vendorname key.
     */
    public static String getVenderName(Context context) {
        return read(context, KEY_VENDOR_NAME, null);
    }

    public static void setVenderName(Context context, String str) {
        write(context, KEY_VENDOR_NAME, str);
    }

    public static void setIsOngoing(Context context, boolean b) {
        writeBoolean(context, KEY_IS_ONGOING, b);
    }

    public static boolean isOngoing(Context context) {
        return readBoolean(context, KEY_IS_ONGOING, false);
    }

    /**
     * Reads the same key that setIsGoingCounter writes, and returns 0 when no count is stored.
     */
    public static Integer getIsCheckCounter(Context context) {
        return readInt(context, KEY_IS_GOING_COUNTER, 0);
    }

    /**
     * The Integer is unboxed for writeInt, so null throws NullPointerException.
     */
    public static void setIsGoingCounter(Context context, Integer counter) {
        writeInt(context, KEY_IS_GOING_COUNTER, counter);
    }

    /**
     * Defaults to false until setHasRoleStationDb(true) is stored.
     */
    public static void setHasRoleStationDb(Context context, boolean b) {
        writeBoolean(context, KEY_HAS_ROLESTATION_DB, b);
    }

    public static boolean getHasRoleStationDb(Context context) {
        return readBoolean(context, KEY_HAS_ROLESTATION_DB, false);
    }

    public static String getBluetoothName(Context context) {
        return read(context, KEY_BLUETOOTH_NAME, "");
    }

    public static void setBlueToothName(Context context, String s) {
        write(context, KEY_BLUETOOTH_NAME, s);
    }

    /**
     * Defaults to an empty string, and setBlueToothPassword overwrites the whole value.
     */
    public static String getBluetoothPassword(Context context) {
        return read(context, KEY_BLUETOOTH_PASSWORD, "");
    }

    public static void setBlueToothPassword(Context context, String s) {
        write(context, KEY_BLUETOOTH_PASSWORD, s);
    }

    public static void setForceIncludeJCStatus(Context context, boolean b) {
        writeBoolean(context, KEY_JOB_CARD_STATUS, b);
    }


    public static boolean getForceIncludeJCStatus(Context context) {
        return readBoolean(context, KEY_JOB_CARD_STATUS, false);
    }

    public static void setGlideSignatureTime(Context context, long time) {
        writeLong(context, KEY_GLIDE_SIGNATURE_TIME, time);
    }

    /**
     * Kept as a long and returns 0 when no time has been stored.
     */
    public static long getGlideSignatureTime(Context context) {
        return readLong(context, KEY_GLIDE_SIGNATURE_TIME, 0);
    }

    public static void setIsComingFromJCB(Context context, boolean b) {
        writeBoolean(context, KEY_IS_COMING_FROM_JCB, b);
    }


    public static boolean getIsComingFromJCB(Context context) {
        // Defaults to false until setIsComingFromJCB(true) is stored.
        return readBoolean(context, KEY_IS_COMING_FROM_JCB, false);
    }

    public static void setKeyLangCode(Context context, String s) {
        write(context, KEY_LANG_CODE, s);
    }

    /**
     * Defaults to "en" when no code has been stored.
     */
    public static String getKeyLangCode(Context context) {
        return read(context, KEY_LANG_CODE, "en");
    }

    public static void setIsVideoSnapShot(Context context, boolean b) {
        writeBoolean(context, KEY_IS_VIDEO_SNAP_SHOT, b);
    }


    public static boolean getIsVideoSnapShot(Context context) {
        return readBoolean(context, KEY_IS_VIDEO_SNAP_SHOT, false);
    }

    /**
     * Reads the charge_type key and returns null until setLastSavedType writes it.
     */
    public static String getLastSavedType(Context context) {
        return read(context, KEY_CHARGE_TYPE, null);
    }

    public static void setLastSavedType(Context context, String str) {
        write(context, KEY_CHARGE_TYPE, str);
    }

}
