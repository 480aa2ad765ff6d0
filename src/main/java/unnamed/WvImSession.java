package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class WvImSession implements Runnable, ScreenHost {
    public static long startTime = System.currentTimeMillis();
    /**
     * Starts at this default; loadConfiguration replaces it and the three limits below from the
     * MaxCont, MaxHist, MaxActive and MaxChatSize application properties.
     */
    public static int maxContacts = 15;
    public static int maxHistory = 4000;
    public static int maxActive = 4000;
    public static int maxChatSize = 2500;
    /**
     * Cache of the ten icon cells cut from the sprite sheet for the current brand; getIcon fills
     * it and loadBrand empties it so the next call cuts the new brand's row.
     */
    private static Image[] icons;
    /**
     * Sent as SI= by every command built through newCommandBuffer and by status packets;
     * setSessionId also persists it under the Sid record, while a successful login only sets this
     * field and persists it after the contact list has loaded.
     */
    public static String sessionId = "";
    public static String userAddress;
    /** The signed-in user's own id without its domain. */
    public static String userName = "";
    public static boolean loggedIn = false;
    public static boolean shutdown = false;
    /**
     * Contact list address without any prefix; null means no list is known, and requestPresence
     * then sends nothing.
     */
    private static String contactList;
    public static IMClient client;
    public static String password;
    private Thread pollThread;
    private Thread sendThread;
    /**
     * Set by pollLoop just before it starts a sender or keep-alive thread and cleared by that
     * thread when it ends, so only one of them runs at a time; a watchdog in pollLoop also clears
     * it.
     */
    public static boolean busy = false;
    /**
     * When false, pollLoop neither starts senders nor drains incoming messages and counts the tick
     * as idle instead.
     */
    private static boolean pollEnabled = true;
    /**
     * Set by start(); the next sender run builds and queues the login request instead of sending
     * from the outbox.
     */
    private static boolean pendingSignIn = false;
    /**
     * Raised when a presence update changed a contact's online state; flushPresence saves the
     * roster while it is set and does not clear it.
     */
    public static boolean presenceChanged = false;
    /**
     * FIFO of FormField requests; the sender always works on the first element, so requests leave
     * in the order they were queued.
     */
    private Vector outbox = null;
    /**
     * Last transaction id handed out, kept in 1 to 999; zero means it has not yet been loaded from
     * the Tid record.
     */
    private static int transactionCounter = 0;
    /**
     * Refreshed from the opened store on every readRecord call.
     */
    public static int availableStorage = 0;
    public static String serverUrl;
    public static String STATUS_NOT_AVAILABLE = "NOT_AVAILABLE";
    public static String STATUS_AVAILABLE = "AVAILABLE";
    public static String STATUS_DISCREET = "DISCREET";
    public static String clientId = "";
    public static String swName = "";
    public static String swVersion = "";
    public static String phoneModel = "";
    /**
     * Opened once on the fixed receive port and kept open across sessions; receiveSms reuses it
     * when it is already set.
     */
    private static MessageConnection smsConnection;
    /**
     * Loop condition of receiveSms; cleared by a full resetSession, which ends the loop after the
     * next message arrives.
     */
    private boolean smsListening = false;
    private Thread smsThread;
    private Thread keepAliveThread;
    /**
     * Holds raw SMS Message objects from receiveSms and already parsed MessageParser replies from
     * HTTP posts; drainIncoming accepts both forms.
     */
    private Vector incoming;
    /**
     * Sent requests keyed by their transaction id, so a reply carrying that sequence can be
     * matched back to its owner and action code.
     */
    private Hashtable pendingRequests;
    /**
     * Maps an invitation id to "group\nuser", written by buildInviteRequest and consumed by
     * handleInviteReply.
     */
    private static Hashtable pendingNames = new Hashtable();
    /**
     * Parts of an indexed multi-part message collected until their count matches the total the
     * part announces.
     */
    private Vector receivedParts;
    private String smsAddress;
    /**
     * Keeps pollLoop running between start() and the login reply; pollLoop exits when both this
     * and loggedIn are false.
     */
    private boolean sessionActive = false;
    /**
     * Zero sends through SMS, any other value through HTTP; flipped to zero when HTTP fails on
     * bearer type 2 and back to one after a successful keep-alive.
     */
    private static int activeBearer = 0;
    /**
     * Read from setting 39; types 1 and 2 switch to HTTP once logged in, and only type 2 falls
     * back to SMS when HTTP fails.
     */
    private int bearerType = 0;
    /**
     * Set when bearer type 1 has no SMS address and AllowIPOnly is true; the idle poll then sends
     * poll requests to fetch server data over HTTP.
     */
    private boolean ipOnly = false;
    /**
     * TTL text sent as TL= in keep-alive and login requests; applyTtl replaces it only with values
     * that pass its range check.
     */
    private String keepAliveTtl = "50000";
    /**
     * True while a request that expects a reply is outstanding; pollLoop counts how long it stays
     * set and gives up after about 51 ticks.
     */
    private boolean waitingReply = false;
    /**
     * The request that set waitingReply; its owner is told of failure when the wait times out.
     */
    private FormField currentRequest;
    /**
     * Previous partial presence part, used to join a text entry that was split across two
     * consecutive parts of the same sequence.
     */
    private MessageParser lastMessage;
    private static int brand = 0;
    private boolean suspended = false;
    public static boolean dialogsSuppressed = false;
    private static String contactListName;
    private static boolean quickSync = false;
    public static boolean suppressPresenceUpdates = false;
    public static boolean aolMode = false;
    public static boolean useShortPrefix = false;
    /**
     * While true, update packets carry client info and availability and presence requests over
     * HTTP ask for CF as well; cleared when a presence or update request fails.
     */
    private static boolean firstSync = true;
    public static boolean lockBearer = false;
    /**
     * Number of ticks on the SMS fallback before an HTTP keep-alive is tried; grows by 50 after
     * each try and returns to 100 after one succeeds.
     */
    private static int keepAliveThreshold = 100;
    /**
     * Sleep used instead of 3.5 seconds while queues still hold work; at zero the loop runs its
     * next tick without sleeping.
     */
    private static int busySleepMs = 0;
    /**
     * Pause after each received SMS so a burst of messages is queued with gaps between reads.
     */
    private static int smsReadDelayMs = 500;
    /**
     * When false, each indexed part of a presence list is also scanned as it arrives, before the
     * full message is assembled.
     */
    private boolean partialPresenceDisabled = true;
    /**
     * Ticks since the last presence fetch; reaching pollInterval triggers one, and
     * requestPresence(null) only fetches once it is above 15.
     */
    private int idleCounter = 0;
    /**
     * Idle ticks since a request was last sent; passing retryLimit sends a keep-alive when
     * presence polling is off.
     */
    private int retryCounter = 0;
    /**
     * Current presence polling interval in ticks, doubled after each fetch and capped at
     * retryLimit.
     */
    private int pollInterval = 100;
    /**
     * Tick count derived from the TTL by applyTtl; it caps pollInterval and sets the keep-alive
     * spacing.
     */
    private int retryLimit = 14000;
    /**
     * The 35 strings of the current brand, loaded lazily; entries stay null when the resource file
     * could not be read.
     */
    private static String[] resourceStrings = null;

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The record is written before the field changes; a null id is stored as an empty record, so
     * activateSession finds nothing to resume, while the field itself becomes null.
     */
    public static void setSessionId(String id) {
        if (id == null) {
            writeRecord("Sid", "");
        } else {
            writeRecord("Sid", id);
        }
        sessionId = id;
    }

    /**
     * Also puts the client into a static field that every static helper reads, so a second session
     * replaces the client for all of them.
     */
    public WvImSession(IMClient imClient) {
        client = imClient;
        outbox = new Vector(1, 1);
        pendingRequests = new Hashtable();
        incoming = new Vector(2, 2);
        receivedParts = new Vector(6, 2);
    }

    /**
     * Only writes the roster when some presence change was seen; any failure during the save is
     * swallowed.
     */
    public void flushPresence() {
        try {
            if (presenceChanged) {
                RosterScreen.saveAll();
            }
        } catch (Throwable th) {
        }
    }

    // The caller stores the thread before it starts, so run() can tell which loop it is.
    private void startThread(Thread thread) {
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Each thread field is assigned before its thread starts, so comparing the current thread
     * selects its loop; a thread matching no field, or an exception from any loop, just ends the
     * thread.
     */
    public void run() {
        try {
            Thread thread = Thread.currentThread();
            if (thread == pollThread) {
                pollLoop();
            } else if (thread == sendThread) {
                processOutbox();
            } else if (thread == smsThread) {
                receiveSms();
            } else if (thread == keepAliveThread) {
                keepAlive();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles at most one request per run, so pollLoop starts a new sender for each queued
     * request; busy is cleared on every exit path so the next tick can start another.
     */
    private void processOutbox() {
        try {
            // The login request is queued here and sent by a later sender run, not in this one.
            if (pendingSignIn) {
                sendLoginRequest();
                pendingSignIn = false;
            } else if (!outbox.isEmpty()) {
                FormField request = null;
                int success = 1;
                boolean clear = true;
                try {
                    request = (FormField) outbox.firstElement();
                    String text = request.text;
                    boolean waiting = request.awaitsReply;
                    // Only the first request that awaits a reply while nothing else is awaited
                    // becomes currentRequest, so the pollLoop timeout refers to that request.
                    if (!waitingReply) {
                        waitingReply = waiting;
                        if (waitingReply) {
                            currentRequest = request;
                        }
                    }
                    try {
                        if (activeBearer == 0) {
                            sendSms(text);
                        } else {
                            try {
                                // A non-empty HTTP reply is parsed here and left on incoming for
                                // the polling thread to dispatch; nothing is dispatched on the
                                // sender thread.
                                String response = postRequest(text);
                                try {
                                    if (!response.equals("")) {
                                        MessageParser parsed = new MessageParser(response);
                                        incoming.addElement(parsed);
                                    }
                                } catch (Exception e) {
                                }
                            } catch (Throwable th) {
                                success = 0;
                                // On bearer type 2 a failed post switches to SMS and keeps the
                                // request queued, so the next sender run sends the same request by
                                // SMS.
                                if (bearerType == 2) {
                                    activeBearer = 0;
                                    clear = false;
                                    if (!dialogsSuppressed) {
                                        IMClient.display.setCurrent(createAlert(Messages.getString(76), AlertType.INFO));
                                    }
                                }
                            }
                        }
                        // Poll requests get no pending entry, since nothing is matched back to
                        // them; every other sent request waits here for its reply.
                        if (success != 0 && !text.startsWith("WV11PO")) {
                            pendingRequests.put(request.transactionId, request);
                        }
                    } catch (Exception e2) {
                        if (request.owner != null) {
                            request.owner.onServerReply(false, null, request.actionCode);
                        }
                    }
                } catch (Exception e3) {
                    if (request.owner != null) {
                        request.owner.onServerReply(false, null, request.actionCode);
                    }
                } finally {
                    // Removing the request also restarts the keep-alive countdown, because any
                    // sent request counts as traffic.
                    if (clear) {
                        outbox.removeElement(request);
                        retryCounter = 0;
                    }
                }
            }
        } catch (Throwable th2) {
            busy = false;
            return;
        }
        busy = false;
    }

    /**
     * Opens a fresh connection to smsAddress for each call and closes it in finally; text that
     * fits 128 UTF-8 bytes goes as one binary message, longer text is split at the first space
     * into a command prefix and a body sent in parts.
     */
    public void sendSms(String text) throws IOException {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(smsAddress);
            int maxSize = 128;
            int indexOf = text.indexOf(' ', 0);
            if (indexOf > 0) {
                byte[] bytes = text.getBytes("UTF-8");
                if (bytes.length <= maxSize) {
                    BinaryMessage message = (BinaryMessage) connection.newMessage("binary");
                    message.setPayloadData(bytes);
                    connection.send(message);
                } else {
                    // Too long for one message: split the body into parts tagged with a letter index and the last letter
                    int maxPart = maxSize - 12;
                    String prefix = text.substring(0, indexOf);
                    String rest = text.substring(indexOf + 1);
                    Vector parts = new Vector();
                    while (rest.length() > 0) {
                        int rawLength = rest.length();
                        int partLen = rawLength;
                        if (partLen > maxPart) {
                            partLen = maxPart;
                        }
                        // A character takes one to three bytes: shorten the piece until its bytes fit.
                        while (rest.substring(0, partLen).getBytes("UTF-8").length > maxPart) {
                            partLen--;
                        }
                        parts.addElement(rest.substring(0, partLen));
                        if (rawLength == partLen) {
                            rest = "";
                        } else {
                            rest = rest.substring(partLen);
                        }
                    }
                    // Each packet is prefix, its own letter, the last letter and a space before
                    // the piece; for example a 300-byte ASCII text with prefix "WV11SM12" leaves
                    // 291 body characters, split 116, 116 and 59, sent as "WV11SM12ac ...",
                    // "WV11SM12bc ..." and "WV11SM12cc ...".
                    char total = (char) ('a' + parts.size() - 1);
                    for (int index = 0; index < parts.size(); index++) {
                        String partId = new StringBuffer().append(prefix).append((char) ('a' + index)).toString();
                        String packet = new StringBuffer().append(partId).append(total).append(" ").append((String) parts.elementAt(index)).toString();
                        BinaryMessage message2 = (BinaryMessage) connection.newMessage("binary");
                        message2.setPayloadData(packet.getBytes("UTF-8"));
                        connection.send(message2);
                    }
                }
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void setPollEnabled(boolean enabled) {
        pollEnabled = enabled;
    }

    public void resetPollInterval() {
        pollInterval = 100;
    }

    /**
     * The TTL in seconds is turned into a count of 3.5-second ticks; for example "600" gives
     * 600000/3500 = 171, which is within range, so retryLimit becomes 171, while "300" gives 85
     * and is rejected, leaving both fields as they were.
     */
    private void applyTtl(Object value) {
        if (value instanceof String) {
            int millis = parseIntOr((String) value, retryLimit) * 1000 / 3500;
            if (millis > 100 && millis < 172800) {
                keepAliveTtl = (String) value;
                retryLimit = millis;
            }
        }
    }

    /**
     * Runs until the user is neither logged in nor signing in; each tick may start a sender, drain
     * one incoming message, schedule presence fetches or keep-alives, and run the two watchdogs,
     * then sleeps. Counters kept in locals here reset whenever a new poll thread starts.
     */
    private void pollLoop() {
        int idle = 0;
        int stuck = 0;
        int keepAliveCounter = 0;
        setPollEnabled(true);
        busy = false;
        waitingReply = false;
        try {
            boolean running = true;
            while (running) {
                // Default tick length; the backoff and timeout counts below are all measured in
                // these ticks.
                long waitMs = 3500;
                if (!busy) {
                    idle = 0;
                    if (pollEnabled) {
                        // The sender is started only when the previous one has cleared busy, so
                        // requests are sent one at a time.
                        if (!outbox.isEmpty()) {
                            busy = true;
                            startThread(sendThread = new Thread(this));
                        }
                        if (!incoming.isEmpty()) {
                            drainIncoming();
                        }
                        // Fetches and keep-alives are only scheduled when both queues are empty,
                        // so they never overtake waiting traffic.
                        if (loggedIn && !shutdown && incoming.isEmpty() && outbox.isEmpty()) {
                            // A missing PU record counts as enabled; any stored value other than
                            // "1" switches from presence polling to plain keep-alives.
                            if (matchRecord("PU", "1", true)) {
                                if (IMClient.screenState == 10) {
                                    idleCounter += 5;
                                } else {
                                    idleCounter++;
                                }
                                // Backoff example: with pollInterval 100 a fetch follows after 100
                                // idle ticks, or 20 when screenState is 10, then the interval
                                // doubles to 200, 400 and so on until it reaches retryLimit;
                                // resetPollInterval restarts it at 100.
                                if (idleCounter >= pollInterval) {
                                    pollInterval *= 2;
                                    if (pollInterval > retryLimit) {
                                        pollInterval = retryLimit;
                                    }
                                    requestPresence(null);
                                } else if (activeBearer != 0 && ipOnly) {
                                    enqueueRequest(buildPollRequest("", getSessionId()), this, 666, false);
                                }
                            } else {
                                // With TTL "600", retryLimit is 171, so a keep-alive goes out
                                // after 172 quiet ticks, about ten minutes; sending any request
                                // restarts this count.
                                retryCounter++;
                                if (retryCounter > retryLimit) {
                                    retryCounter = 0;
                                    enqueueRequest(buildKeepAlive(keepAliveTtl), this, 0, false);
                                }
                            }
                        } else if (!incoming.isEmpty() || !outbox.isEmpty()) {
                            // While work remains, the loop sleeps busySleepMs instead, and at zero
                            // it skips the sleep and the counters tied to it.
                            waitMs = busySleepMs;
                        }
                    } else {
                        idle++;
                    }
                } else {
                    idle++;
                }
                // Watchdog for a sender stuck for 48 ticks, about 168 seconds: busy and polling
                // are reset so sending can resume, and a stuck HTTP link on bearer type 2 is also
                // swapped for SMS.
                if (idle == 48) {
                    if (activeBearer == 1) {
                        if (bearerType == 2) {
                            activeBearer = 0;
                            if (!dialogsSuppressed) {
                                IMClient.display.setCurrent(createAlert(Messages.getString(76), AlertType.INFO));
                            }
                        }
                    }
                    setPollEnabled(true);
                    busy = false;
                }
                // After 51 ticks waiting for a reply, the owner of the awaited request is told it
                // failed and the wait ends; currentRequest keeps its value.
                if (stuck > 50) {
                    if (currentRequest != null) {
                        currentRequest.owner.onServerReply(false, null, currentRequest.actionCode);
                    }
                    stuck = 0;
                    waitingReply = false;
                }
                // resetSession clears both flags, which makes the old poll thread leave its loop
                // after its current tick.
                if (!loggedIn && !sessionActive) {
                    running = false;
                } else {
                    if (waitMs > 0) {
                        if (waitingReply) {
                            stuck++;
                        } else {
                            stuck = 0;
                        }
                        Thread.sleep(waitMs);
                        // On the SMS fallback, an HTTP keep-alive is tried after
                        // keepAliveThreshold ticks; with the threshold at 100 that is the 101st
                        // tick, then 151 ticks later, then 201, until one succeeds.
                        if (loggedIn && !shutdown && bearerType == 2 && activeBearer == 0) {
                            keepAliveCounter++;
                            if (keepAliveCounter > keepAliveThreshold && pollEnabled) {
                                busy = true;
                                keepAliveCounter = 0;
                                keepAliveThreshold += 50;
                                startThread(keepAliveThread = new Thread(this));
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Runs on its own thread; a reply of type AK switches sending back to HTTP and resets the
     * retry spacing, while any failure leaves the SMS fallback in place. busy is cleared either
     * way.
     */
    private void keepAlive() {
        try {
            String response = postRequest(buildKeepAlive(keepAliveTtl));
            if ("AK".equals(new MessageParser(response).getType())) {
                activeBearer = 1;
                keepAliveThreshold = 100;
                if (!dialogsSuppressed) {
                    IMClient.display.setCurrent(createAlert(Messages.getString(70), AlertType.INFO));
                }
            }
        } catch (Exception e) {
        }
        busy = false;
    }

    /**
     * Takes exactly one message off incoming per call, normalising SMS payloads and HTTP replies
     * into a MessageParser before dispatch.
     */
    private void drainIncoming() {
        try {
            try {
                Object first = incoming.firstElement();
                MessageParser parser;
                if (first instanceof TextMessage) {
                    TextMessage textMessage = (TextMessage) incoming.firstElement();
                    incoming.removeElement(first);
                    String payloadText = textMessage.getPayloadText();
                    parser = new MessageParser(payloadText);
                } else if (first instanceof BinaryMessage) {
                    BinaryMessage binaryMessage = (BinaryMessage) first;
                    incoming.removeElement(first);
                    byte[] payloadData = binaryMessage.getPayloadData();
                    int length;
                    // Trailing zero bytes are dropped from a binary payload before it is decoded
                    // as UTF-8.
                    for (length = payloadData.length; length > 0 && payloadData[length - 1] == 0; length--) {
                    }
                    String payload = new String(binaryMessage.getPayloadData(), 0, length, "UTF-8");
                    parser = new MessageParser(payload);
                } else {
                    parser = (MessageParser) incoming.firstElement();
                    incoming.removeElement(first);
                }
                boolean handled = false;
                while (parser != null) {
                    // An indexed part is held until all parts are in; the message is dispatched
                    // only once its parts are assembled.
                    if (parser.hasIndexes) {
                        if (!partialPresenceDisabled) {
                            handlePresence(parser);
                        }
                        receivedParts.addElement(parser);
                        // The total count comes from the latest part; when the collected count
                        // equals it, the parts are joined, dispatched and the buffer started
                        // afresh.
                        if (receivedParts.size() == parser.secondIndex) {
                            try {
                                parser = assembleMultipart();
                                dispatchMessage(parser);
                            } catch (Exception e) {
                            }
                            lastMessage = null;
                            receivedParts = new Vector(6, 2);
                        }
                    } else {
                        dispatchMessage(parser);
                        handled = true;
                    }
                    // After a plain message, any further message chained inside the same payload
                    // is dispatched in the same loop through nextPart.
                    if (handled && parser != null) {
                        parser = parser.nextPart();
                    } else {
                        parser = null;
                    }
                }
            } catch (Exception e2) {
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Scans one part of a PG presence list as raw text, picking up entries of the form
     * "wv:address," followed by OS and UA fields, so changes show before the whole list arrives.
     * Any PG part also restarts the idle count used for fetches.
     */
    private void handlePresence(MessageParser parsed) {
        if (!"PG".equals(parsed.getType())) {
            return;
        }
        try {
            idleCounter = 0;
            boolean changed = false;
            StringBuffer buffer = new StringBuffer();
            // Text from the previous part is prepended only when it has the same sequence and the
            // very next index, so an entry split across two parts can still be read.
            if (lastMessage != null) {
                if (lastMessage.getSequence().equals(parsed.getSequence())) {
                    if ((lastMessage.firstIndex + 1) == parsed.firstIndex) {
                        buffer.append(lastMessage.remaining);
                    }
                }
            }
            lastMessage = parsed;
            buffer.append(parsed.remaining);
            String text = buffer.toString();
            int indexOf = text.indexOf("wv:");
            int count = 0;
            // Each address runs up to the next comma, and the search resumes after it; the loop
            // stops when no comma follows an address.
            while (indexOf != -1) {
                String os = null;
                String ua = null;
                String part = text.substring(indexOf);
                int comma = part.indexOf(",");
                if (comma == -1) {
                    break;
                }
                String address = normalizeAddress(part.substring(0, comma));
                text = part.substring(comma);
                indexOf = text.indexOf("wv:");
                int osIndex = text.indexOf("OS,");
                int uaIndex = text.indexOf("UA,");
                // OS and UA count only when they appear before the next "wv:" marker; OS takes one
                // character and UA two, and an entry missing either is skipped.
                if (osIndex < indexOf && osIndex != -1) {
                    os = text.substring(osIndex + 3, osIndex + 4);
                }
                if (uaIndex < indexOf && uaIndex != -1) {
                    ua = text.substring(uaIndex + 3, uaIndex + 5);
                }
                if (os != null && ua != null && updateContact(address, os, ua, null)) {
                    changed = true;
                }
                count++;
                // At most eleven entries are taken from one part.
                if (count > 10) {
                    break;
                }
            }
            if (changed) {
                presenceChanged = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches a message to its request by sequence, drops messages for another session, and then
     * routes it to disconnect handling, notification handling or the request owner.
     */
    private void dispatchMessage(MessageParser parser) {
        try {
            if (parser == null) {
                return;
            }
            String sequence = parser.getSequence();
            String sessionKey = parser.getSessionId();
            String type = parser.getType();
            if (sequence == null && sessionKey == null && type == null) {
                return;
            }
            FormField request = (FormField) pendingRequests.get(sequence);
            // Only a reply to a login request is accepted under a different session id, since the
            // session id is not known until that reply arrives.
            if ((request == null || !request.text.startsWith("WV11LR")) && !sessionKey.equals(getSessionId())) {
                return;
            }
            // A reply that parser.isKnownType() does not flag ends its request's pending entry; a
            // flagged message is handled as a notification and leaves the entry for a later reply.
            if (request != null && !parser.isKnownType()) {
                pendingRequests.remove(sequence);
            }
            String status = parser.getStatus();
            if (status == null) {
                status = "";
            }
            // Status codes starting with 6 go to disconnect handling first, whatever the message
            // type.
            if (status.startsWith("6")) {
                handleDisconnect(parser);
            } else if (request == null || parser.isKnownType()) {
                handleNotification(parser);
            } else {
                // A reply to an awaited request ends the wait, while a reply to any other request
                // leaves the flag as it was.
                waitingReply = request.awaitsReply ? false : waitingReply;
                if (request.owner != null) {
                    request.owner.onServerReply(true, parser, request.actionCode);
                } else {
                    handleNotification(parser);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each known two-letter type goes to its handler, and types without a branch are ignored; PN
     * is acknowledged here with a status packet, while other handlers send their own
     * acknowledgment.
     */
    private void handleNotification(MessageParser parser) {
        String type = parser.getType();
        if (type.equals("BG")) {
            applyBlockList(parser, "UserID");
            applyBlockList(parser, "GroupID");
        }
        if (type.equals("PN")) {
            handlePresenceList(parser);
            enqueueRequest(buildStatusPacket(parser.getSequence()), null, 0, false);
        }
        if (type.equals("NM")) {
            handleMessage(parser);
        }
        if (type.equals("DI")) {
            handleDisconnect(parser);
        }
        if (type.equals("IU")) {
            handleInvitation(parser);
        }
        if (type.equals("GG")) {
            handleGroupMembership(parser);
        }
        if (type.equals("RI")) {
            handleInviteReply(parser);
        }
        if (type.equals("UL")) {
            handleGroupLeave(parser);
        }
        if (type.equals("PG")) {
            handlePresenceList(parser);
        }
    }

    /**
     * The transaction id is read back from the command text, so it must already contain one in the
     * position MessageParser expects; that id becomes the pendingRequests key once the request is
     * sent.
     */
    public void enqueueRequest(String text, ScreenHost owner, int actionCode, boolean awaitReply) {
        String sequence = new MessageParser(text).getSequence();
        FormField request = new FormField(text, sequence, owner, actionCode, awaitReply);
        outbox.addElement(request);
    }

    private String postRequest(String text) throws Exception {
        return postHttp(text, serverUrl);
    }

    /**
     * Posts the body and reads the whole reply as UTF-8; a non-200 status or any I/O error is
     * rethrown as a plain Exception carrying the cause's text, and all streams and the connection
     * are closed in finally.
     */
    private String postHttp(String body, String url) throws Exception {
        HttpConnection connection = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Content-Type", "application/vnd.wv.csp.sms; charset=\"utf-8\"");
            connection.setRequestProperty("Accept", "application/vnd.wv.csp.sms");
            outStream = connection.openOutputStream();
            outStream.write(body.getBytes("UTF-8"));
            inStream = connection.openInputStream();
            // The response code and length are read after the input stream is opened, so they
            // refer to the completed request.
            int responseCode = connection.getResponseCode();
            int length = (int) connection.getLength();
            if (responseCode != 200) {
                throw new Exception(new StringBuffer().append("status : ").append(responseCode).toString());
            }
            byte[] bytes;
            // An unknown length (-1) reads byte by byte until end of stream; a known length fills
            // the array exactly.
            if (length == -1) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while (true) {
                    int read = inStream.read();
                    if (read == -1) {
                        break;
                    }
                    buffer.write(read);
                }
                bytes = buffer.toByteArray();
            } else {
                bytes = new byte[length];
                for (int offset = 0; offset < length; offset += inStream.read(bytes, offset, length - offset)) {
                }
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            throw new Exception(e.toString());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Starts the receiver only once per thread field; after a full resetSession clears the field,
     * a later call starts a new receiver.
     */
    public void startSmsReceiver() {
        smsListening = true;
        if (smsThread == null) {
            startThread(smsThread = new Thread(this));
        }
    }

    /**
     * Blocks on receive and queues each raw message for the polling thread; any exception,
     * including a failed open, ends the thread without clearing smsThread.
     */
    private void receiveSms() {
        if (smsConnection == null) {
            try {
                smsConnection = (MessageConnection) Connector.open("sms://:3590");
            } catch (Exception e) {
                return;
            }
        }
        while (smsListening) {
            try {
                Message message = smsConnection.receive();
                incoming.addElement(message);
                if (smsReadDelayMs > 0) {
                    Thread.sleep(smsReadDelayMs);
                }
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Places each part at its firstIndex, so parts may arrive in any order; for example parts
     * arriving as 2, 0, 1 with size 3 are ordered 0, 1, 2 and appended onto part 0.
     */
    private MessageParser assembleMultipart() {
        int size = receivedParts.size();
        if (size == 0) {
            return null;
        }
        Vector ordered = new Vector(size, 1);
        ordered.setSize(size);
        for (int index = 0; index < size; index++) {
            MessageParser part = (MessageParser) receivedParts.elementAt(index);
            ordered.setElementAt(part, part.firstIndex);
        }
        for (int index = 0; index < size; index++) {
            // A missing index means the parts were not a complete set, and null is returned, which
            // dispatchMessage ignores.
            if (ordered.elementAt(index) == null) {
                return null;
            }
        }
        MessageParser first = (MessageParser) ordered.elementAt(0);
        for (int index = 1; index < size; index++) {
            first.append((MessageParser) ordered.elementAt(index), false);
        }
        // Attributes are parsed only after the bodies are joined, so fields split across parts are
        // read whole.
        first.parseAttributes();
        return first;
    }

    public static String getContactList() {
        return contactList;
    }

    /**
     * A value starting with T or 1 is true, such as "True" or "1", and any other non-empty value
     * is false; a missing property gives the fallback.
     */
    public static boolean getBooleanProperty(String name, boolean fallback) {
        String value = client.getAppProperty(name);
        if (!isEmpty(value)) {
            return value.startsWith("T") || value.startsWith("1");
        }
        return fallback;
    }

    public static int getIntProperty(String name, int fallback) {
        return parseIntOr(client.getAppProperty(name), fallback);
    }

    public static String getStringProperty(String name, String fallback) {
        String value = client.getAppProperty(name);
        if (!isEmpty(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Same rules as getBooleanProperty, but reads a stored record instead of an application
     * property.
     */
    public static boolean getFlagRecord(String name, boolean fallback) {
        String value = readRecord(name);
        if (!isEmpty(value)) {
            return value.startsWith("T") || value.startsWith("1");
        }
        return fallback;
    }

    public static int getIntRecord(String name, int fallback) {
        return parseIntOr(readRecord(name), fallback);
    }

    public static String getStringRecord(String name, String fallback) {
        String value = readRecord(name);
        if (!isEmpty(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Reads limits, flags and identity from application properties and stored records, then picks
     * the bearer; it must run before threads start, since sending, polling and login read these
     * fields.
     */
    public void loadConfiguration() {
        maxContacts = getIntProperty("MaxCont", maxContacts);
        maxHistory = getIntProperty("MaxHist", maxHistory);
        maxActive = getIntProperty("MaxActive", maxActive);
        maxChatSize = getIntProperty("MaxChatSize", maxChatSize);
        serverUrl = getSetting(80);
        lockBearer = getBooleanProperty("LockBearer", lockBearer);
        loadBrand();
        dialogsSuppressed = getFlagRecord("DBW", dialogsSuppressed);
        contactListName = getStringRecord("DCL", "");
        quickSync = getFlagRecord("SSN", quickSync);
        suppressPresenceUpdates = getFlagRecord("SPU", suppressPresenceUpdates);
        aolMode = getFlagRecord("AOL", aolMode);
        useShortPrefix = getFlagRecord("SCH", useShortPrefix);
        swName = getStringProperty("SWName", swName);
        swVersion = getStringProperty("SWVersion", swVersion);
        phoneModel = getStringProperty("PhoneModel", phoneModel);
        // An explicit ClientID property wins; otherwise the id is composed from SWName, SWVersion
        // and PhoneModel when SWName is set, then a fixed id for brands 1 and 2, then setting 84.
        String appProperty = client.getAppProperty("ClientID");
        if (!isEmpty(appProperty)) {
            clientId = appProperty;
        } else if (!swName.equals("")) {
            String stamp = Long.toString(new Date().getTime());
            if (stamp.length() >= 5) {
                stamp = stamp.substring(stamp.length() - 5);
            }
            clientId = new StringBuffer().append("wv:").append(swName).append(swVersion).append("$").append("18127").append("@NOK.").append(phoneModel).toString();
        } else if (getBrand() == 1 || getBrand() == 2) {
            clientId = "NV1";
        } else {
            String stored = getSetting(84);
            if (!isEmpty(stored)) {
                clientId = stored;
            }
        }
        busySleepMs = getIntProperty("REBusySleep", 0);
        smsReadDelayMs = getIntProperty("SMSReadDelay", smsReadDelayMs);
        // Setting 84 is used here as the SMS number and wrapped into a destination on the same
        // port receiveSms listens on.
        smsAddress = getSetting(84);
        if (smsAddress == null) {
            smsAddress = "";
        } else if (!smsAddress.equals("")) {
            smsAddress = new StringBuffer().append("sms://").append(smsAddress).append(":3590").toString();
        }
        activeBearer = 0;
        bearerType = parseIntOr(getSetting(39), bearerType);
        // With bearer type 1 and no SMS number, HTTP is used from the start only when AllowIPOnly
        // allows it.
        if (bearerType == 1 && smsAddress.equals("") && getBooleanProperty("AllowIPOnly", false)) {
            activeBearer = 1;
            ipOnly = true;
        }
        // When the network-access property is "pd", both bearer fields are forced to zero, so all
        // traffic goes by SMS.
        if (getStringProperty("com.nokia.network.access", "").equals("pd")) {
            activeBearer = 0;
            bearerType = 0;
        }
        applyTtl(client.getAppProperty("TTL"));
        partialPresenceDisabled = getBooleanProperty("DisPartialPresence", partialPresenceDisabled);
    }

    /**
     * A poll thread is started only when none is recorded, so a second call during a session does
     * nothing.
     */
    public void startPollThread() {
        if (pollThread == null) {
            startThread(pollThread = new Thread(this));
        }
    }

    /**
     * Clears login state and all queues; the running poll thread then ends on its next tick. A
     * full reset also stops the SMS receiver after its next message and allows a new one to start.
     */
    public void resetSession(boolean full) {
        if (full) {
            smsListening = false;
            smsThread = null;
        }
        pollThread = null;
        loggedIn = false;
        sessionActive = false;
        incoming.removeAllElements();
        outbox.removeAllElements();
        pendingRequests.clear();
        receivedParts.removeAllElements();
    }

    /**
     * Resumes a stored session without a login request when a Sid record exists, restoring the
     * contact list, user address and roster.
     */
    public void activateSession() {
        String stored = readRecord("Sid");
        if (!isEmpty(stored)) {
            setSessionId(stored);
            contactList = readRecord("Dlist");
            if (contactList == null) {
                contactList = "";
            }
            userAddress = normalizeAddress(getSetting(175));
            RosterScreen.loadAll();
            // Puts the idle count three ticks short of the interval, so the first presence fetch
            // comes about three ticks after resuming.
            idleCounter = pollInterval - 3;
            loggedIn = true;
            if (bearerType == 1 || bearerType == 2) {
                activeBearer = 1;
            }
        }
    }

    /**
     * A null list stops requestPresence from fetching until a new list is set.
     */
    public void clearContactList() {
        writeRecord("Dlist", "");
        contactList = null;
    }

    /**
     * Queued with code 667 and awaiting a reply, so the login answer enters the sign-in chain in
     * onServerReply.
     */
    private void sendLoginRequest() {
        try {
            IMClient.loginForm.append(" ..");
            enqueueRequest(buildLoginRequest(userAddress, password, "", "", keepAliveTtl), this, 667, true);
        } catch (Exception e) {
        }
    }

    /**
     * A named user is always fetched; a whole-list fetch runs only when more than 15 idle ticks
     * have passed, and resets that count so repeated calls do not send again.
     */
    public static void requestPresence(String address) {
        if (!isEmpty(address) || IMClient.session.idleCounter > 15) {
            if (getContactList() == null) {
                return;
            }
            if (isEmpty(address)) {
                IMClient.session.idleCounter = 0;
            }
            String request = buildGetPresence(address);
            IMClient.session.enqueueRequest(request, IMClient.session, 668, false);
        }
    }

    /**
     * The group and inviter name come from the pendingNames entry saved when the invitation was
     * built, falling back to the reply's SN pair; the entry is removed whether or not it was
     * usable.
     */
    private void handleInviteReply(MessageParser parsed) {
        String group = normalizeAddress((String) parsed.getAttribute("GI"));
        String name = null;
        String id = (String) parsed.getAttribute("II");
        if (!isEmpty(id)) {
            String pending = (String) pendingNames.get(id);
            if (!isEmpty(pending)) {
                int indexOf = pending.indexOf("\n");
                if (indexOf > 0 && pending.length() > indexOf + 1) {
                    group = pending.substring(0, indexOf);
                    name = pending.substring(indexOf + 1);
                }
            }
            pendingNames.remove(id);
        }
        if (isEmpty(name)) {
            try {
                Vector vector = (Vector) ((Vector) parsed.getAttribute("SN")).elementAt(0);
                name = normalizeAddress((String) vector.elementAt(0));
                if (isEmpty(group) && vector.size() > 1) {
                    group = normalizeAddress((String) vector.elementAt(1));
                }
            } catch (Exception e) {
                name = "unknown user";
            }
        }
        // An AC of F picks message 75 and anything else message 68, each filled with the user's
        // roster title; the notice goes to the group's chat.
        if (((String) parsed.getAttribute("AC")).equals("F")) {
            ChatListForm.deliverMessage(group, Messages.getString(75, new String[]{RosterScreen.getTitle(name)}), "");
        } else {
            ChatListForm.deliverMessage(group, Messages.getString(68, new String[]{RosterScreen.getTitle(name)}), "");
        }
        enqueueRequest(buildStatusPacket(parsed.getSequence()), null, 0, false);
    }

    /**
     * Only group invitations (IT of GR) reach the chat list and are acknowledged; other types
     * return before any acknowledgment.
     */
    private void handleInvitation(MessageParser parsed) {
        String sender = "unknown sender";
        try {
            sender = normalizeAddress((String) ((Vector) ((Vector) parsed.getAttribute("SN")).elementAt(0)).elementAt(0));
        } catch (Exception e) {
        }
        String group = normalizeAddress((String) parsed.getAttribute("GI"));
        String reason = (String) parsed.getAttribute("IR");
        String inviteId = (String) parsed.getAttribute("II");
        if (!"GR".equals(parsed.getAttribute("IT"))) {
            return;
        }
        ChatListForm.receiveInvitation(sender, inviteId, group, reason);
        enqueueRequest(buildStatusPacket(parsed.getSequence()), null, 0, false);
    }

    /**
     * A status that isSuccessCode rejects adds message 73 to the group's chat; the notice is
     * acknowledged in every case.
     */
    private void handleGroupLeave(MessageParser parsed) {
        String group = normalizeAddress((String) parsed.getAttribute("GI"));
        if (!isSuccessCode(parsed.getStatus())) {
            ChatListForm.deliverMessage(group, Messages.getString(73, new String[]{GroupScreen.getScreenName(group)}), "");
        }
        enqueueRequest(buildStatusPacket(parsed.getSequence()), null, 0, false);
    }

    /**
     * Members listed under JU are added and those under LU removed, each with a chat notice; a
     * malformed list stops processing but the acknowledgment is still sent.
     */
    private void handleGroupMembership(MessageParser parsed) {
        String group = normalizeAddress((String) parsed.getAttribute("GI"));
        try {
            Object joined = parsed.getAttribute("JU");
            if (joined != null) {
                Vector vector = (Vector) joined;
                for (int index = vector.size() - 1; index >= 0; index--) {
                    String member = (String) vector.elementAt(index);
                    GroupScreen.setGroupMembership(group, member, false);
                    ChatListForm.deliverMessage(group, Messages.getString(72, new String[]{member}), "");
                }
            }
            Object left = parsed.getAttribute("LU");
            if (left != null) {
                Vector vector = (Vector) left;
                for (int index = vector.size() - 1; index >= 0; index--) {
                    String member = (String) vector.elementAt(index);
                    GroupScreen.removeFromGroup(group, member);
                    ChatListForm.deliverMessage(group, Messages.getString(73, new String[]{member}), "");
                }
            }
        } catch (Exception e) {
        }
        enqueueRequest(buildStatusPacket(parsed.getSequence()), null, 0, false);
    }

    /**
     * Reads the PR list of [address, fields] pairs, where each field is a [key, value] pair, and
     * applies OS, UA, availability and caption to each known contact.
     */
    public void handlePresenceList(MessageParser parsed) {
        try {
            boolean changed = false;
            Vector presences = (Vector) parsed.getAttribute("PR");
            if (presences != null) {
                for (int index = presences.size() - 1; index >= 0; index--) {
                    Vector presence = (Vector) presences.elementAt(index);
                    String address = normalizeAddress((String) presence.elementAt(0));
                    Vector fields = (Vector) presence.elementAt(1);
                    int fieldIndex = fields.size() - 1;
                    String os = null;
                    String ua = null;
                    String caption = null;
                    boolean available = true;
                    while (fieldIndex >= 0) {
                        Vector field = (Vector) fields.elementAt(fieldIndex);
                        String key = (String) field.elementAt(0);
                        Object value = field.elementAt(1);
                        if (key.equals("OS")) {
                            os = (String) value;
                        } else if (key.equals("UA")) {
                            ua = (String) value;
                        } else if (key.equals("CC")) {
                            // This matches the list form of the availability block that
                            // buildUpdatePacket sends when online is false, so a contact who
                            // published it is shown offline.
                            if (field.toString().indexOf("CA, IM], [SA, CS") != -1) {
                                available = false;
                            }
                        } else if (key.equals("CF")) {
                            try {
                                if (value instanceof Vector) {
                                    Vector features = (Vector) value;
                                    for (int featureIndex = 0; featureIndex < features.size(); featureIndex++) {
                                        Object feature = features.elementAt(featureIndex);
                                        if ((feature instanceof Vector) && ((String) ((Vector) feature).elementAt(0)).equals("CT")) {
                                            caption = (String) ((Vector) feature).elementAt(1);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                caption = "error";
                            }
                        }
                        fieldIndex--;
                    }
                    // A contact found unavailable gets os "F", which makes updateContact treat it
                    // as offline.
                    if (!available) {
                        os = "F";
                    }
                    if (updateContact(address, os, ua, caption)) {
                        changed = true;
                    }
                }
                if (changed) {
                    presenceChanged = true;
                }
            }
            // Called even when the reply had no PR list, so waiting roster views are notified
            // either way.
            RosterScreen.notifyPending();
        } catch (Exception e2) {
        }
    }

    /**
     * Returns true only when the online state flipped; contacts not in the roster are ignored. A
     * flip on a watched contact also shows a notice, plays a sound, clears the watch and
     * unsubscribes its presence.
     */
    private boolean updateContact(String address, String os, String ua, String caption) {
        if (!RosterScreen.hasKey(address)) {
            return false;
        }
        boolean changed = false;
        RosterScreen.setLoaded(address, true);
        boolean online = isTrue(os);
        // Without a UA value, a state flip supplies AVAILABLE or NOT_AVAILABLE so the note follows
        // the new state.
        if (os != null && online != RosterScreen.isEnabled(address)) {
            changed = true;
            RosterScreen.setEnabled(address, online);
            if (isEmpty(ua)) {
                ua = online ? STATUS_AVAILABLE : STATUS_NOT_AVAILABLE;
            }
        }
        String status = mapStatus(ua);
        if (ua != null && !status.equals(RosterScreen.getNote(address))) {
            RosterScreen.setNote(address, status);
        }
        if (!isEmpty(caption)) {
            RosterScreen.setTag(address, caption);
        }
        // The notice goes into the open message screen's chat when there is one, otherwise into a
        // five-second alert over the current screen.
        if (changed && RosterScreen.isWatched(address)) {
            String info = RosterScreen.buildInfo(address, online, "");
            if (IMClient.messageScreen != null) {
                ChatListForm.deliverMessage(IMClient.messageScreen.address, info, "");
            } else {
                Alert alert = createTimedAlert(null, info, null, AlertType.INFO, 5000);
                IMClient.display.setCurrent(alert, IMClient.display.getCurrent());
            }
            RosterScreen.setWatched(address, false);
            Alert alert = new Alert(null);
            alert.setType(AlertType.WARNING);
            alert.getType().playSound(IMClient.display);
            enqueueRequest(buildUnsubscribePresence(address), null, 0, false);
        }
        if (IMClient.rosterScreen != null) {
            IMClient.rosterScreen.refreshItem(address);
        }
        return changed;
    }

    public static final boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Requires the UA record to hold a number; the sign-in chain writes 0 there after the list
     * loads.
     */
    public static final boolean isUaMode() {
        return 1 == Short.parseShort(readRecord("UA"));
    }

    /**
     * The sender comes from UI, or else from the first SN pair, read as group then address; a
     * delivery acknowledgment goes out only when deliverMessage accepts the message.
     */
    private void handleMessage(MessageParser parsed) {
        String group = null;
        String address = (String) parsed.getAttribute("UI");
        if (address == null) {
            try {
                Vector vector = (Vector) ((Vector) parsed.getAttribute("SN")).elementAt(0);
                group = (String) vector.elementAt(0);
                address = (String) vector.elementAt(1);
            } catch (Exception e) {
            }
        }
        if (!ChatListForm.deliverMessage(normalizeAddress(address), (String) parsed.getAttribute("MC"), group)) {
            return;
        }
        // The acknowledgment reuses the incoming message's sequence instead of a new transaction
        // id.
        enqueueRequest(buildMessageDeliver((String) parsed.getAttribute("MI"), parsed.getSequence()), this, 0, false);
    }

    /**
     * A disconnect answering a pending logout is passed to its owner as success, and one answering
     * any other pending request is ignored; an unsolicited one ends the session, clears the stored
     * id and shows resource 23 with the status.
     */
    private void handleDisconnect(MessageParser parsed) {
        FormField request = (FormField) pendingRequests.get(parsed.getSequence());
        if (request != null) {
            if (request.text.startsWith("WV11OR")) {
                request.owner.onServerReply(true, parsed, request.actionCode);
            }
            return;
        }
        resetSession(true);
        setSessionId(null);
        String status = parsed != null ? parsed.getStatus() : null;
        client.showError(formatResource(23, !isEmpty(status) ? new String[]{status} : null), null);
    }

    /**
     * GroupID reads the BG list and any other kind the BL list; each entry is marked blocked in
     * the roster.
     */
    private void applyBlockList(MessageParser parsed, String kind) {
        String key;
        if (kind.equals("GroupID")) {
            key = "BG";
        } else {
            key = "BL";
        }
        try {
            Vector vector = (Vector) parsed.getAttribute(key);
            if (vector != null) {
                for (int index = 0; index < vector.size(); index++) {
                    RosterScreen.setBlocked(normalizeAddress((String) vector.elementAt(index)), true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: configuration is loaded before any thread, the sender starts with
     * pendingSignIn set so its first run queues the login, and sessionActive keeps the new poll
     * thread running until the login reply.
     */
    public void start() {
        loadConfiguration();
        pendingSignIn = true;
        startThread(sendThread = new Thread(this));
        sessionActive = true;
        shutdown = false;
        firstSync = true;
        startPollThread();
        startSmsReceiver();
    }

    /**
     * Handles replies to requests this session owns, keyed by action code: 668 presence fetches,
     * 669 presence updates, 670 list creation, and 667 the sign-in chain. When ok is false, only
     * 668 and 667 show errors, and 667 also ends the session.
     */
    public void onServerReply(boolean ok, MessageParser parser, int code) {
        try {
            if (ok) {
                if (code == 668) {
                    if (isSuccessCode(parser.getStatus())) {
                        handlePresenceList(parser);
                    } else if (firstSync) {
                        firstSync = false;
                    }
                } else if (code == 669) {
                    if (!isSuccessCode(parser.getStatus())) {
                        if (firstSync) {
                            firstSync = false;
                        }
                        enqueueRequest(buildUpdatePacket("", STATUS_AVAILABLE, "", "", false, false, false), null, 0, false);
                    }
                } else if (code == 670) {
                    String status = parser.getStatus();
                    if (isSuccessCode(status)) {
                        enqueueRequest(buildListUpdate("", getContactList(), "", ""), this, 667, true);
                    } else {
                        client.showError(Messages.getString(23), new StringBuffer().append("CL:").append(status).toString());
                    }
                } else if (code == 667) {
                    String type = parser.getType();
                    // A status-type reply with a failing code is handled as a failed login.
                    if (type.equals("ST") && !isSuccessCode(parser.getStatus())) {
                        type = "RL";
                    }
                    if (type.equals("RL")) {
                        String result = parser.getStatus();
                        // On failure the session is reset and the stored id cleared; 501 shows
                        // message 21, other codes starting with 50 show message 22 with the code,
                        // and 531 or 409 show resource 1 and clear the stored password.
                        if (!isSuccessCode(result)) {
                            resetSession(true);
                            setSessionId(null);
                            String message = null;
                            if (!isEmpty(result)) {
                                String[] args = {result};
                                if (result.equals("501")) {
                                    message = Messages.getString(21);
                                } else if (result.startsWith("50")) {
                                    message = Messages.getString(22, args);
                                } else if (result.equals("531") || result.equals("409")) {
                                    message = getResource(1);
                                    clearStoredPassword();
                                }
                            }
                            if (message == null) {
                                message = Messages.getString(23);
                            }
                            client.showError(message, null);
                        } else {
                            // On success the id is taken into the field and HTTP enabled for
                            // bearer types 1 and 2; a KA attribute may shorten or lengthen
                            // keep-alive spacing.
                            String id = parser.getSessionId();
                            loggedIn = true;
                            sessionActive = false;
                            if (id != null) {
                                sessionId = id;
                                if (bearerType == 2 || bearerType == 1) {
                                    activeBearer = 1;
                                }
                                applyTtl(parser.getAttribute("KA"));
                                IMClient.loginForm.append("..");
                                // With quickSync the search step is skipped and the QS step below
                                // runs at once.
                                if (quickSync) {
                                    type = "QS";
                                } else {
                                    enqueueRequest(buildSearchRequest(), this, 667, true);
                                }
                            }
                        }
                    }
                    // Each step below may run in the same call when the previous step sets type,
                    // so one reply can advance several steps.
                    if (type.equals("QS")) {
                        clearContactList();
                        RosterScreen.clearStore();
                        RosterScreen.initStorage();
                        IMClient.loginForm.append("..");
                        if (isEmpty(contactListName)) {
                            enqueueRequest(buildGetListRequest(), this, 667, true);
                        } else {
                            type = "LG";
                        }
                    }
                    // Without a configured list name, the list comes from DC or CL; failing both,
                    // a default list name is built and marked fresh so it is created first with
                    // code 670.
                    if (type.equals("LG")) {
                        boolean fresh = false;
                        if (isEmpty(contactListName)) {
                            contactList = (String) parser.getAttribute("DC");
                            if (contactList == null) {
                                Object list = parser.getAttribute("CL");
                                if (list != null) {
                                    if (list instanceof String) {
                                        contactList = (String) list;
                                    } else if (list instanceof Vector) {
                                        contactList = (String) ((Vector) list).elementAt(0);
                                    }
                                }
                                if (contactList == null) {
                                    contactList = buildListAddress("~IM1.0_subscriptions-1", true);
                                    fresh = true;
                                }
                            }
                        } else {
                            contactList = buildListAddress(contactListName, true);
                        }
                        // The stored list never carries a prefix; builders add wv: when sending
                        // it.
                        contactList = stripPrefix(contactList);
                        IMClient.loginForm.append("..");
                        writeRecord("Dlist", contactList);
                        if (fresh) {
                            enqueueRequest(buildContactListRequest(getContactList()), this, 670, true);
                        } else {
                            enqueueRequest(buildListUpdate("", getContactList(), "", ""), this, 667, true);
                        }
                    }
                    // A successful ML reply fills the roster from UN, whose entries are either a
                    // bare address or a [name, address] pair; if UN is a single string the catch
                    // path adds that one user.
                    if (type.equals("ML")) {
                        if (isSuccessCode(parser.getStatus())) {
                            try {
                                Vector users = (Vector) parser.getAttribute("UN");
                                for (int size = users.size(); size != 0; size--) {
                                    Object entry = users.elementAt(size - 1);
                                    String name;
                                    String address;
                                    if (entry instanceof String) {
                                        name = (String) entry;
                                        address = name;
                                    } else {
                                        name = (String) ((Vector) entry).elementAt(0);
                                        address = (String) ((Vector) entry).elementAt(1);
                                    }
                                    String normalized = normalizeAddress(address);
                                    if (name != null && name.startsWith("wv:")) {
                                        name = stripPrefix(name);
                                    }
                                    if (!normalized.equals("")) {
                                        RosterScreen.allocateSlot(normalized);
                                        RosterScreen.setTitle(normalized, name);
                                    }
                                }
                            } catch (Exception e) {
                                Object single = parser.getAttribute("UN");
                                if (single != null && (single instanceof String)) {
                                    String name = normalizeAddress((String) single);
                                    if (!name.equals("")) {
                                        RosterScreen.allocateSlot(name);
                                        RosterScreen.setTitle(name, name);
                                    }
                                }
                            }
                        }
                        if (!suppressPresenceUpdates) {
                            enqueueRequest(buildUpdatePacket("", STATUS_AVAILABLE, "", "", true, true, true), this, 669, false);
                        }
                        // idleCounter is set to 16 so the requestPresence(null) call below passes
                        // its more-than-15 check and fetches presence at once.
                        writeRecord("UA", String.valueOf(0));
                        idleCounter = 16;
                        requestPresence(null);
                        RosterScreen.saveAll();
                        // Persists the session id that the login reply put in the field, so
                        // activateSession can resume it later.
                        setSessionId(sessionId);
                        client.showWelcome();
                        IMClient.loginForm = null;
                        enqueueRequest(buildGetBuddies(), null, 0, false);
                    }
                }
            } else if (code == 668) {
                client.showError(Messages.getString(23), null);
            } else if (code == 667) {
                resetSession(true);
                setSessionId(null);
                client.showError(Messages.getString(19), null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * These ScreenHost members are empty: the session implements the interface only so it can own
     * requests and receive onServerReply.
     */
    public void handleResult(String value, int index, int resultCode, boolean confirmed) {
    }

    public Displayable getDisplayable() {
        return null;
    }

    public void showScreen() {
    }

    /**
     * Only the exact string "T" is true; null or any other value is false.
     */
    public static boolean isTrue(String value) {
        boolean result = false;
        if (value != null && value.equals("T")) {
            result = true;
        }
        return result;
    }

    /**
     * AV, DI and NA map to the status names; any other value, including null, is returned
     * unchanged.
     */
    public static String mapStatus(String value) {
        if ("AV".equals(value)) {
            return STATUS_AVAILABLE;
        }
        if ("DI".equals(value)) {
            return STATUS_DISCREET;
        }
        if ("NA".equals(value)) {
            return STATUS_NOT_AVAILABLE;
        }
        return value;
    }

    /**
     * A missing or non-numeric value counts as 200 and so as success; for example "404" fails,
     * while null or "abc" pass.
     */
    public static boolean isSuccessCode(String value) {
        int code = parseIntOr(value, 200);
        return code >= 200 && code < 300;
    }

    /**
     * For example "wv:Alice@Example" becomes "alice@example"; null becomes an empty string.
     */
    public static String normalizeAddress(String value) {
        return stripPrefix(value).toLowerCase();
    }

    /**
     * Drops everything up to the first colon, so "wv:bob@x" becomes "bob@x"; text without a colon
     * is returned unchanged.
     */
    public static String stripPrefix(String value) {
        if (value == null) {
            return "";
        }
        int indexOf = value.indexOf(':');
        if (indexOf == -1) {
            return value;
        }
        return value.substring(indexOf + 1);
    }

    /**
     * Keeps the part before the first '@', so "bob@x" becomes "bob".
     */
    public static String stripDomain(String value) {
        if (value == null) {
            return "";
        }
        int indexOf = value.indexOf('@');
        if (indexOf == -1) {
            return value;
        }
        return value.substring(0, indexOf);
    }

    /**
     * Compares the user parts only and is case-sensitive; "bob@a" and "bob@b" are the same user.
     */
    public static boolean sameUser(String first, String second) {
        return stripDomain(first).equals(stripDomain(second));
    }

    /**
     * Returns the text after the first '@', or an empty string when there is none or the value is
     * null.
     */
    public static String getDomain(String value) {
        if (value != null) {
            int indexOf = value.indexOf('@');
            if (indexOf != -1) {
                return value.substring(indexOf + 1, value.length());
            }
        }
        return "";
    }

    /**
     * Builds "user/name@domain" from userAddress; for example user "alice@x" and name "friends"
     * give "alice/friends@x". With exact false the name is lowercased first.
     */
    public static String buildListAddress(String name, boolean exact) {
        if (!exact) {
            name = name.toLowerCase();
        }
        String base = stripDomain(userAddress);
        String domain = getDomain(userAddress);
        StringBuffer buffer = new StringBuffer();
        buffer.append(base).append('/').append(name);
        if (domain.length() != 0) {
            buffer.append('@').append(domain);
        }
        return buffer.toString();
    }

    public static boolean isValidAddress(String value) {
        return value != null && value.length() > 0 && value.indexOf(' ') == -1;
    }

    /**
     * For example "Bob@X" becomes "wv:bob@x"; the value must not be null.
     */
    public static String toLowerWvAddress(String value) {
        return addWvPrefix(value).toLowerCase();
    }

    public static String addWvPrefix(String value) {
        if (value.startsWith("wv:")) {
            return value;
        }
        return new StringBuffer().append("wv:").append(value).toString();
    }

    /**
     * Falls back to the user part of userAddress when no SN record is stored.
     */
    public static String getScreenName() {
        String name = readRecord("SN");
        if (isEmpty(name)) {
            name = stripDomain(userAddress);
        }
        return name;
    }

    /**
     * Each call reads the stored counter once per run if needed, increments it and writes it back,
     * so ids continue across restarts; for example a stored "999" yields "1" next, since 1000
     * wraps to 1.
     */
    public static String nextTransactionId() {
        if (transactionCounter == 0) {
            transactionCounter = parseIntOr(readRecord("Tid"), 0);
        }
        transactionCounter++;
        if (transactionCounter == 1000) {
            transactionCounter = 1;
        }
        writeRecord("Tid", Integer.toString(transactionCounter));
        return Integer.toString(transactionCounter);
    }

    /**
     * Returns the first difference of lowercased characters, or the length difference; for example
     * "abc" against "ABd" gives 'c' minus 'd', which is -1.
     */
    public static int compareIgnoreCase(String first, String second) {
        int min = Math.min(first.length(), second.length());
        for (int index = 0; index < min; index++) {
            int diff = Character.toLowerCase(first.charAt(index)) - Character.toLowerCase(second.charAt(index));
            if (diff != 0) {
                return diff;
            }
        }
        return first.length() - second.length();
    }

    /**
     * The instanceof check also handles null, which returns an empty string.
     */
    public static String truncate(String value, int max) {
        if (value instanceof String) {
            if (value.length() > max) {
                return value.substring(0, max);
            }
            return value;
        }
        return "";
    }

    public static String encryptText(String key, String text) {
        return xorCipher(true, key, text);
    }

    public static String decryptText(String key, String text) {
        return xorCipher(false, key, text);
    }

    /**
     * Encryption adds 197 to each character and then XORs it with 90 and the key character at the
     * same position modulo key length; decryption XORs first and subtracts 197, so the two undo
     * each other, and char arithmetic wraps at 16 bits. A null or empty key is replaced by a fixed
     * one-character key.
     */
    private static String xorCipher(boolean encrypt, String key, String text) {
        StringBuffer buffer = new StringBuffer(text);
        if (isEmpty(key)) {
            key = "w";
        }
        for (int index = 0; index < buffer.length(); index++) {
            char current = buffer.charAt(index);
            if (encrypt) {
                current += 197;
            }
            int mixed = (current ^ 90) ^ key.charAt(index % key.length());
            if (!encrypt) {
                mixed -= 197;
            }
            buffer.setCharAt(index, (char) mixed);
        }
        return buffer.toString();
    }

    /**
     * Settings are stored under their number as the record name.
     */
    public static boolean storeSetting(int id, String value) {
        return writeRecord(String.valueOf(id), value);
    }

    /**
     * Keeps one record per name in its own store named "wvim." plus the name, deleting any old
     * records before adding the new one; returns false when opening or writing fails, such as for
     * a null value.
     */
    public static synchronized boolean writeRecord(String name, String value) {
        boolean ok = false;
        if (name != null && name.length() > 0) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(new StringBuffer().append("wvim.").append(name).toString(), true);
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    store.deleteRecord(enumeration.nextRecordId());
                }
                // Setting 115 is encrypted with the current userAddress as key, so readRecord can
                // only decrypt it under the same address.
                if (name.equals(String.valueOf(115))) {
                    value = encryptText(userAddress, value);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                new DataOutputStream(stream).writeUTF(value);
                byte[] bytes = stream.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
                ok = true;
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                try {
                    store.closeRecordStore();
                } catch (Exception e3) {
                }
            } catch (Throwable th) {
                try {
                    store.closeRecordStore();
                } catch (Exception e4) {
                }
                throw th;
            }
        }
        // Writing setting 175 changes the user address, so the stored password, which is keyed on
        // that address, is cleared first; this runs even if the write failed.
        if (name.equals(String.valueOf(175))) {
            clearStoredPassword();
            userAddress = normalizeAddress(value);
            userName = stripDomain(userAddress);
        }
        return ok;
    }

    private static void clearStoredPassword() {
        storeSetting(115, "");
    }

    /**
     * A missing or empty record gives the fallback; otherwise the value must equal expected
     * exactly.
     */
    public static boolean matchRecord(String name, String expected, boolean fallback) {
        String value = readRecord(name);
        if (isEmpty(value)) {
            return fallback;
        }
        return value.equals(expected);
    }

    public static String getSetting(int id) {
        return readRecord(String.valueOf(id));
    }

    /**
     * Opens the store with create set, so reading an unknown name creates an empty store and
     * returns null; only the first record is read.
     */
    public static synchronized String readRecord(String name) {
        String value = null;
        if (name != null && name.length() > 0) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(new StringBuffer().append("wvim.").append(name).toString(), true);
                availableStorage = store.getSizeAvailable();
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
                    value = new DataInputStream(stream).readUTF();
                }
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            } catch (Exception e2) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            } catch (Throwable th) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e4) {
                }
                throw th;
            }
        }
        // Reading setting 175 also refreshes userAddress and userName, which the decryption of
        // setting 115 below depends on.
        if (name.equals(String.valueOf(175))) {
            userAddress = normalizeAddress(value);
            userName = stripDomain(userAddress);
        }
        if (value != null && name.equals(String.valueOf(115))) {
            value = decryptText(userAddress, value);
        }
        return value;
    }

    /**
     * Index 0 to 9 returns a cached icon of the current brand, and 99 returns the brand logo or
     * null for brand 0; index 99 always reloads the sheet and rebuilds the cache, and only
     * IOException is caught.
     */
    public static synchronized Image getIcon(short index) {
        try {
            if (index != 99 && icons != null) {
                return icons[index];
            }
            Image image = Image.createImage("/gfx.png");
            int brand = getBrand();
            // The sheet is ten cells wide, and each brand uses one row; a 140-pixel sheet gives
            // 14-pixel cells, which are cut 10 pixels high, while other widths give square cells.
            int cell = image.getWidth() / 10;
            int cellHeight = cell;
            if (cellHeight == 14) {
                cellHeight = 10;
            }
            icons = new Image[10];
            for (int i = 0; i < 10; i++) {
                icons[i] = cropImage(image, i * cell, brand * cellHeight, cell, cellHeight);
            }
            if (index == 99) {
                if (brand == 0) {
                    return null;
                }
                // Logos sit below the five icon rows, one per fifth of the width; for a 140 by 80
                // sheet with 10-pixel rows, each logo is 28 wide and 30 high, and brand 2's starts
                // at x 56.
                int width = image.getWidth() / 5;
                int height = image.getHeight() - (5 * cellHeight);
                return cropImage(image, brand * width, image.getHeight() - height, width, height);
            }
            return getIcon(index);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws the source shifted by the cell offset into a blank image of the cell size, then
     * returns an immutable copy.
     */
    private static Image cropImage(Image image, int x, int y, int width, int height) {
        Image target = Image.createImage(width, height);
        target.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        return Image.createImage(target);
    }

    /**
     * Appends a field and, unless it is the last, a ';' separator; a null value adds an empty
     * field.
     */
    public static void appendField(StringBuffer buffer, String value, boolean last) {
        if (buffer != null) {
            buffer.append(value != null ? value : "");
            if (!last) {
                buffer.append(';');
            }
        }
    }

    /**
     * Adds a trailing ';' if missing, which changes the buffer; the result is 0 for the first
     * field and otherwise the index of the ';' before the field. For "a;bb;", searching "bb"
     * returns 1.
     */
    public static int indexOfField(StringBuffer buffer, String name) {
        int length = buffer.length();
        if (length != 0) {
            if (buffer.charAt(length - 1) != ';') {
                buffer.append(';');
            }
            StringBuffer current = new StringBuffer();
            int start = 0;
            for (int index = 0; index < buffer.length(); index++) {
                char c = buffer.charAt(index);
                if (c == ';') {
                    if (current.toString().equals(name)) {
                        return start;
                    }
                    current.setLength(0);
                    start = index;
                } else {
                    current.append(c);
                }
            }
        }
        return -1;
    }

    /**
     * Deletes the field with one separator; in "a;bb;", removing "bb" deletes ";bb" from index 1
     * and leaves "a;", and removing "a" deletes "a;" and leaves "bb;".
     */
    public static boolean removeField(StringBuffer buffer, String name) {
        int position = indexOfField(buffer, name);
        if (position != -1) {
            buffer.delete(position, position + name.length() + 1);
            return true;
        }
        return false;
    }

    /**
     * Null, empty or non-numeric text gives the fallback.
     */
    public static int parseIntOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The brand comes from the AB record, defaulting to 0; resources are reloaded for it and the
     * icon cache cleared so icons are cut from the new row.
     */
    public void loadBrand() {
        brand = getIntRecord("AB", 0);
        loadResources(getBrand());
        icons = null;
    }

    /**
     * The resource file holds 35 UTF strings per brand in brand order, so brand 2 skips 70 strings
     * first; the locale file is tried before the fallback file, and on any error the remaining
     * entries stay null.
     */
    public static synchronized void loadResources(int brand) {
        InputStream stream = null;
        resourceStrings = new String[35];
        try {
            stream = IMClient.display.getClass().getResourceAsStream(new StringBuffer().append("/wvim_res.").append(Messages.localeSuffix).toString());
            if (stream == null) {
                stream = IMClient.display.getClass().getResourceAsStream("/wvim_res.xx");
            }
            DataInputStream data = new DataInputStream(stream);
            for (int skip = 0; skip < brand * 35; skip++) {
                data.readUTF();
            }
            for (int index = 0; index < 35; index++) {
                resourceStrings[index] = data.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Replaces only the first occurrence; text without the search string is returned unchanged.
     */
    private static String replaceFirst(String text, String find, String replacement) {
        int indexOf = text.indexOf(find);
        return indexOf >= 0 ? new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + find.length())).toString() : text;
    }

    public static String getResource(int index) {
        return formatResource(index, null);
    }

    /**
     * Returns "Err" for an index outside 0 to 34 or a string that could not be loaded; resources
     * load on first use for the current brand.
     */
    public static String formatResource(int index, String[] args) {
        String result = "Err";
        int brand = getBrand();
        if (index >= 0 && index < 35) {
            try {
                if (resourceStrings == null) {
                    loadResources(brand);
                }
                String template = resourceStrings[index];
                if (template != null) {
                    result = fillArguments(template, args);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    // One argument fills "%U"; more fill "%0U", "%1U" and so on.
    static String fillArguments(String template, String[] args) {
        // Null args return the template unchanged, and each placeholder is replaced at its first
        // occurrence only; for example "%0U and %1U" with ["a", "b"] gives "a and b".
        if (args != null) {
            if (args.length == 1) {
                template = replaceFirst(template, "%U", args[0]);
            } else {
                for (int argIndex = 0; argIndex < args.length; argIndex++) {
                    template = replaceFirst(template, new StringBuffer().append("%").append(argIndex).append("U").toString(), args[argIndex]);
                }
            }
        }
        return template;
    }

    /**
     * The image, when given, is centred on its own line; the listener is set only together with a
     * command, and any error returns null.
     */
    public static Form createForm(String title, Image image, Command command, CommandListener listener) {
        Form form = null;
        try {
            form = new Form(title);
            if (image != null) {
                form.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
            }
            if (command != null) {
                form.addCommand(command);
                form.setCommandListener(listener);
            }
        } catch (Exception e) {
        }
        return form;
    }

    /**
     * The listener is set even when no command is given; any error returns null.
     */
    public static Form createTextForm(String title, String label, String text, Command command, CommandListener listener) {
        Form form = null;
        try {
            form = new Form(title);
            form.append(new StringItem(label, text));
            if (command != null) {
                form.addCommand(command);
            }
            form.setCommandListener(listener);
        } catch (Exception e) {
        }
        return form;
    }

    public static Form createItemForm(String title, Item[] items, Command[] commands, CommandListener listener) {
        Form form = new Form(title, items);
        if (commands != null) {
            for (Command command : commands) {
                form.addCommand(command);
            }
        }
        if (listener != null) {
            form.setCommandListener(listener);
        }
        return form;
    }

    /**
     * A titleless alert that closes after 1.5 seconds.
     */
    public static final Alert createAlert(String text, AlertType type) {
        return createTimedAlert(null, text, null, type, 1500);
    }

    public static final Alert createTimedAlert(String title, String text, Image image, AlertType type, int timeout) {
        Alert alert = new Alert(title, text, image, type);
        alert.setTimeout(timeout);
        return alert;
    }

    /**
     * An implicit list; command and listener are always attached.
     */
    public static List createList(String title, String[] items, Command command, CommandListener listener) {
        List list;
        if (items != null) {
            list = new List(title, List.IMPLICIT, items, null);
        } else {
            list = new List(title, List.IMPLICIT);
        }
        list.addCommand(command);
        list.setCommandListener(listener);
        return list;
    }

    /**
     * Doubles each double quote and wraps the value in quotes when it has a quote, space, comma,
     * parenthesis, '=' or '&'; for example: say "hi" becomes "say ""hi""" in quotes. Other values,
     * including an empty one, come back unchanged.
     */
    public static String quoteIfNeeded(String value) {
        int quote = 0;
        StringBuffer buffer = new StringBuffer(value.length() + 10);
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c == '\"') {
                buffer.append('\"');
                quote = 1;
            } else if (quote == 0 && (c == ' ' || c == ',' || c == '(' || c == ')' || c == '=' || c == '&')) {
                quote = 1;
            }
            buffer.append(c);
        }
        if (quote != 0) {
            return new StringBuffer().append("\"").append(buffer.toString()).append("\"").toString();
        }
        return buffer.toString();
    }

    /**
     * For example code "GL", id "7" and session "abc" give "WV11GL7 SI=abc"; the id follows the
     * code directly so enqueueRequest can read it back.
     */
    public static final StringBuffer newCommandBuffer(String code, String id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WV11");
        buffer.append(code);
        buffer.append(id);
        buffer.append(" SI=");
        buffer.append(sessionId);
        return buffer;
    }

    public static final StringBuffer newCommandBufferWithId(String code) {
        return newCommandBuffer(code, nextTransactionId());
    }

    /**
     * Acknowledges a server message by echoing its sequence with status 200 under the current
     * session.
     */
    public static final String buildStatusPacket(String sequence) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WV11ST");
        buffer.append(sequence);
        buffer.append(" SI=");
        buffer.append(sessionId);
        buffer.append(" ST=200");
        return buffer.toString();
    }

    /**
     * Carries no session id, since none exists before login; the password, SH, DB and TL parts are
     * left out when their values are empty.
     */
    public static final String buildLoginRequest(String user, String pass, String shared, String db, String timeout) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WV11LR");
        buffer.append(nextTransactionId());
        buffer.append(" UI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        buffer.append(" CI=");
        buffer.append(clientId);
        if (!pass.equals("")) {
            buffer.append(" PW=");
            buffer.append(quoteIfNeeded(pass));
        }
        if (!shared.equals("")) {
            buffer.append(" SH=");
            buffer.append(shared);
        }
        if (!db.equals("")) {
            buffer.append(" DB=");
            buffer.append(db);
        }
        buffer.append(" SC=123467");
        if (!timeout.equals("")) {
            buffer.append(" TL=");
            buffer.append(timeout);
        }
        return buffer.toString();
    }

    /**
     * In aolMode an extra EB parameter is appended to the logout.
     */
    public static final String buildLogoutRequest() {
        StringBuffer buffer = newCommandBufferWithId("OR");
        if (aolMode) {
            buffer.append(" EB=(aol/1.2,NL=0)");
        }
        return buffer.toString();
    }

    public static final String buildGetListRequest() {
        return newCommandBufferWithId("GL").toString();
    }

    public static final String buildKeepAlive(String ttl) {
        StringBuffer buffer = newCommandBufferWithId("KA");
        buffer.append(" TL=");
        buffer.append(ttl);
        return buffer.toString();
    }

    /**
     * Identifies by CI when a contact value is given and by the session id otherwise.
     */
    public static final String buildPollRequest(String contact, String session) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WV11PO");
        buffer.append(nextTransactionId());
        if (!contact.equals("")) {
            buffer.append(" CI=");
            buffer.append(contact);
        } else {
            buffer.append(" SI=");
            buffer.append(session);
        }
        return buffer.toString();
    }

    public static final String buildSearchRequest() {
        StringBuffer buffer = newCommandBufferWithId("SQ");
        buffer.append(" CI=");
        buffer.append(clientId);
        buffer.append(" RF=(WV,(FF,IF,PF,GE))");
        buffer.append(" AR=F");
        return buffer.toString();
    }

    /**
     * Uses two transaction ids: the first names the invitation and keys the pendingNames entry,
     * the second numbers the command itself. Only the first user is remembered for the reply
     * notice; null users are skipped, and the first flag here means a comma is needed.
     */
    public static final String buildInviteRequest(String group, String owner, String[] users, String reason) {
        String id = nextTransactionId();
        if (users != null && users.length > 0 && users[0] != null) {
            pendingNames.put(id, new StringBuffer().append(group).append("\n").append(users[0]).toString());
        }
        StringBuffer buffer = newCommandBufferWithId("IR");
        buffer.append(" II=");
        buffer.append(id);
        buffer.append(" IT=GR");
        if (users != null) {
            buffer.append(" UI=(");
            boolean first = false;
            for (int index = 0; index < users.length; index++) {
                if (users[index] != null) {
                    if (first) {
                        buffer.append(",");
                    }
                    buffer.append(quoteIfNeeded(toLowerWvAddress(users[index])));
                    first = true;
                }
            }
            buffer.append(")");
        }
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append(" IR=");
        buffer.append(quoteIfNeeded(owner));
        return buffer.toString();
    }

    public static final String buildInviteResponse(String group, String inviteId, String owner, boolean accepted) {
        StringBuffer buffer = newCommandBufferWithId("UI");
        buffer.append(" II=");
        buffer.append(inviteId);
        buffer.append(" AC=");
        buffer.append(accepted ? "T" : "F");
        if (accepted) {
            buffer.append(" IX=\"Accepted\"");
        } else {
            buffer.append(" IX=\"Rejected\"");
        }
        return buffer.toString();
    }

    /**
     * With an empty action only the list is named; "AddNickList" adds a nick and address pair, and
     * any other non-empty action removes the member.
     */
    public static final String buildListUpdate(String action, String list, String nick, String member) {
        StringBuffer buffer = newCommandBufferWithId("LM");
        buffer.append(" CL=");
        buffer.append(quoteIfNeeded(addWvPrefix(list)));
        if (!action.equals("")) {
            String memberAddress = toLowerWvAddress(member);
            buffer.append(" ");
            if (action.equals("AddNickList")) {
                buffer.append("AN");
                buffer.append("=((");
                buffer.append(quoteIfNeeded(nick));
                buffer.append(",");
                buffer.append(quoteIfNeeded(memberAddress));
                buffer.append("))");
            } else {
                buffer.append("RN");
                buffer.append("=(");
                buffer.append(quoteIfNeeded(memberAddress));
                buffer.append(")");
            }
        }
        return buffer.toString();
    }

    public static final String buildCapabilityRequest() {
        StringBuffer buffer = newCommandBufferWithId("CA");
        buffer.append(" PS=(OS,CF,CC) DL=T");
        return buffer.toString();
    }

    public static final String buildDataRequest() {
        StringBuffer buffer = newCommandBufferWithId("DA");
        buffer.append(" DL=T");
        return buffer.toString();
    }

    /**
     * Sent with code 670 during sign-in when a default list had to be made up.
     */
    public static final String buildContactListRequest(String list) {
        StringBuffer buffer = newCommandBufferWithId("CL");
        buffer.append(" CL=");
        buffer.append(quoteIfNeeded(addWvPrefix(list)));
        buffer.append(" CP=((DE,T))");
        return buffer.toString();
    }

    /**
     * Client info and availability are only included while firstSync is set, otherwise UV is sent
     * empty; online picks OP and otherwise CS in the availability block.
     */
    public static final String buildUpdatePacket(String action, String status, String nick, String text, boolean withVersion, boolean withPresence, boolean online) {
        StringBuffer buffer = newCommandBufferWithId("UP");
        buffer.append(" UV=(");
        if (firstSync) {
            if (withVersion) {
                buffer.append("(CF,((CT,MP),(DM,\"Nokia\"),(CP,\"Nokia\"),(CV,\"");
                if (!isEmpty(swVersion)) {
                    buffer.append(swVersion);
                } else {
                    buffer.append("1.0");
                }
                buffer.append("\")))");
                if (withPresence) {
                    buffer.append(",");
                }
            }
            if (withPresence) {
                buffer.append("(CC,(CM,(((CA,IM),(SA,");
                if (online) {
                    buffer.append("OP");
                } else {
                    buffer.append("CS");
                }
                buffer.append(")))))");
            }
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Names one user when given, otherwise the whole contact list.
     */
    public static final String buildSubscribePresence(String user) {
        StringBuffer buffer = newCommandBufferWithId("SB");
        if (!isEmpty(user)) {
            buffer.append(" UI=");
            buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        } else {
            buffer.append(" CL=");
            buffer.append(quoteIfNeeded(addWvPrefix(getContactList())));
        }
        appendPresenceSpec(buffer);
        return buffer.toString();
    }

    public static final String buildUnsubscribePresence(String user) {
        StringBuffer buffer = newCommandBufferWithId("PS");
        if (!isEmpty(user)) {
            buffer.append(" UI=");
            buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        } else {
            buffer.append(" CL=");
            buffer.append(quoteIfNeeded(addWvPrefix(getContactList())));
        }
        return buffer.toString();
    }

    public static final String buildGetPresence(String user) {
        StringBuffer buffer = newCommandBufferWithId("GP");
        if (!isEmpty(user)) {
            buffer.append(" UI=");
            buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        } else {
            buffer.append(" CL=");
            buffer.append(quoteIfNeeded(addWvPrefix(getContactList())));
        }
        appendPresenceSpec(buffer);
        return buffer.toString();
    }

    /**
     * A target containing '/' is sent as a group, which matches the "user/name@domain" form built
     * by buildListAddress; any other target is sent as a user.
     */
    public static final String buildSendMessage(String address, String target, String message) {
        StringBuffer buffer = newCommandBufferWithId("SM");
        buffer.append(" DE=F");
        if (target.indexOf('/') != -1) {
            buffer.append(" GI=");
        } else {
            buffer.append(" UI=");
        }
        buffer.append(quoteIfNeeded(toLowerWvAddress(target)));
        buffer.append(" MC=");
        buffer.append(quoteIfNeeded(message));
        return buffer.toString();
    }

    public static final String buildGetBuddies() {
        return newCommandBufferWithId("GB").toString();
    }

    public static final String buildBlockEntry(boolean block, boolean blockList, String user) {
        StringBuffer buffer = newCommandBufferWithId("BE");
        if (blockList) {
            buffer.append(" BL=");
        } else {
            buffer.append(" UU=");
        }
        buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        buffer.append(" BU=T GU=F");
        return buffer.toString();
    }

    /**
     * Reuses the given transaction id, so the delivery answer carries the incoming message's
     * sequence.
     */
    public static final String buildMessageDeliver(String id, String transactionId) {
        StringBuffer buffer = newCommandBuffer("MD", transactionId);
        buffer.append(" MI=");
        buffer.append(id);
        return buffer.toString();
    }

    /**
     * Creates an open group named and titled by title, joins it at once with owner as screen name,
     * and sets SA to T.
     */
    public static final String buildCreateGroup(String group, String owner, String title) {
        StringBuffer buffer = newCommandBufferWithId("CG");
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append(" GP=((NM,");
        buffer.append(quoteIfNeeded(title));
        buffer.append("),(AT,Open),(PM,F),(SE,F),(TO,");
        buffer.append(quoteIfNeeded(title));
        buffer.append("))");
        buffer.append(" JG=T");
        buffer.append(" SN=((");
        buffer.append(quoteIfNeeded(owner));
        buffer.append(",");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append("))");
        buffer.append(" SA=T");
        return buffer.toString();
    }

    public static final String buildDeleteGroup(String group) {
        StringBuffer buffer = newCommandBufferWithId("DG");
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        return buffer.toString();
    }

    /**
     * The user value is used as the screen name paired with the group.
     */
    public static final String buildJoinGroup(String group, String user) {
        StringBuffer buffer = newCommandBufferWithId("JG");
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append(" SN=((");
        buffer.append(quoteIfNeeded(user));
        buffer.append(",");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append("))");
        buffer.append(" JR=T");
        buffer.append(" SA=T");
        return buffer.toString();
    }

    public static final String buildLeaveGroup(String group) {
        StringBuffer buffer = newCommandBufferWithId("LU");
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        return buffer.toString();
    }

    public static final String buildRemoveUser(String group, String user) {
        StringBuffer buffer = newCommandBufferWithId("RE");
        buffer.append(" GI=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(group)));
        buffer.append(" AU=");
        buffer.append(quoteIfNeeded(toLowerWvAddress(user)));
        return buffer.toString();
    }

    /**
     * CF is requested only while firstSync is set and HTTP is in use; OS, UA and CC are always
     * requested.
     */
    public static final void appendPresenceSpec(StringBuffer buffer) {
        buffer.append(" PS=(OS,UA,");
        if (firstSync && activeBearer != 0) {
            buffer.append("CF,");
        }
        buffer.append("CC)");
    }

    /**
     * Set by loadBrand; selects the resource block, icon row and logo column.
     */
    public static int getBrand() {
        return brand;
    }
}
