// Stand-in for the phone's SMS network (WMA sms:// connections) in MicroEmulator, which opens
// sms:// URLs through this class; it shadows the no-op one in microemu-jsr-120 and carries
// payloads of at most 128 bytes to and from the stub IM server (imstub.ImServer) on loopback.
package org.microemu.cldc.sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * An sms:// MessageConnection. Sending (to "sms://number:port") goes to the server; a server
 * connection ("sms://:port") also receives what the server sends to this phone. One TCP link
 * per JVM carries both ways: opened on first use at the system property sms.gateway (default
 * localhost:8791), re-opened when that property changes or the link drops. A frame on the link
 * is a two-byte big-endian length, then that many payload bytes (at most 128).
 */
public class Connection implements MessageConnection, ConnectionImplementation {
    public static final int MAX_PAYLOAD = 128;

    private static final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<byte[]>();
    private static Socket socket;
    private static DataOutputStream out;
    private static String gateway;
    private static MessageListener listener;
    private static Connection listening;

    private final String url;
    private final boolean server;
    private volatile boolean closed;

    /** The factory instance MicroEmulator creates. */
    public Connection() {
        this("sms://:0");
    }

    private Connection(String url) {
        this.url = url;
        server = url.startsWith("sms://:");
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("sms://")) throw new IllegalArgumentException("not an sms:// address: " + name);
        return new Connection(name);
    }

    public Message newMessage(String type) {
        return newMessage(type, server ? null : url);
    }

    public Message newMessage(String type, String address) {
        if (BINARY_MESSAGE.equals(type)) return new Binary(address, null);
        if (TEXT_MESSAGE.equals(type)) return new Text(address);
        throw new IllegalArgumentException("message type " + type);
    }

    public int numberOfSegments(Message message) {
        return payload(message).length <= MAX_PAYLOAD ? 1 : 0;
    }

    public void send(Message message) throws IOException {
        if (closed) throw new IOException("connection closed");
        if (message.getAddress() == null) throw new IllegalArgumentException("message without address");
        byte[] payload = payload(message);
        if (payload.length > MAX_PAYLOAD) throw new IOException("payload of " + payload.length + " bytes, at most 128 fit");
        synchronized (Connection.class) {
            try {
                link();
                out.writeShort(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                drop(socket);
                throw e;
            }
        }
    }

    /** Blocks until the server sends this phone a message; retries the link while it is down. */
    public Message receive() throws IOException {
        if (!server) throw new IOException("receive needs a server connection (sms://:port)");
        while (!closed) {
            try {
                link();
            } catch (IOException e) {
                // server not reachable yet: keep trying
            }
            try {
                byte[] payload = inbox.poll(500, TimeUnit.MILLISECONDS);
                if (payload != null) return new Binary("sms://" + gateway, payload);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) throw new IOException("connection closed");
        synchronized (Connection.class) {
            listener = l;
            listening = l == null ? null : this;
        }
    }

    public void close() {
        closed = true;
        synchronized (Connection.class) {
            if (listening == this) {
                listener = null;
                listening = null;
            }
        }
    }

    private static byte[] payload(Message m) {
        if (m instanceof BinaryMessage) {
            byte[] data = ((BinaryMessage) m).getPayloadData();
            return data == null ? new byte[0] : data;
        }
        if (m instanceof TextMessage) {
            String text = ((TextMessage) m).getPayloadText();
            return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("not an SMS message: " + m);
    }

    // ---- the link

    /** Opens the link unless it is open to the address in sms.gateway. */
    private static synchronized void link() throws IOException {
        String want = System.getProperty("sms.gateway", "localhost:8791");
        if (socket != null && want.equals(gateway)) return;
        drop(socket);
        if (!want.equals(gateway)) inbox.clear(); // another server: nothing of the old one is due
        int colon = want.lastIndexOf(':');
        final Socket s = new Socket(want.substring(0, colon), Integer.parseInt(want.substring(colon + 1)));
        socket = s;
        gateway = want;
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        Thread reader = new Thread(() -> read(s), "sms-link");
        reader.setDaemon(true);
        reader.start();
    }

    private static void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (payload.length > MAX_PAYLOAD) continue; // not an SMS: dropped
                inbox.add(payload);
                MessageListener l;
                Connection c;
                synchronized (Connection.class) {
                    l = listener;
                    c = listening;
                }
                if (l != null) l.notifyIncomingMessage(c);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            synchronized (Connection.class) {
                drop(s);
            }
        }
    }

    /** Closes a link socket; the current link is forgotten so the next use re-opens it. */
    private static void drop(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
        if (s == socket) {
            socket = null;
            out = null;
        }
    }

    // ---- messages

    private static class Msg implements Message {
        private String address;
        private final Date time = new Date();

        Msg(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }
    }

    private static final class Binary extends Msg implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }

    private static final class Text extends Msg implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
