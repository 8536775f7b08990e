package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import co.quanetro.apputils.Preferences;
import standin.StandInServer;
import standinble.StandInBleDevice;

/**
 * Stands in for the Android system that hosts the app under Robolectric: it starts the activities
 * the app asks for (explicitly or by intent filter), finishes them, hands back results, answers the
 * permission dialog and lets time pass, and it performs a user's taps, typing and Back presses on
 * what is shown. Used by AppHost (the start command) and by the tests.
 */
public class Device {

    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode = -1;
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final List<Intent> unhandled = new ArrayList<>();
    private Application app;
    private String lastToast;

    private StandInServer standIn;

    /**
     * Points the app at the stand-in server (the given base URL, or one started in this process
     * when it is null or empty) and launches the manifest's MAIN/LAUNCHER activity.
     */
    public static Device launch(String server) throws Exception {
        Device device = create(server);
        device.launchApp();
        return device;
    }

    /** A switched-on phone with the app installed and pointed at the stand-in server, not started. */
    public static Device create(String server) throws Exception {
        Device device = new Device();
        device.app = RuntimeEnvironment.getApplication();
        newProcess();
        device.switchOn();
        if (server == null || server.isEmpty()) {
            device.standIn = new StandInServer();
            server = "http://127.0.0.1:" + device.standIn.start(0) + "/";
            // The outside webhook service is reached through the stand-in's route: the settings
            // a run gives the JVM (see StandInServer.main).
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(device.standIn.webhookProxyPort()));
            System.setProperty("javax.net.ssl.trustStore", "stubs/server/webhook-trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        }
        if (!server.endsWith("/")) {
            server += "/";
        }
        Preferences.setBaseUrl(device.app, server + "ServerSerialTool/api/startsession/");
        device.server = server;
        StandInBleDevice.fromSettings();
        StandInFusedLocation.reset();
        return device;
    }

    /** Starts the app from its launcher entry, as a tap on its icon does. */
    public void launchApp() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(100);
    }

    /** The user grants every permission the app declares (as in the system's app settings). */
    public void grantAllPermissions() throws Exception {
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(declared);
    }

    /**
     * From a new install with every permission granted: launches the app, skips onboarding, logs in
     * through the login screen and waits for the dashboard.
     */
    public static Device signIn(String user, String password) throws Exception {
        Device device = create(null);
        device.grantAllPermissions();
        device.launchApp();
        device.waitFor(() -> device.view("btn_skip") != null, 8000);
        device.perform("tap Skip");
        device.perform("tap btnStart");
        device.perform("type edtUsername " + user);
        device.perform("type edtPassword " + password);
        device.perform("tap btnLogin");
        device.waitFor(() -> device.top() != null && device.top().getClass().getSimpleName().equals("LauncherActivity"), 8000);
        device.settle(2000);
        return device;
    }

    public StandInServer standIn() {
        return standIn;
    }

    private String server;

    /**
     * The state of a phone in use: the runtime names itself as Android's does (libraries such as
     * Retrofit then hand their results to the main thread), Wi-Fi, mobile data and Bluetooth are on
     * and the network is connected.
     */
    private void switchOn() {
        System.setProperty("java.vm.name", "Dalvik");
        // The app runs in its default process, named after its package.
        app.getApplicationInfo().processName = app.getPackageName();
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getPackageName());
        ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        android.telephony.TelephonyManager telephony = app.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(android.telephony.SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        // Any sound the app plays (a scanner's beep) is a short clip that plays through.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The display's vsync comes as time passes, one frame per frame interval, as on a phone:
        // a screen that lays itself out again on every frame then keeps drawing without holding
        // the clock (unpaused, each requested frame moved the clock on at once).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        connect();
    }

    /**
     * A new process of the app: what it keeps in static fields (the WorkManager instance, the
     * ownCloud client, the webhook clients) is gone, as after the phone starts or when Android
     * ended the app.
     */
    private static void newProcess() {
        try {
            Class<?> impl = Class.forName("androidx.work.impl.WorkManagerImpl");
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                java.lang.reflect.Field field = impl.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String name : new String[]{"webhookInterface", "webhookInterfaceLogs"}) {
                java.lang.reflect.Field field = com.quanetro.procedures.restservices.RestClient.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.quanetro.procedures.utilities.OwnCloudClientManager.setClientNull();
        com.quanetro.procedures.restservices.RestClient.destroyOwncloudClient();
    }

    /**
     * The default network is connected with validated internet (what WorkManager's network
     * constraint reads), and the app's network callbacks hear of it.
     */
    private void connect() {
        android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.Network network = manager.getActiveNetwork();
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (android.net.ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /**
     * The phone restarts: the app's process ends (its screens, its running work and the messages
     * it had queued), the next one starts fresh, and the system sends BOOT_COMPLETED. Storage
     * (database, files, preferences) stays.
     */
    public void reboot() throws Exception {
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        endProcess();
        newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(100);
    }

    /**
     * The user closes the app when it is open (its screens and its process end) and starts it again
     * from its launcher; its stored preferences, database and files stay. With no screen open (after
     * Back on the last one, or a reboot) the running process is kept, as a tap on the icon does.
     */
    public void relaunch() throws Exception {
        if (!stack.isEmpty()) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
            endProcess();
            newProcess();
        }
        launchApp();
    }

    /**
     * The app's process ends: its work stops, and what its threads still hand to the main thread
     * in the next moment is lost with it (the main looper's queue is dropped).
     */
    private void endProcess() throws Exception {
        for (android.app.job.JobService service : jobServices.values()) {
            service.onDestroy();
        }
        jobServices.clear();
        startedJobs.clear();
        androidx.work.WorkManager.getInstance(app).cancelAllWork().getResult().get();
        // its upload worker no longer hears the event bus
        java.lang.reflect.Field listening = com.quanetro.procedures.services.workers.ForegroundWorker.class.getDeclaredField("subscribe");
        listening.setAccessible(true);
        if (listening.get(null) != null) {
            ((rx.Subscription) listening.get(null)).unsubscribe();
        }
        Thread.sleep(1000);
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
    }

    public String server() {
        return server;
    }

    private android.net.NetworkInfo activeNetwork;

    /**
     * Wi-Fi and mobile data switched off (no active network) or on again, as the app's checks read
     * them (ConnectivityManager, WifiManager, TelephonyManager); the system then tells the app's
     * network callbacks and broadcasts the change.
     */
    public void network(boolean on) {
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        if (!on && connectivity.getActiveNetworkInfo() != null) {
            activeNetwork = connectivity.getActiveNetworkInfo();
            android.net.Network lost = connectivity.getActiveNetwork();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            for (android.net.ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onLost(lost);
            }
        } else if (on && activeNetwork != null) {
            shadowOf(connectivity).setActiveNetworkInfo(activeNetwork);
        }
        ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDataEnabled(on);
        if (on) {
            connect();
        }
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The foreground activity, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Performs one action line (see AppHost) and lets the app settle. */
    public void perform(String line) throws Exception {
        act(line);
    }

    /** Lets time pass until the check holds or the time is up; true if it held. */
    public boolean waitFor(java.util.function.BooleanSupplier check, long millis) throws Exception {
        for (long done = 0; done < millis; done += 100) {
            if (check.getAsBoolean()) {
                return true;
            }
            settle(100);
        }
        return check.getAsBoolean();
    }

    /** The view with the given id name shown in the foreground windows, or null. */
    public View view(String idName) {
        return findById(idName, View::isShown);
    }

    /**
     * The user swipes over the list with this id, one view height at a time, until the view of
     * that id name or text is on the screen: down to the list's end, then back up.
     */
    public void scrollTo(String listId, String target) throws Exception {
        View list = findById(listId);
        for (int direction : new int[]{1, -1}) {
            for (int swipes = 0; swipes < 10 && findById(target) == null && findText(target, Device::onScreen) == null
                    && scroller(list, direction) != null; swipes++) {
                swipe(list, direction);
            }
        }
    }

    /**
     * A swipe over the view: what scrolls under the finger (the view, or else the nearest view
     * around it that can scroll that way) moves its content by its own height, down (1) or back
     * up (-1).
     */
    private void swipe(View view, int direction) throws Exception {
        View scroller = scroller(view, direction);
        if (scroller instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) scroller).scrollListBy(direction * scroller.getHeight());
        } else if (scroller != null) {
            scroller.scrollBy(0, direction * scroller.getHeight());
        }
        settle(300);
    }

    private static View scroller(View view, int direction) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.canScrollVertically(direction)) {
                return at;
            }
        }
        return null;
    }

    /** True if a view of the foreground windows shows exactly this text. */
    public boolean shows(String text) {
        for (View root : windows()) {
            if (find(root, v -> v instanceof TextView && v.isShown()
                    && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) != null) {
                return true;
            }
        }
        return false;
    }

    /** What the app asked to open that no app on this phone handles (browser, mail, store), oldest first. */
    public List<Intent> unhandledIntents() {
        return unhandled;
    }

    /**
     * Closes every activity, ends the app's background work (the phone is switched off) and stops
     * the stand-in server this device started.
     */
    public void close() {
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        try {
            endProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    private void act(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "tap":
                tap(line.substring(4).trim());
                settle(300);
                break;
            case "type": {
                // a field shown off the screen is reached too (a phone scrolls to it as it takes the focus)
                View view = findById(parts[1]) != null ? findById(parts[1]) : view(parts[1]);
                if (!(view instanceof TextView)) {
                    throw new IllegalArgumentException("no text field " + parts[1]);
                }
                view.requestFocus();
                ((TextView) view).setText(parts.length > 2 ? parts[2] : "");
                settle(100);
                break;
            }
            case "enter": {
                // The keyboard's action key (Search, Done, Go, ...) pressed in a text field.
                View view = findById(parts[1]) != null ? findById(parts[1]) : view(parts[1]);
                if (!(view instanceof TextView)) {
                    throw new IllegalArgumentException("no text field " + parts[1]);
                }
                int action = ((TextView) view).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                ((TextView) view).onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
                settle(300);
                break;
            }
            case "scroll": {
                // A swipe up over the view: its content moves down by one view height.
                View view = findById(parts[1]);
                if (view == null) {
                    throw new IllegalArgumentException("nothing shown as " + parts[1]);
                }
                swipe(view, 1);
                break;
            }
            case "scan":
                scan(line.substring(4).trim());
                settle(300);
                break;
            case "picture":
                picture();
                settle(300);
                break;
            case "record":
                record();
                settle(300);
                break;
            case "location":
                // location <latitude> <longitude>: the phone's position, as its GPS reports it
                StandInFusedLocation.fix(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                settle(300);
                break;
            case "drag": {
                // drag <handle id> <text in the row> -> <text where the row is dropped>
                String[] ends = parts.length > 2 ? parts[2].split("\\s*->\\s*", 2) : new String[0];
                if (ends.length < 2) {
                    throw new IllegalArgumentException("drag <handle id> <from text> -> <to text>");
                }
                drag(parts[1], ends[0].trim(), ends[1].trim());
                break;
            }
            case "back":
                back();
                settle(300);
                break;
            case "pick":
                // pick <number picker id> <value>
                pick(parts[1], parts[2]);
                settle(300);
                break;
            case "relaunch":
                relaunch();
                break;
            case "reboot":
                reboot();
                break;
            case "wait":
                settle(Long.parseLong(parts[1]));
                break;
            case "allow":
            case "deny":
                answerPermissions(parts[0].equals("allow"));
                settle(300);
                break;
            case "screenshot":
                screenshot(parts[1]);
                break;
            case "network":
                // network off / network on
                network(parts.length > 1 && parts[1].equals("on"));
                settle(300);
                break;
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    // ---- the system's part: activities, results, time ----

    public void start(Intent intent, int requestCode) throws Exception {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            System.out.println("! no activity for " + intent);
            unhandled.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            Screen top = stack.peek();
            top.controller.pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
        intent.setClassName(info.packageName, info.name);
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        stack.push(screen);
        screen.controller.setup();
    }

    private ActivityInfo resolve(Intent intent) {
        if (intent.getComponent() != null) {
            try {
                return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo;
    }

    /** Runs the main looper for the given time, in real time too, so that network replies arrive. */
    public void settle(long millis) throws Exception {
        long step = 20;
        for (long done = 0; done <= millis; done += step) {
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            transitions();
            runJobs();
            Thread.sleep(step);
        }
        shadowOf(Looper.getMainLooper()).idle();
        transitions();
    }

    /** Starts what the app asked for and removes what it finished. */
    private void transitions() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            if (stack.isEmpty()) {
                return;
            }
            Screen top = stack.peek();
            ShadowActivity shadow = shadowOf(top.controller.get());
            // Robolectric notes each start in both lists, and gives the latest first: the one
            // taken from the other is dropped too, or the activity would be started twice, and
            // what the app asked for since the last look is started in the order it asked.
            Deque<ShadowActivity.IntentForResult> asked = new ArrayDeque<>();
            while (true) {
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                Intent fromApp = shadowOf(app).getNextStartedActivity();
                if (next == null && fromApp != null) {
                    next = new ShadowActivity.IntentForResult(fromApp, -1, null);
                }
                if (next == null) {
                    break;
                }
                asked.push(next);
            }
            if (!asked.isEmpty()) {
                boolean finishing = top.controller.get().isFinishing();
                for (ShadowActivity.IntentForResult next : asked) {
                    start(next.intent, next.requestCode);
                }
                if (finishing && stack.contains(top)) {
                    finish(top, false);
                }
                changed = true;
            } else if (top.controller.get().isFinishing()) {
                finish(top, true);
                changed = true;
            }
        }
    }

    private final java.util.Map<Integer, android.app.job.JobInfo> startedJobs = new java.util.HashMap<>();
    private final java.util.Map<Integer, android.app.job.JobService> jobServices = new java.util.HashMap<>();
    private final java.util.Map<android.app.job.JobInfo, Long> scheduledAt = new java.util.HashMap<>();

    /**
     * JobScheduler starts the app's scheduled jobs once their delay is over and the network they
     * need is there (a job scheduled again under the same id replaces the running one). WorkManager's
     * jobs are left out: WorkManager runs its work in the app's process itself.
     */
    private void runJobs() throws Exception {
        android.app.job.JobScheduler scheduler = app.getSystemService(android.app.job.JobScheduler.class);
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            long now = android.os.SystemClock.uptimeMillis();
            scheduledAt.putIfAbsent(job, now);
            if (startedJobs.get(job.getId()) == job || job.getService().getClassName().startsWith("androidx.work.")
                    || now - scheduledAt.get(job) < job.getMinLatencyMillis()
                    || (job.getNetworkType() != android.app.job.JobInfo.NETWORK_TYPE_NONE
                    && app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo() == null)) {
                continue;
            }
            android.app.job.JobService replaced = jobServices.remove(job.getId());
            if (replaced != null) {
                replaced.onStopJob(null);
                replaced.onDestroy();
            }
            android.app.job.JobService service = Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(android.app.job.JobService.class));
            startedJobs.put(job.getId(), job);
            if (service.onStartJob(null)) {
                jobServices.put(job.getId(), service);
            } else {
                service.onDestroy();
                scheduler.cancel(job.getId());
            }
        }
    }

    private void finish(Screen screen, boolean resumeBelow) {
        stack.remove(screen);
        Activity activity = screen.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        screen.controller.pause().stop().destroy();
        Screen below = stack.peek();
        if (below == null) {
            return;
        }
        if (screen.requestCode >= 0) {
            shadowOf(below.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (resumeBelow) {
            below.controller.restart().resume();
        }
    }

    private void answerPermissions(boolean allow) {
        Activity activity = stack.peek().controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission request");
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // ---- the user's part ----

    /**
     * Root views of the foreground activity's windows, topmost last: its decor view and the
     * windows (dialogs, pop-ups) added after it.
     */
    private List<View> windows() {
        List<View> result = new ArrayList<>();
        if (stack.isEmpty()) {
            return result;
        }
        View topDecor = stack.peek().controller.get().getWindow().getDecorView();
        boolean above = false;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            above |= view == topDecor;
            if (above && view.isShown()) {
                result.add(view);
            }
        }
        return result;
    }

    /** The view of this id that the user sees (as the print lists it), topmost window first. */
    private View findById(String name) {
        return findById(name, Device::onScreen);
    }

    private View findById(String name, Match shown) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), v -> v.getId() == id && shown.test(v));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A view the user sees: shown, and some of it within the screen (as the print lists it). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private void tap(String target) throws Exception {
        View view = null;
        // a window that has just opened is on the screen after its first frame
        for (int look = 0; look < 2 && view == null; look++) {
            if (look > 0) {
                settle(100);
            }
            view = findById(target) != null ? findById(target) : findText(target, Device::onScreen);
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing shown as " + target);
        }
        if (onTourTarget(view)) {
            touch(view, 0.5f, 0.5f);
            return;
        }
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View
                && !(clickable.getParent() instanceof AdapterView)) {
            clickable = (View) clickable.getParent();
        }
        ViewParent parent = clickable.getParent();
        if (!clickable.isEnabled() || (parent instanceof AdapterView && !((View) parent).isEnabled())) {
            // a disabled view (or list) takes the touch and does nothing, as on a phone
            return;
        }
        if (!clickable.isClickable() && parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            clickable.performClick();
        }
    }

    /** The tour shown over the foreground window (a TapTargetView), or null. */
    private View tour() {
        List<View> roots = windows();
        return roots.isEmpty() ? null : find(roots.get(roots.size() - 1),
                v -> v.isShown() && v.getClass().getName().equals("com.getkeepsafe.taptargetview.TapTargetView"));
    }

    /** Where the tour's current target is, on the screen. */
    private static android.graphics.Rect tourTarget(View tour) {
        try {
            java.lang.reflect.Field target = tour.getClass().getDeclaredField("targetBounds");
            target.setAccessible(true);
            return (android.graphics.Rect) target.get(tour);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True if the tour shown on the screen has its target where this view is: a finger's tap there
     * reaches the tour's overlay, which takes it as a tap on its target. Other taps while a tour
     * is shown reach the view under it.
     */
    private boolean onTourTarget(View view) {
        View tour = tour();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return tour != null && tourTarget(tour).contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /**
     * The user goes through the tour of the screen (shown within 3 s): taps each highlighted target
     * in turn until the tour has ended.
     */
    public void finishTour() throws Exception {
        waitFor(() -> tour() != null, 3000);
        for (int taps = 0; tour() != null && taps < 20; taps++) {
            View tour = tour();
            android.graphics.Rect target = tourTarget(tour);
            int[] window = new int[2];
            tour.getRootView().getLocationOnScreen(window);
            long now = android.os.SystemClock.uptimeMillis();
            tour.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, target.centerX() - window[0], target.centerY() - window[1], 0));
            tour.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, target.centerX() - window[0], target.centerY() - window[1], 0));
            settle(1200);
        }
    }

    /**
     * A finger's tap on the view at the given fraction of its width and height: the view is first
     * scrolled onto the screen (as the user scrolls to it), then the touch goes to its window at
     * that point, so that whatever is shown there takes it.
     */
    private void touch(View view, float across, float down) throws Exception {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle(100);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() * down;
        View window = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The user taps the number picker's lower third (the next value) or its upper third (the one
     * before) until it shows the value.
     */
    private void pick(String id, String value) throws Exception {
        View view = findById(id);
        if (!(view instanceof cn.carbswang.android.numberpickerview.library.NumberPickerView)) {
            throw new IllegalArgumentException("no number picker " + id);
        }
        cn.carbswang.android.numberpickerview.library.NumberPickerView picker = (cn.carbswang.android.numberpickerview.library.NumberPickerView) view;
        for (float third : new float[]{5 / 6f, 1 / 6f}) {
            String before = null;
            while (!value.equals(picker.getContentByCurrValue()) && !picker.getContentByCurrValue().equals(before)) {
                before = picker.getContentByCurrValue();
                touch(picker, 0.5f, third);
                settle(100);
            }
        }
        if (!value.equals(picker.getContentByCurrValue())) {
            throw new IllegalArgumentException("the picker has no value " + value);
        }
    }

    /**
     * The camera of the barcode scanner on screen (zxing-android-embedded) sees a barcode with this
     * text: the decoded result goes to the scanner's result handler, as its decoder thread sends it.
     */
    public void scan(String text) {
        View scanner = null;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0 && scanner == null; i--) {
            scanner = find(roots.get(i), v -> v instanceof com.journeyapps.barcodescanner.BarcodeView && v.isShown());
        }
        if (scanner == null) {
            throw new IllegalArgumentException("no barcode scanner shown");
        }
        try {
            java.lang.reflect.Field field = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultHandler");
            field.setAccessible(true);
            android.os.Handler handler = (android.os.Handler) field.get(scanner);
            com.google.zxing.Result decoded = new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.CODE_128);
            // the camera frame the barcode was read from (a grey NV21 preview frame), which screens
            // show as the scanned image
            byte[] frame = new byte[64 * 48 * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            com.journeyapps.barcodescanner.SourceData source = new com.journeyapps.barcodescanner.SourceData(frame, 64, 48, android.graphics.ImageFormat.NV21, 0);
            source.setCropRect(new android.graphics.Rect(0, 0, 64, 48));
            android.os.Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                    new com.journeyapps.barcodescanner.BarcodeResult(decoded, source)).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera view (CameraView) shown in the foreground windows. */
    private View shownCamera() {
        View camera = null;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0 && camera == null; i--) {
            camera = find(roots.get(i), v -> v instanceof com.otaliastudios.cameraview.CameraView && v.isShown());
        }
        if (camera == null) {
            throw new IllegalArgumentException("no camera shown");
        }
        return camera;
    }

    /**
     * The camera on screen (CameraView) takes a picture: a small JPEG of what it sees goes to the
     * view's listeners through the view's own engine callback, as its engine sends a shot.
     */
    public void picture() throws Exception {
        View camera = shownCamera();
        Bitmap seen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(seen).drawColor(android.graphics.Color.rgb(40, 90, 160));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        seen.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        java.lang.reflect.Constructor<com.otaliastudios.cameraview.PictureResult.Stub> create =
                com.otaliastudios.cameraview.PictureResult.Stub.class.getDeclaredConstructor();
        create.setAccessible(true);
        com.otaliastudios.cameraview.PictureResult.Stub shot = create.newInstance();
        shot.data = jpeg.toByteArray();
        shot.size = new com.otaliastudios.cameraview.size.Size(64, 48);
        shot.format = com.otaliastudios.cameraview.controls.PictureFormat.JPEG;
        shot.facing = com.otaliastudios.cameraview.controls.Facing.BACK;
        java.lang.reflect.Field field = com.otaliastudios.cameraview.CameraView.class.getDeclaredField("mCameraCallbacks");
        field.setAccessible(true);
        Object callbacks = field.get(camera);
        java.lang.reflect.Method dispatch = callbacks.getClass().getMethod("dispatchOnPictureTaken", com.otaliastudios.cameraview.PictureResult.Stub.class);
        dispatch.setAccessible(true);
        dispatch.invoke(callbacks, shot);
    }

    /**
     * The camera on screen starts filming into the video file the app made for it (the newest empty
     * .mp4 of the app's storage): a stand-in recorder takes the place of its engine's, and the video
     * is written when the app stops it (StandInVideoRecorder).
     */
    public void record() throws Exception {
        View camera = shownCamera();
        java.io.File target = null;
        for (java.io.File root : new java.io.File[]{app.getExternalFilesDir(null), app.getFilesDir()}) {
            java.util.Deque<java.io.File> dirs = new ArrayDeque<>();
            dirs.push(root);
            while (!dirs.isEmpty()) {
                java.io.File[] files = dirs.pop().listFiles();
                for (java.io.File file : files == null ? new java.io.File[0] : files) {
                    if (file.isDirectory()) {
                        dirs.push(file);
                    } else if (file.getName().endsWith(".mp4") && file.length() == 0
                            && (target == null || file.lastModified() > target.lastModified())) {
                        target = file;
                    }
                }
            }
        }
        if (target == null) {
            throw new IllegalStateException("the app made no video file to record into");
        }
        java.lang.reflect.Field field = com.otaliastudios.cameraview.CameraView.class.getDeclaredField("mCameraEngine");
        field.setAccessible(true);
        Object engine = field.get(camera);
        com.otaliastudios.cameraview.video.StandInVideoRecorder recorder = new com.otaliastudios.cameraview.video.StandInVideoRecorder(
                (com.otaliastudios.cameraview.video.VideoRecorder.VideoResultListener) engine, target);
        java.lang.reflect.Field recording = com.otaliastudios.cameraview.engine.CameraBaseEngine.class.getDeclaredField("mVideoRecorder");
        recording.setAccessible(true);
        recording.set(engine, recorder);
        java.lang.reflect.Constructor<com.otaliastudios.cameraview.VideoResult.Stub> create =
                com.otaliastudios.cameraview.VideoResult.Stub.class.getDeclaredConstructor();
        create.setAccessible(true);
        com.otaliastudios.cameraview.VideoResult.Stub video = create.newInstance();
        video.file = target;
        video.size = new com.otaliastudios.cameraview.size.Size(720, 480);
        video.facing = com.otaliastudios.cameraview.controls.Facing.BACK;
        recorder.start(video);
    }

    /**
     * A finger's drag: presses the handle (the view of this id in the row that shows fromText),
     * holds it for a long press, moves it to where toText is shown and lifts. The touches go to the
     * activity's own views, as taps do, under any overlay such as a showcase.
     */
    public void drag(String handleId, String fromText, String toText) throws Exception {
        View from = findText(fromText, View::isShown);
        View to = findText(toText, View::isShown);
        int id = app.getResources().getIdentifier(handleId, "id", app.getPackageName());
        View handle = null;
        for (View row = from; handle == null && row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            handle = find(row, v -> v.getId() == id && v.isShown());
        }
        if (handle == null || to == null) {
            throw new IllegalArgumentException("nothing to drag from " + fromText + " to " + toText);
        }
        View content = top().findViewById(android.R.id.content);
        int[] origin = new int[2];
        int[] start = new int[2];
        int[] end = new int[2];
        content.getLocationInWindow(origin);
        handle.getLocationInWindow(start);
        to.getLocationInWindow(end);
        float x = start[0] - origin[0] + handle.getWidth() / 2f;
        float y = start[1] - origin[1] + handle.getHeight() / 2f;
        float endY = end[1] - origin[1] + to.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(android.view.ViewConfiguration.getLongPressTimeout() + 100);
        for (int step = 1; step <= 10; step++) {
            content.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (endY - y) * step / 10, 0));
            settle(20);
        }
        content.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        settle(500);
    }

    private View findText(String text, Match shown) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), v -> v instanceof TextView && shown.test(v)
                    && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void back() {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        if (window == stack.peek().controller.get().getWindow().getDecorView()) {
            stack.peek().controller.get().onBackPressed();
        } else {
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        }
    }

    private interface Match {
        boolean test(View view);
    }

    private static View find(View view, Match match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screenshot(String file) throws Exception {
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }

    // ---- output ----

    public void print(String action) {
        System.out.println("> " + action);
        if (stack.isEmpty()) {
            System.out.println("  (no activity)");
            return;
        }
        System.out.println("  " + stack.peek().controller.get().getClass().getName());
        for (View root : windows()) {
            printViews(root, "    ");
        }
        View tour = tour();
        if (tour != null) {
            try {
                java.lang.reflect.Field title = tour.getClass().getDeclaredField("title");
                title.setAccessible(true);
                System.out.println("    tour: " + title.get(tour) + " (tap the view it shows)");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("    toast: " + toast);
        }
        lastToast = toast;
        ShadowActivity.PermissionsRequest request = shadowOf(stack.peek().controller.get()).getLastRequestedPermission();
        if (request != null) {
            boolean pending = false;
            for (String permission : request.requestedPermissions) {
                pending |= app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            }
            if (pending) {
                System.out.println("    permission dialog: " + String.join(", ", request.requestedPermissions));
            }
        }
    }

    private void printViews(View view, String indent) {
        if (!onScreen(view)) {
            return;
        }
        String name = null;
        if (view.getId() != View.NO_ID) {
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                // an id made in code
            }
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ').trim()
                : view instanceof cn.carbswang.android.numberpickerview.library.NumberPickerView
                ? ((cn.carbswang.android.numberpickerview.library.NumberPickerView) view).getContentByCurrValue() : "";
        if (name != null || !text.isEmpty()) {
            System.out.println(indent + (name != null ? "#" + name + " " : "") + view.getClass().getSimpleName()
                    + (text.isEmpty() && !(view instanceof EditText) ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
