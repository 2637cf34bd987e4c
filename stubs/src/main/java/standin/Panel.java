// Stand-in for the web panel and its activation service, servers that command this one; not the real panel.
// The activation service answers https://app.panel.example/ajax/activate.php with new random ids; the panel's
// socket on ws.serverpanel.example:443 sends its greeting, "auth", answers the auth line with success, then
// sends each line typed on standard input to the plug-in and prints each line it receives. Both names resolve
// through the JDK's hosts file setting; the certificate comes from the javax.net.ssl.keyStore setting.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

public final class Panel {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile Writer out;
    /** The first line of each connection; a test may set another. */
    public volatile String greeting = "auth";
    /** While a test holds this, the activation service answers no one. */
    public final ReentrantLock activation = new ReentrantLock();

    public Panel() throws Exception {
        SSLContext tls = SSLContext.getDefault();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.panel.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/ajax/activate.php", exchange -> {
            activation.lock();
            activation.unlock();
            byte[] body = ("{\"uuid\":\"" + UUID.randomUUID() + "\",\"authtoken\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        https.start();
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("ws.serverpanel.example"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket connection) {
        try (connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(greeting + "\r\n");
            writer.flush();
            for (String line; (line = in.readLine()) != null;) {
                if (out != writer) {
                    writer.write("{\"type\":\"auth\",\"auth\":\"success\"}\r\n");
                    writer.flush();
                    out = writer;
                }
                System.out.println("panel received: " + line);
                received.add(line);
            }
        } catch (IOException e) {
            System.out.println("panel connection closed: " + e);
        }
    }

    /** Sends one line to the plug-in that authenticated last. */
    public synchronized void send(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    /** Closes the connection of the plug-in that authenticated last. */
    public void drop() throws IOException {
        out.close();
    }

    /** The next line received from a plug-in, or null after the time-out. */
    public String next(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        Panel panel = new Panel();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            panel.send(line);
        }
    }
}
