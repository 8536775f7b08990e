package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend (REST API, website files, ownCloud file server): one plain HTTP
 * server on 127.0.0.1 holding all data in memory, seeded from stubs/server/seed.json,
 * seed-devices.json and seed-jobs.json.
 * In-process: {@code int port = new StandInServer().start(0); ... stop();}
 */
public class StandInServer {

    public static final String SEED_FILE = "stubs/server/seed.json";
    public static final String DEVICE_SEED_FILE = "stubs/server/seed-devices.json";

    private HttpServer server;
    private Store store;
    /** What the app sent to the log collector. */
    LogsApi logs;
    private ExecutorService executor;
    private Router router;
    private JobStore jobs;
    private int port;
    private WebhookApi webhooks;
    private WebhookTunnel webhookTunnel;

    /** Starts on the given port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        store = Store.load(Paths.get(SEED_FILE));
        Store devices = Store.load(Paths.get(DEVICE_SEED_FILE));

        // Every area of endpoints is registered here.
        router = new Router();
        new AccountApi(store).register(router);
        new DashboardApi(store).register(router);
        OwnCloud ownCloud = new OwnCloud(store);
        ownCloud.register(router);
        new Icons().register(router);
        new RemoteSupportApi(store).register(router);
        new ChargerApi(store, devices).register(router);
        new SimApi(store, devices).register(router);
        new PingApi(devices).register(router);
        jobs = JobStore.load(Paths.get(JobStore.SEED_FILE), store, ownCloud);
        new JobCardApi(store, jobs).register(router);
        new TemplateApi(store, jobs).register(router);
        new CustomerApi(store, jobs).register(router);
        new AccessKeyApi(store).register(router);
        logs = new LogsApi();
        logs.register(router);
        webhooks = new WebhookApi();
        webhooks.register(router);

        return listen(port);
    }

    /** The port of the route to the stand-in webhook service (an HTTP proxy answering CONNECT). */
    public int webhookProxyPort() {
        return webhookTunnel.port();
    }

    /** A copy of what the webhook service received: [{Host, Path, Message}]. */
    public JsonArray receivedWebhooks() {
        synchronized (webhooks.received) {
            return webhooks.received.deepCopy();
        }
    }

    /** Starts again after stop, on the same port, with the data it held. */
    public void resume() throws IOException {
        listen(port);
    }

    private int listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", router);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        try {
            webhookTunnel = new WebhookTunnel(webhookTunnel != null ? webhookTunnel.port() : 0, this.port);
        } catch (Exception e) {
            throw new IOException("webhook tunnel", e);
        }
        return this.port;
    }

    /** A copy of the assigned job card with this id (its registered Url, HtmlUrl and JobStatus), else null. */
    public JsonObject jobCard(int id) {
        return jobs.cardCopy(id);
    }

    /** The data held (seed.json and its changes since), which tests change as the backend's staff would. */
    public JsonObject data() {
        return store.seed;
    }

    /** A copy of the app-log rows that UploadLogs received. */
    public JsonArray receivedLogs() {
        synchronized (logs.logs) {
            return logs.logs.deepCopy();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            webhookTunnel.stop();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer standIn = new StandInServer();
        int bound = standIn.start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + bound + "/");
        System.out.println("Webhook route: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + standIn.webhookProxyPort()
                + " -Djavax.net.ssl.trustStore=" + WebhookTunnel.TRUST_STORE + " -Djavax.net.ssl.trustStorePassword=" + WebhookTunnel.PASSWORD);
    }
}
