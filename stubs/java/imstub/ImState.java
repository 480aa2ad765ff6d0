// Stand-in IM server (stub): accounts, sessions, contact lists, presence, messages and groups,
// and the handling of each request the client sends.
package imstub;

import static imstub.Wire.find;
import static imstub.Wire.first;
import static imstub.Wire.list;
import static imstub.Wire.text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The server's state; all of it is guarded by this object's lock. A reply carries the request's
 * transaction and SI: on success the request's code reversed (LR gives RL, GP gives PG...) or ST,
 * with ST=200; on failure ST with the error status. Pushes to a session (PN, NM, IU, RI, GG, UL)
 * get their own transaction numbers from 1000 up, out of the client's range (1-999).
 */
final class ImState {
    /** A phone's SMS link; pushes for a session bound to it go out at once. */
    interface Link {
        boolean send(String message);
    }

    static final String OK = "200", BAD = "400", FORBIDDEN = "403", WRONG_PASSWORD = "409",
            UNSUPPORTED = "501", UNKNOWN_USER = "531", NO_SESSION = "604", NO_GROUP = "800",
            GROUP_EXISTS = "801", NOT_MEMBER = "808";
    static final List<String> ALL_ATTRS = Arrays.asList("OS", "UA", "CF", "CC");
    static final List<String> FUNCTIONS = Arrays.asList("FF", "IF", "PF", "GE");
    static final List<String> KEPT_PUSHES = Arrays.asList("NM", "IU", "RI");

    static final class User {
        final String id, password;
        final Map<String, ContactList> lists = new LinkedHashMap<String, ContactList>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final List<Push> held = new ArrayList<Push>(); // messages and invitations for the next session
        Session session;
        boolean open = true, visible = true; // SA=OP from UP; presence published (CA) or withdrawn (DA)
        String clientType; // CT from UP

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    static final class ContactList {
        final String address;
        boolean isDefault;
        final Map<String, String> nicks = new LinkedHashMap<String, String>(); // user id -> nickname

        ContactList(String address) {
            this.address = address;
        }
    }

    static final class Session {
        final String id;
        final User user;
        long ttl, seen;
        Link link;
        boolean ready; // set by the first GP, GB or UP, which the client sends once logged in
        final List<Push> queue = new ArrayList<Push>();
        final Map<String, Push> unacked = new LinkedHashMap<String, Push>(); // NM sent, no MD yet
        final Set<String> watching = new HashSet<String>(); // SB subscriptions

        Session(String id, User user, long ttl, Link link) {
            this.id = id;
            this.user = user;
            this.ttl = ttl;
            this.link = link;
            seen = System.currentTimeMillis();
        }
    }

    static final class Group {
        final String key, address, owner;
        String topic = "";
        boolean open = true;
        final Map<String, String> members = new LinkedHashMap<String, String>(); // user id -> screen name
        final Set<String> invited = new HashSet<String>();

        Group(String key, String address, String owner) {
            this.key = key;
            this.address = address;
            this.owner = owner;
        }
    }

    static final class Invite {
        final String id, inviterRef, group, address, inviter, invitee;

        Invite(String id, String inviterRef, Group g, String inviter, String invitee) {
            this.id = id;
            this.inviterRef = inviterRef;
            this.group = g.key;
            this.address = g.address;
            this.inviter = inviter;
            this.invitee = invitee;
        }
    }

    /** A message for one session, rendered with a fresh transaction when it goes out. */
    static final class Push {
        final String type, messageId;
        final Object[] attrs;

        Push(String type, String messageId, Object... attrs) {
            this.type = type;
            this.messageId = messageId;
            this.attrs = attrs;
        }
    }

    /** Ends a request with an error status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String status;

        Fail(String status) {
            super(status, null, false, false);
            this.status = status;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final List<Invite> invites = new ArrayList<Invite>();
    private final Random random = new SecureRandom();
    private int pushCounter = 999, messageCounter, inviteCounter;

    /** Reads "userid password" lines; blank lines and lines starting with # are skipped. */
    synchronized void loadUsers(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#")) users.put(key(f[0]), new User(key(f[0]), f[1]));
        }
    }

    /** "wv:Bob@example.com" -> "bob@example.com": without the scheme, lowercased. */
    static String bare(String address) {
        if (address == null) return "";
        return address.substring(address.indexOf(':') + 1).toLowerCase();
    }

    /** "wv:Bob@example.com" -> "bob", "wv:alice/party@x" -> "alice/party": users, lists and groups are keyed so. */
    static String key(String address) {
        String b = bare(address);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(0, at);
    }

    // ---- requests

    /**
     * Handles a request text that came over HTTP (via null) or over an SMS link, and returns
     * the replies followed by the pushes now due for the requesting session.
     */
    synchronized List<String> handle(String text, Link via) {
        List<String> out = new ArrayList<String>();
        List<Wire> requests = Wire.parseAll(text);
        if (requests.isEmpty()) out.add(Wire.format("ST", "", "", "ST", BAD));
        for (Wire m : requests) handle(m, via, out);
        return out;
    }

    private void handle(Wire m, Link via, List<String> out) {
        expireSessions();
        String sid = m.str("SI") == null ? "" : m.str("SI");
        Session s = sessions.get(sid);
        try {
            if (m.type.equals("LR")) {
                login(m, via, out);
                return;
            }
            if (s == null) {
                if (!m.type.equals("ST")) throw new Fail(NO_SESSION);
                return;
            }
            s.seen = System.currentTimeMillis();
            if (via != null) s.link = via;
            String status = request(m, s, out);
            if (status != null) out.add(Wire.format("ST", m.tx, sid, "ST", status));
        } catch (Fail f) {
            out.add(Wire.format("ST", m.tx, sid, "ST", f.status));
        } catch (RuntimeException e) { // a request of an unexpected shape
            out.add(Wire.format("ST", m.tx, sid, "ST", BAD));
        }
        if (s != null && s.ready && sessions.get(s.id) == s) {
            for (Push p : s.queue) out.add(sent(s, p));
            s.queue.clear();
        }
    }

    /** Handles a request of a logged-in session; returns the status for a plain ST reply, or null. */
    private String request(Wire m, Session s, List<String> out) {
        User u = s.user;
        switch (m.type) {
            case "ST": // the client's acknowledgement of a push
            case "PO": // a poll: the queued pushes are the answer
                return null;
            case "KA":
                s.ttl = ttl(m.str("TL"), s.ttl);
                out.add(ok(m, s, "AK", "KA", String.valueOf(s.ttl)));
                return null;
            case "SQ": {
                Object asked = find(m.attrs.get("RF"), "WV");
                List<Object> agreed = new ArrayList<Object>();
                for (Object f : asked instanceof List ? (List<?>) asked : FUNCTIONS) if (FUNCTIONS.contains(f)) agreed.add(f);
                out.add(ok(m, s, "QS", "AF", list("WV", agreed)));
                return null;
            }
            case "GL": {
                List<Object> all = new ArrayList<Object>();
                String def = null;
                for (ContactList l : u.lists.values()) {
                    all.add(l.address);
                    if (l.isDefault) def = l.address;
                }
                out.add(ok(m, s, "LG", "CL", all.isEmpty() ? null : all, "DC", def));
                return null;
            }
            case "CL": {
                ContactList l = ownList(u, m.str("CL"), true);
                if ("T".equals(find(m.attrs.get("CP"), "DE"))) {
                    for (ContactList other : u.lists.values()) other.isDefault = false;
                    l.isDefault = true;
                }
                return OK;
            }
            case "LM":
                return listMembers(m, s, out);
            case "UP":
                s.ready = true;
                return updatePresence(m, u);
            case "CA":
            case "DA": {
                if (!"T".equals(m.str("DL"))) return UNSUPPORTED;
                boolean visible = m.type.equals("CA");
                if (visible != u.visible) {
                    u.visible = visible;
                    presenceChanged(u);
                }
                return OK;
            }
            case "GP": {
                s.ready = true;
                Collection<String> attrs = m.attrs.containsKey("PS") ? asStrings(m.items("PS")) : ALL_ATTRS;
                List<Object> found = new ArrayList<Object>();
                for (User t : targets(m, u)) {
                    List<Object> entry = presence(t, u, attrs);
                    if (entry != null) found.add(entry);
                }
                out.add(ok(m, s, "PG", "PR", found.isEmpty() ? null : found));
                return null;
            }
            case "SB":
            case "PS":
                for (User t : targets(m, u)) {
                    if (m.type.equals("PS")) {
                        s.watching.remove(t.id);
                    } else if (s.watching.add(t.id)) {
                        deliver(s, new Push("PN", null, "PR", list(presence(t, u, ALL_ATTRS))));
                    }
                }
                return OK;
            case "SM":
                return sendMessage(m, s, out);
            case "MD":
                return s.unacked.remove(m.str("MI")) != null ? OK : BAD;
            case "BE": {
                List<User> add = users(m.items("BL"));
                List<User> remove = users(m.items("UU"));
                for (User t : add) u.blocked.add(t.id);
                for (User t : remove) u.blocked.remove(t.id);
                presenceChanged(u);
                return OK;
            }
            case "GB": {
                s.ready = true;
                List<Object> blocked = new ArrayList<Object>();
                for (String id : u.blocked) blocked.add("wv:" + id);
                out.add(ok(m, s, "BG", "BL", blocked.isEmpty() ? null : blocked));
                return null;
            }
            case "CG":
                return createGroup(m, u);
            case "DG": {
                Group g = group(m.str("GI"));
                if (!g.owner.equals(u.id)) return FORBIDDEN;
                deleteGroup(g);
                return OK;
            }
            case "JG":
                return joinGroup(m, s, out);
            case "LU": { // leave a group
                Group g = group(m.str("GI"));
                String name = g.members.remove(u.id);
                if (name == null) return NOT_MEMBER;
                groupNotice(g, u.id, "LU", name);
                return OK;
            }
            case "RE":
                return removeMember(m, u);
            case "IR":
                return invite(m, u);
            case "UI":
                return answerInvite(m, u);
            case "OR":
                out.add(ok(m, s, "ST"));
                endSession(s);
                return null;
            default:
                return UNSUPPORTED;
        }
    }

    private String ok(Wire m, Session s, String type, Object... pairs) {
        Object[] all = new Object[pairs.length + 2];
        all[0] = "ST";
        all[1] = OK;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return Wire.format(type, m.tx, s.id, all);
    }

    // ---- sessions

    private void login(Wire m, Link via, List<String> out) {
        User u = users.get(key(m.str("UI")));
        if (u == null) throw new Fail(UNKNOWN_USER);
        if (!u.password.equals(m.str("PW"))) throw new Fail(WRONG_PASSWORD);
        if (u.session != null) endSession(u.session);
        String id;
        do {
            id = Integer.toHexString(random.nextInt() | 0x10000000);
        } while (sessions.containsKey(id));
        Session s = new Session(id, u, ttl(m.str("TL"), 600), via);
        sessions.put(id, s);
        u.session = s;
        u.open = true;
        u.visible = true;
        u.clientType = null;
        s.queue.addAll(u.held);
        u.held.clear();
        out.add(Wire.format("RL", m.tx, id, "ST", OK, "KA", String.valueOf(s.ttl)));
        presenceChanged(u);
    }

    /** The keep-alive time asked for, in seconds, kept within 60..86400. */
    private static long ttl(String asked, long fallback) {
        try {
            return Math.max(60, Math.min(86400, Long.parseLong(asked)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Ends sessions unused for twice their keep-alive time. */
    private void expireSessions() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (now - s.seen > 2000 * s.ttl) endSession(s);
        }
    }

    /**
     * Logout or expiry: unacknowledged messages and invitations wait for the next session, the
     * user leaves the groups joined and the groups owned are deleted, and watchers see offline.
     */
    private void endSession(Session s) {
        sessions.remove(s.id);
        User u = s.user;
        if (u.session == s) u.session = null;
        List<Push> kept = new ArrayList<Push>(s.unacked.values());
        for (Push p : s.queue) if (KEPT_PUSHES.contains(p.type)) kept.add(p);
        u.held.addAll(0, kept);
        for (Group g : new ArrayList<Group>(groups.values())) {
            if (g.owner.equals(u.id)) {
                deleteGroup(g);
            } else if (g.members.containsKey(u.id)) {
                groupNotice(g, u.id, "LU", g.members.remove(u.id));
            }
        }
        presenceChanged(u);
    }

    synchronized void linkClosed(Link link) {
        for (Session s : sessions.values()) if (s.link == link) s.link = null;
    }

    // ---- pushes

    /** Sends a push now over the session's SMS link, or queues it for the next HTTP reply or poll. */
    private void deliver(Session s, Push p) {
        if (s.ready && s.link != null) {
            if (s.link.send(sent(s, p))) return;
            s.link = null;
            s.unacked.remove(p.messageId);
        }
        s.queue.add(p);
    }

    /** Renders a push for a session; a message then waits for its MD. */
    private String sent(Session s, Push p) {
        if (++pushCounter > 9999) pushCounter = 1000;
        if (p.messageId != null) s.unacked.put(p.messageId, p);
        return Wire.format(p.type, String.valueOf(pushCounter), s.id, p.attrs);
    }

    /** To the user's session; with keep, held for the next one when logged out. */
    private void sendTo(User u, Push p, boolean keep) {
        if (u.session != null) {
            deliver(u.session, p);
        } else if (keep) {
            u.held.add(p);
        }
    }

    // ---- contact lists and presence

    /** One of the user's own lists ("wv:alice/name"); created when absent and create is set, else null. */
    private ContactList ownList(User u, String address, boolean create) {
        String k = key(address);
        int slash = k.indexOf('/');
        if (slash < 0) throw new Fail(BAD);
        if (!k.substring(0, slash).equals(u.id)) throw new Fail(FORBIDDEN);
        ContactList l = u.lists.get(k);
        if (l == null && create) {
            String b = address.substring(address.indexOf(':') + 1);
            l = new ContactList("wv:" + (b.indexOf('@') < 0 ? b : b.substring(0, b.indexOf('@'))));
            u.lists.put(k, l);
        }
        return l;
    }

    /** LM: adds AN=((nick,address)...), removes RN=(address...), answers ML with all members. */
    private String listMembers(Wire m, Session s, List<String> out) {
        ContactList l = ownList(s.user, m.str("CL"), true);
        Map<String, String> added = new LinkedHashMap<String, String>(); // all known, or nothing changes
        for (Object e : m.items("AN")) {
            List<?> pair = e instanceof List ? (List<?>) e : Arrays.asList(e);
            User t = user(first(pair.get(pair.size() - 1)));
            String nick = pair.size() > 1 ? text(pair.get(0)) : null;
            added.put(t.id, nick == null ? t.id : nick);
        }
        l.nicks.putAll(added);
        for (Object e : m.items("RN")) l.nicks.remove(key(first(e)));
        List<Object> un = new ArrayList<Object>();
        for (Map.Entry<String, String> e : l.nicks.entrySet()) un.add(list(e.getValue(), "wv:" + e.getKey()));
        out.add(ok(m, s, "ML", "UN", un));
        return null;
    }

    /** The users a GP, SB or PS names: UI=(address...) or the members of CL=own list. */
    private List<User> targets(Wire m, User u) {
        if (m.attrs.containsKey("UI")) return users(m.items("UI"));
        List<User> all = new ArrayList<User>();
        ContactList l = ownList(u, m.str("CL"), false);
        if (l != null) for (String id : l.nicks.keySet()) if (users.containsKey(id)) all.add(users.get(id));
        return all;
    }

    /** UP: UV=((CF,((CT,type)...)),(CC,(CM,(((CA,IM),(SA,OP|CS)))))); an empty UV changes nothing. */
    private String updatePresence(Wire m, User u) {
        Object uv = m.attrs.get("UV");
        Object sa = find(uv, "SA");
        Object ct = find(find(uv, "CF"), "CT");
        boolean changed = false;
        if (sa instanceof String && u.open != !"CS".equals(sa)) {
            u.open = !u.open;
            changed = true;
        }
        if (ct instanceof String && !ct.equals(u.clientType)) {
            u.clientType = (String) ct;
            changed = true;
        }
        if (changed) presenceChanged(u);
        return OK;
    }

    /**
     * u's presence as viewer sees it, in the shape (wv:id,((OS,T),(UA,AV),(CC,((CA,IM),(SA,OP))),
     * (CF,((CT,MP))))), limited to the attributes asked for; null when none is left. u counts as
     * offline when not logged in, closed (SA=CS), withdrawn (DA) or blocking the viewer.
     */
    private List<Object> presence(User u, User viewer, Collection<String> attrs) {
        boolean on = u.session != null && u.open && u.visible && !u.blocked.contains(viewer.id);
        List<Object> fields = new ArrayList<Object>();
        if (attrs.contains("OS")) fields.add(list("OS", on ? "T" : "F"));
        if (attrs.contains("UA")) fields.add(list("UA", on ? "AV" : "NA"));
        if (attrs.contains("CC")) fields.add(list("CC", list(list("CA", "IM"), list("SA", on ? "OP" : "CS"))));
        if (attrs.contains("CF") && on && u.clientType != null) fields.add(list("CF", list(list("CT", u.clientType))));
        return fields.isEmpty() ? null : list("wv:" + u.id, fields);
    }

    /** Pushes PN to the logged-in users watching u or having u in a contact list. */
    private void presenceChanged(User u) {
        for (Session w : new ArrayList<Session>(sessions.values())) {
            if (w.user == u || !(w.watching.contains(u.id) || listed(w.user, u.id))) continue;
            deliver(w, new Push("PN", null, "PR", list(presence(u, w.user, ALL_ATTRS))));
        }
    }

    private static boolean listed(User owner, String id) {
        for (ContactList l : owner.lists.values()) if (l.nicks.containsKey(id)) return true;
        return false;
    }

    private User user(String address) {
        User u = users.get(key(address));
        if (u == null) throw new Fail(UNKNOWN_USER);
        return u;
    }

    private List<User> users(List<Object> addresses) {
        List<User> all = new ArrayList<User>();
        for (Object a : addresses) all.add(user(first(a)));
        return all;
    }

    private static List<String> asStrings(List<Object> items) {
        List<String> all = new ArrayList<String>();
        for (Object o : items) if (o instanceof String) all.add((String) o);
        return all;
    }

    // ---- messages

    /** SM to UI=user or GI=group: NM to the recipients (UI=sender, or SN=((screen name,group))), MI back. */
    private String sendMessage(Wire m, Session s, List<String> out) {
        User u = s.user;
        String text = m.str("MC");
        if (text == null) return BAD;
        String id = String.valueOf(++messageCounter);
        if (m.attrs.containsKey("GI")) {
            Group g = group(m.str("GI"));
            String name = g.members.get(u.id);
            if (name == null) return NOT_MEMBER;
            for (String member : g.members.keySet()) {
                if (!member.equals(u.id)) {
                    sendTo(users.get(member), new Push("NM", id, "MI", id, "SN", list(list(name, g.address)), "MC", text), true);
                }
            }
        } else {
            User to = user(m.str("UI"));
            if (to.blocked.contains(u.id)) return FORBIDDEN;
            sendTo(to, new Push("NM", id, "MI", id, "UI", "wv:" + u.id, "MC", text), true);
        }
        out.add(ok(m, s, "ST", "MI", id));
        return null;
    }

    // ---- groups

    private Group group(String address) {
        Group g = groups.get(key(address));
        if (g == null) throw new Fail(NO_GROUP);
        return g;
    }

    /** The screen name in SN=((name,group)), else the user id. */
    private static String screenName(Wire m, User u) {
        String name = first(m.attrs.get("SN"));
        return name == null || name.isEmpty() ? u.id : name;
    }

    /** CG GI=wv:<own id>/<name> GP=((NM,..),(AT,Open),..,(TO,topic)) JG=T SN=((screen name,group)). */
    private String createGroup(Wire m, User u) {
        String k = key(m.str("GI"));
        int slash = k.indexOf('/');
        if (slash <= 0 || slash == k.length() - 1) return BAD;
        if (!k.substring(0, slash).equals(u.id)) return FORBIDDEN;
        if (groups.containsKey(k)) return GROUP_EXISTS;
        Group g = new Group(k, "wv:" + bare(m.str("GI")), u.id);
        Object props = m.attrs.get("GP");
        String topic = text(find(props, "TO"));
        String name = text(find(props, "NM"));
        g.topic = topic != null ? topic : name != null ? name : "";
        g.open = !(find(props, "AT") instanceof String) || "Open".equalsIgnoreCase(text(find(props, "AT")));
        if ("T".equals(m.str("JG"))) g.members.put(u.id, screenName(m, u));
        groups.put(k, g);
        return OK;
    }

    /** Members other than the owner get UL with ST=800; pending invitations lapse. */
    private void deleteGroup(Group g) {
        groups.remove(g.key);
        for (Iterator<Invite> i = invites.iterator(); i.hasNext();) if (i.next().group.equals(g.key)) i.remove();
        for (String id : g.members.keySet()) {
            if (!id.equals(g.owner)) sendTo(users.get(id), new Push("UL", null, "GI", g.address, "ST", NO_GROUP), false);
        }
    }

    /** JG: joins under SN's screen name; GJ lists the other members (JU) and the topic as welcome text (WT). */
    private String joinGroup(Wire m, Session s, List<String> out) {
        User u = s.user;
        Group g = group(m.str("GI"));
        if (!g.open && !g.owner.equals(u.id) && !g.invited.contains(u.id)) return FORBIDDEN;
        List<Object> others = new ArrayList<Object>();
        for (Map.Entry<String, String> e : g.members.entrySet()) if (!e.getKey().equals(u.id)) others.add(e.getValue());
        String name = screenName(m, u);
        if (g.members.put(u.id, name) == null) groupNotice(g, u.id, "JU", name);
        out.add(ok(m, s, "GJ", "JU", others.isEmpty() ? null : others, "WT", g.topic));
        return null;
    }

    /** GG with JU=(name) or LU=(name) to the members other than except. */
    private void groupNotice(Group g, String except, String key, String name) {
        for (String id : g.members.keySet()) {
            if (!id.equals(except)) sendTo(users.get(id), new Push("GG", null, "GI", g.address, key, list(name)), false);
        }
    }

    /** RE by the owner: AU names a member by screen name or user id; the member gets UL with ST=403. */
    private String removeMember(Wire m, User u) {
        Group g = group(m.str("GI"));
        if (!g.owner.equals(u.id)) return FORBIDDEN;
        String who = bare(m.str("AU"));
        String id = null;
        for (Map.Entry<String, String> e : g.members.entrySet()) {
            if (e.getValue().toLowerCase().equals(who) || e.getKey().equals(key(m.str("AU")))) {
                id = e.getKey();
                break;
            }
        }
        if (id == null) return NOT_MEMBER;
        String name = g.members.remove(id);
        g.invited.remove(id);
        sendTo(users.get(id), new Push("UL", null, "GI", g.address, "ST", FORBIDDEN), false);
        groupNotice(g, u.id, "LU", name);
        return OK;
    }

    /** IR II=ref IT=GR UI=(invitees) GI=group IR=text: each invitee gets IU SN=((inviter)) GI II IT=GR IR. */
    private String invite(Wire m, User u) {
        if (!"GR".equals(m.str("IT"))) return UNSUPPORTED;
        Group g = group(m.str("GI"));
        if (!g.members.containsKey(u.id) && !g.owner.equals(u.id)) return NOT_MEMBER;
        List<User> to = users(m.items("UI"));
        if (to.isEmpty()) return BAD;
        for (User t : to) if (t.blocked.contains(u.id)) return FORBIDDEN;
        String reason = m.str("IR") == null ? "" : m.str("IR");
        for (User t : to) {
            Invite inv = new Invite(String.valueOf(++inviteCounter), m.str("II"), g, u.id, t.id);
            invites.add(inv);
            sendTo(t, new Push("IU", null, "SN", list(list("wv:" + u.id)), "GI", g.address, "II", inv.id, "IT", "GR", "IR", reason), true);
        }
        return OK;
    }

    /**
     * UI II=id AC=T|F: answers the invitation with that id, or else the invitee's latest one (the
     * answer names no group); the inviter gets RI GI II=its own IR's II AC SN=((invitee,group)).
     */
    private String answerInvite(Wire m, User u) {
        String ac = m.str("AC");
        if (!"T".equals(ac) && !"F".equals(ac)) return BAD;
        Invite found = null;
        for (Invite i : invites) {
            if (!i.invitee.equals(u.id)) continue;
            found = i;
            if (i.id.equals(m.str("II"))) break;
        }
        if (found == null) return BAD;
        invites.remove(found);
        Group g = groups.get(found.group);
        if (g != null && ac.equals("T")) g.invited.add(u.id);
        User inviter = users.get(found.inviter);
        sendTo(inviter, new Push("RI", null, "GI", found.address, "II", found.inviterRef, "AC", ac,
                "SN", list(list("wv:" + u.id, found.address))), true);
        return OK;
    }
}
