package unnamed;

import imstub.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a second user on the stub server, who speaks the protocol over HTTP as another
 * client would. Requests are "WV11" + code + transaction + " SI=" + session + attributes; the
 * replies come back parsed, and pushes that arrive with them are kept for waitFor.
 */
public final class Peer {
    private final String url;
    private String session = "";
    private int transaction = 500;
    private final List<MessageParser> pushes = new ArrayList<MessageParser>();

    /** Logs in and announces itself online, so pushes start. */
    public Peer(ImServer server, String user, String password) throws Exception {
        url = "http://localhost:" + server.getHttpPort() + "/";
        session = request("LR", "UI=wv:" + user + " PW=" + password).get(0).getSessionId();
        request("UP", "UV=((CC,(CM,(((CA,IM),(SA,OP))))))");
    }

    /** Sends one request and returns the replies to it. */
    public List<MessageParser> request(String code, String attributes) throws Exception {
        String tx = String.valueOf(++transaction);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(("WV11" + code + tx + " SI=" + session + " " + attributes).getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            body.write(b);
        }
        in.close();
        List<MessageParser> replies = new ArrayList<MessageParser>();
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        for (MessageParser m = text.isEmpty() ? null : new MessageParser(text); m != null; m = m.nextPart()) {
            (tx.equals(m.getSequence()) ? replies : pushes).add(m);
        }
        return replies;
    }

    /** Polls for up to twenty seconds until a push of that type arrives, and takes it. */
    public MessageParser waitFor(String type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (MessageParser m : pushes) {
                if (type.equals(m.getType())) {
                    pushes.remove(m);
                    return m;
                }
            }
            request("PO", "");
            Thread.sleep(200);
        }
        throw new AssertionError("no " + type + " push");
    }
}
