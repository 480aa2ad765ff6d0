// Stand-in for the IM server the client talks to (there is no served one for its protocol): a
// small working server on loopback, over HTTP POST and over the SMS link of
// org.microemu.cldc.sms.Connection. Run: java imstub.ImServer [httpPort [usersFile]].
package imstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP: each POST body is a request (several may be joined by '&'); the response body holds the
 * replies and the pushes due for that session, joined by '&', or nothing. SMS link: a TCP
 * connection per phone carrying frames of a two-byte big-endian length and at most 128 payload
 * bytes; a request split into lettered parts is joined, and replies and pushes longer than 128
 * bytes are split the same way. The link identifies the phone: replies go back over it, and so
 * do pushes for a session logged in (or last heard from) over it.
 */
public final class ImServer {
    private final int httpPort, smsPort;
    private final String usersFile;
    private final ImState state = new ImState();
    private final Set<SmsLink> links = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private ServerSocket sms;
    private volatile boolean verbose;

    /** Ports 0 pick free ones; the users file holds "userid password" lines. */
    public ImServer(int httpPort, int smsPort, String usersFile) {
        this.httpPort = httpPort;
        this.smsPort = smsPort;
        this.usersFile = usersFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        ImServer server = new ImServer(port, port + 1, args.length > 1 ? args[1] : "stubs/users.txt");
        server.setVerbose(true);
        server.start();
        System.out.println("IM stub server: HTTP http://127.0.0.1:" + server.getHttpPort()
                + "/, SMS link 127.0.0.1:" + server.getSmsPort());
    }

    /** Logs every request, reply and push to standard output. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public synchronized void start() throws IOException {
        state.loadUsers(Paths.get(usersFile));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        sms = new ServerSocket();
        sms.setReuseAddress(true);
        sms.bind(new InetSocketAddress(loopback, smsPort));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        Thread accept = new Thread(this::acceptLinks, "imstub-sms-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        try {
            if (sms != null) sms.close();
        } catch (IOException e) {
            // already closed
        }
        for (SmsLink l : links) l.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSmsPort() {
        return sms.getLocalPort();
    }

    private void log(String what, String text) {
        if (verbose) System.out.println(what + " " + text);
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = new byte[0];
            int code = 405;
            if ("POST".equals(ex.getRequestMethod())) {
                String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                log("http <-", request);
                String reply = String.join("&", state.handle(request, null));
                if (!reply.isEmpty()) log("http ->", reply);
                body = reply.getBytes(StandardCharsets.UTF_8);
                code = 200;
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.sms; charset=utf-8");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) all.write(buf, 0, n);
        return all.toByteArray();
    }

    // ---- SMS link

    private void acceptLinks() {
        while (!sms.isClosed()) {
            try {
                SmsLink link = new SmsLink(sms.accept());
                links.add(link);
                Thread t = new Thread(() -> serveLink(link), "imstub-sms-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serveLink(SmsLink link) {
        Map<String, String[]> partial = new HashMap<String, String[]>();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(link.socket.getInputStream()));
            while (true) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (payload.length > Wire.SMS_MAX) {
                    log("sms <- dropped, over 128 bytes:", String.valueOf(payload.length));
                    continue;
                }
                int n = payload.length;
                while (n > 0 && payload[n - 1] == 0) n--;
                String text = new String(payload, 0, n, StandardCharsets.UTF_8);
                log("sms <-", text);
                String request = Wire.joinParts(partial, text);
                if (request == null) continue;
                List<String> replies = state.handle(request, link);
                for (String r : replies) link.send(r);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            link.close();
            links.remove(link);
            state.linkClosed(link);
        }
    }

    private final class SmsLink implements ImState.Link {
        final Socket socket;
        final DataOutputStream out;

        SmsLink(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public synchronized boolean send(String message) {
            if (socket.isClosed()) return false;
            List<byte[]> parts;
            try {
                parts = Wire.smsParts(message);
            } catch (IllegalArgumentException e) {
                log("sms -> dropped, " + e.getMessage() + ":", message);
                return true;
            }
            try {
                for (byte[] p : parts) {
                    out.writeShort(p.length);
                    out.write(p);
                }
                out.flush();
                log("sms ->", message);
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
