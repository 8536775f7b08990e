package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stands in for the network route to the outside incoming-webhook service: an HTTP proxy on
 * 127.0.0.1 that answers CONNECT, ends the TLS with the stand-in's own certificate for the
 * webhook host (stubs/server/webhook-tls.p12) and passes the requests on to the stand-in server
 * (WebhookApi). A run sends the app's https there with the JVM settings https.proxyHost and
 * https.proxyPort, and trusts the certificate with javax.net.ssl.trustStore
 * (stubs/server/webhook-trust.p12, password "standin").
 */
final class WebhookTunnel {

    static final String KEY_STORE = "stubs/server/webhook-tls.p12";
    static final String TRUST_STORE = "stubs/server/webhook-trust.p12";
    static final String PASSWORD = "standin";

    private final ServerSocket listener;
    private final SSLContext tls;
    private final int target;

    WebhookTunnel(int port, int target) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        this.target = target;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "webhook-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread connection = new Thread(() -> tunnel(client), "webhook-tunnel-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:port -> 200, then TLS as that host, and the plain requests to the stand-in server. */
    private void tunnel(Socket client) {
        try (Socket socket = client) {
            String head = readHead(socket.getInputStream());
            String[] request = head.split("\r\n", 2)[0].split(" ");
            OutputStream out = socket.getOutputStream();
            if (request.length < 2 || !"CONNECT".equals(request[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String host = request[1].split(":")[0];
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), false);
                 Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
                secure.setUseClientMode(false);
                secure.startHandshake();
                Thread back = new Thread(() -> pipe(server, secure), "webhook-tunnel-back");
                back.setDaemon(true);
                back.start();
                pipe(secure, server);
                back.join();
            }
        } catch (Exception e) {
            // the app closed the connection or the handshake failed: the call fails on its side
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
            // one side closed (a TLS socket closes as a whole)
        }
    }
}
