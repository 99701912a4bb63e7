/*
 * Working stand-in for the MUC Light group service (XEP draft "muclight", urn:xmpp:muclight:0) that the
 * app's group code speaks through Smack's MultiUserChatLightManager (xmpp/muc/MucGroup, SmackConnection):
 * an XEP-0114 external component for muclight.203.0.113.10, which ejabberd routes to it (the
 * ejabberd_service listener in ejabberd/ejabberd.yml). Rooms are kept in memory. It answers what the
 * app sends: create with occupants, configuration (name, subject, custom fields) and info gets and sets,
 * affiliation gets and changes with the notifications members receive, leaving, the list of a user's
 * rooms (disco#items), and it hands each room message to every member from room@service/sender. The
 * stand-in API server (Groups) changes the same rooms. It starts and stops with ApiServer.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class MucLight {

    static final String SERVICE = "muclight." + ApiServer.XMPP_HOST;
    static final String NS = "urn:xmpp:muclight:0";
    private static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String HOST = System.getProperty("rcn.muclight.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("rcn.muclight.port", 5275);
    /** The component password of the ejabberd_service listener. */
    private static final String SECRET = System.getProperty("rcn.muclight.secret", "muclight-local");

    static final String OWNER = "owner";
    static final String MEMBER = "member";

    /** One room: its configuration, its occupants' affiliations and what the API server keeps beside them. */
    static final class Room {
        final String id;
        String name = "";
        String subject = "";
        final Map<String, String> custom = new LinkedHashMap<>();
        /** Bare JID to "owner" or "member", in the order they came. */
        final Map<String, String> affiliations = new LinkedHashMap<>();
        /** User names that the API server made sub-admins (addAsModerator). */
        final Set<String> moderators = new LinkedHashSet<>();
        boolean isPublic;
        String memberFee = "";
        long version;

        Room(String id) {
            this.id = id;
        }

        String jid() {
            return id + "@" + SERVICE;
        }

        String owner() {
            for (Map.Entry<String, String> e : affiliations.entrySet()) {
                if (OWNER.equals(e.getValue())) return e.getKey();
            }
            return null;
        }

        /** The owner and the sub-admins may change the room for others. */
        boolean isAdmin(String bareJid) {
            // MUC Light itself has only owners and members. The sub-admins kept beside the room
            // are added by this server, and they get the owner's rights to configure the room and
            // change affiliations, but not to make owners.
            return OWNER.equals(affiliations.get(bareJid)) || moderators.contains(local(bareJid));
        }
    }

    static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Per member without a session, the room messages it has not had yet. */
    private static final Map<String, List<String>> pending = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private static Socket socket;
    private static Writer out;
    private static volatile boolean ready;
    /** Writes go one at a time; the reader thread writes the handshake while start() waits for it. */
    private static final Object WRITE = new Object();

    private MucLight() {
    }

    /** Connects to ejabberd as the component and waits for the handshake; rooms start empty. */
    static synchronized void start() throws IOException {
        if (socket != null) return;
        rooms.clear();
        pending.clear();
        ready = false;
        socket = new Socket(HOST, PORT);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final Socket mine = socket;
        Thread reader = new Thread(() -> read(mine), "muclight");
        reader.setDaemon(true);
        reader.start();
        send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
                + " xmlns:stream='http://etherx.jabber.org/streams' to='" + SERVICE + "'>");
        long end = System.currentTimeMillis() + 10000;
        while (!ready && socket == mine && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!ready) {
            stop();
            throw new IOException("ejabberd did not accept the MUC Light component at " + HOST + ":" + PORT);
        }
    }

    static synchronized void stop() {
        if (socket == null) return;
        try {
            send("</stream:stream>");
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
        ready = false;
    }

    // ---- the rooms, as the app and the API server change them ----

    static Room room(String id) {
        return id == null ? null : rooms.get(id);
    }

    /** A new room owned by owner with the members; each of them is told its affiliation. */
    static synchronized Room create(String id, String owner, String name, String subject, List<String> members, boolean notify) {
        Room room = new Room(id);
        room.name = name == null ? "" : name;
        room.subject = subject == null ? "" : subject;
        room.affiliations.put(owner, OWNER);
        for (String member : members) room.affiliations.putIfAbsent(member, MEMBER);
        room.version = 1;
        rooms.put(id, room);
        if (notify) {
            for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
                notify(room, e.getKey(), affiliationsChange(room, null, Collections.singletonMap(e.getKey(), e.getValue())));
            }
        }
        return room;
    }

    static String newRoomId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /**
     * Applies affiliation changes ("owner", "member", "none") and tells every member, and each user
     * removed, what changed. An owner who leaves hands the room to the next occupant; an empty room
     * is gone.
     */
    static synchronized void changeAffiliations(Room room, Map<String, String> changes) {
        String prev = String.valueOf(room.version);
        Map<String, String> changed = new LinkedHashMap<>();
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String user = e.getKey();
            String before = room.affiliations.get(user);
            if ("none".equals(e.getValue())) {
                if (before == null) continue;
                room.affiliations.remove(user);
                room.moderators.remove(local(user));
                removed.add(user);
            } else if (!e.getValue().equals(before)) {
                room.affiliations.put(user, e.getValue());
            } else {
                continue;
            }
            changed.put(user, e.getValue());
        }
        if (changed.isEmpty()) return;
        if (room.owner() == null && !room.affiliations.isEmpty()) {
            String next = room.affiliations.keySet().iterator().next();
            room.affiliations.put(next, OWNER);
            changed.put(next, OWNER);
        }
        room.version++;
        String x = affiliationsChange(room, prev, changed);
        for (String user : room.affiliations.keySet()) notify(room, user, x);
        for (String user : removed) notify(room, user, affiliationsChange(room, prev, Collections.singletonMap(user, "none")));
        if (room.affiliations.isEmpty()) rooms.remove(room.id);
    }

    /** Sets the name, subject and custom fields given (null leaves one as it is) and tells every member. */
    static synchronized void configure(Room room, String name, String subject, Map<String, String> custom) {
        String prev = String.valueOf(room.version);
        if (name != null) room.name = name;
        if (subject != null) room.subject = subject;
        room.custom.putAll(custom);
        room.version++;
        StringBuilder x = new StringBuilder("<x xmlns='" + NS + "#configuration'>");
        x.append(element("prev-version", prev)).append(element("version", String.valueOf(room.version)));
        if (name != null) x.append(element("roomname", name));
        if (subject != null) x.append(element("subject", subject));
        for (Map.Entry<String, String> e : custom.entrySet()) x.append(element(e.getKey(), e.getValue()));
        x.append("</x>");
        for (String user : room.affiliations.keySet()) notify(room, user, x.toString());
    }

    /** A text from a member to the room, as every member receives it (the API server's notices). */
    static void say(Room room, String fromBareJid, String text) {
        String id = "ML" + ids.incrementAndGet();
        for (String user : new ArrayList<>(room.affiliations.keySet())) {
            deliver(user, true, to -> "<message type='groupchat' id='" + id + "' from='" + escape(room.jid() + "/" + fromBareJid)
                    + "' to='" + escape(to) + "'>" + element("body", text) + "</message>");
        }
    }

    private static String affiliationsChange(Room room, String prev, Map<String, String> changes) {
        StringBuilder x = new StringBuilder("<x xmlns='" + NS + "#affiliations'>");
        if (prev != null) x.append(element("prev-version", prev));
        x.append(element("version", String.valueOf(room.version)));
        for (Map.Entry<String, String> e : changes.entrySet()) x.append(user(e.getKey(), e.getValue()));
        return x.append("</x>").toString();
    }

    /**
     * A change notice from the room itself, with an empty body as MUC Light sends it. A member who is
     * offline reads the room afresh when it next lists its rooms, so none is kept.
     */
    private static void notify(Room room, String user, String x) {
        String id = "ML" + ids.incrementAndGet();
        deliver(user, false, to -> "<message type='groupchat' id='" + id + "' from='" + escape(room.jid())
                + "' to='" + escape(to) + "'>" + x + "<body></body></message>");
    }

    /**
     * Sends a message to each session of the member. ejabberd hands a groupchat message to a session
     * only (never to a bare address, nor to offline storage), so when the member has none it is kept,
     * if asked, with the time it came, and handed on when the member next lists its rooms.
     */
    private static void deliver(String user, boolean keep, Function<String, String> stanza) {
        List<String> sessions = sessions(user);
        for (String resource : sessions) send(stanza.apply(user + "/" + resource));
        if (sessions.isEmpty() && keep) {
            String xml = stanza.apply(user);
            String delay = "<delay xmlns='urn:xmpp:delay' from='" + SERVICE + "' stamp='"
                    + DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.MILLIS)) + "'/>";
            pending.computeIfAbsent(user, k -> new ArrayList<>()).add(xml.substring(0, xml.lastIndexOf("</message>")) + delay + "</message>");
        }
    }

    /** The resources the user is signed in with, from ejabberd's HTTP API (user_resources). */
    private static List<String> sessions(String bareJid) {
        List<String> resources = new ArrayList<>();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.EJABBERD_API + "user_resources").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            JsonObject body = new JsonObject();
            body.addProperty("user", local(bareJid));
            body.addProperty("host", bareJid.substring(bareJid.indexOf('@') + 1));
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() == 200) {
                JsonElement answer = new JsonParser().parse(new String(ApiServer.readAll(c.getInputStream()), StandardCharsets.UTF_8));
                for (JsonElement resource : answer.getAsJsonArray()) resources.add(resource.getAsString());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("MucLight: sessions of " + bareJid + ": " + e);
        }
        return resources;
    }

    // ---- the stream ----

    /**
     * Reads the stream one stanza at a time. A stanza is cut off the stream as soon as its last tag
     * has come, and parsed on its own: a parser reading the socket itself would wait for what follows
     * a stanza before handing it over.
     */
    private static void read(Socket mine) {
        try {
            Reader in = new BufferedReader(new InputStreamReader(mine.getInputStream(), StandardCharsets.UTF_8));
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            StringBuilder stanza = new StringBuilder();
            StringBuilder tag = null;
            char quote = 0;
            int depth = 0;
            for (int c; (c = in.read()) >= 0; ) {
                if (tag == null) {
                    if (c == '<') {
                        tag = new StringBuilder("<");
                    } else if (depth > 1) {
                        stanza.append((char) c);
                    }
                    continue;
                }
                tag.append((char) c);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                    continue;
                }
                if (c == '"' || c == '\'') {
                    quote = (char) c;
                    continue;
                }
                if (c != '>') continue;
                String t = tag.toString();
                tag = null;
                if (t.startsWith("<?") || t.startsWith("<!")) continue;
                if (t.startsWith("</")) {
                    depth--;
                    if (depth == 0) return;
                } else if (depth == 0) {
                    // The stream header: its id goes into the handshake.
                    depth = 1;
                    Matcher id = Pattern.compile("\\sid=['\"]([^'\"]*)").matcher(t);
                    send("<handshake>" + sha1((id.find() ? id.group(1) : "") + SECRET) + "</handshake>");
                    continue;
                } else if (!t.endsWith("/>")) {
                    depth++;
                }
                stanza.append(t);
                if (depth == 1) {
                    XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(
                            "<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams'>"
                                    + stanza + "</stream:stream>"));
                    reader.nextTag();
                    reader.nextTag();
                    stanza.setLength(0);
                    dispatch(Node.parse(reader));
                }
            }
        } catch (IOException | XMLStreamException e) {
            if (socket == mine) System.err.println("MucLight: stream ended: " + e);
        }
    }

    private static void dispatch(Node stanza) {
        if ("handshake".equals(stanza.name)) {
            ready = true;
            return;
        }
        try {
            handle(stanza);
        } catch (RuntimeException e) {
            System.err.println("MucLight: " + e + " on " + stanza);
        }
    }

    private static void send(String xml) {
        Writer writer = out;
        if (writer == null) return;
        synchronized (WRITE) {
            try {
                writer.write(xml);
                writer.flush();
            } catch (IOException e) {
                System.err.println("MucLight: not sent: " + e);
            }
        }
    }

    private static void handle(Node stanza) {
        String to = stanza.attr("to");
        String from = bare(stanza.attr("from"));
        String type = stanza.attr("type");
        Room room = to.endsWith("@" + SERVICE) ? room(to.substring(0, to.indexOf('@'))) : null;
        if ("message".equals(stanza.name)) {
            if (!"groupchat".equals(type) || !to.contains("@")) return;
            if (room == null || !room.affiliations.containsKey(from)) {
                send(error(stanza, room == null ? "cancel" : "auth", room == null ? "item-not-found" : "forbidden"));
                return;
            }
            // Every member gets it, the sender too, from the room with the sender's address as resource.
            stanza.attrs.put("from", room.jid() + "/" + from);
            for (String user : new ArrayList<>(room.affiliations.keySet())) {
                deliver(user, true, address -> {
                    stanza.attrs.put("to", address);
                    return stanza.toString();
                });
            }
            return;
        }
        if (!"iq".equals(stanza.name) || !("get".equals(type) || "set".equals(type))) return;
        Node query = stanza.children.isEmpty() ? null : stanza.children.get(0);
        String ns = query == null ? "" : query.ns;
        if (to.equals(SERVICE) && "get".equals(type) && "http://jabber.org/protocol/disco#items".equals(ns)) {
            StringBuilder items = new StringBuilder();
            for (Room r : rooms.values()) {
                if (r.affiliations.containsKey(from)) {
                    // Items carry jid and name but no version attribute, which MUC Light's list of
                    // a user's rooms includes.
                    items.append("<item jid='").append(escape(r.jid())).append("' name='").append(escape(r.name)).append("'/>");
                }
            }
            send(result(stanza, "<query xmlns='" + ns + "'>" + items + "</query>"));
            List<String> kept = pending.remove(from);
            if (kept != null) {
                for (String xml : kept) send(xml.replace(" to='" + escape(from) + "'", " to='" + escape(stanza.attr("from")) + "'"));
            }
            return;
        }
        // A create sent to the service's own address, which MUC Light answers by making a room
        // with a unique generated name, ends here as feature-not-implemented. Only a create sent
        // to a named room address makes a room.
        if (!to.contains("@") || !ns.startsWith(NS + "#")) {
            send(error(stanza, "cancel", "feature-not-implemented"));
            return;
        }
        String what = ns.substring(NS.length());
        synchronized (MucLight.class) {
            if ("#create".equals(what) && "set".equals(type)) {
                create(stanza, query, to, from);
                return;
            }
            if (room == null) {
                send(error(stanza, "cancel", "item-not-found"));
                return;
            }
            if (!room.affiliations.containsKey(from)) {
                send(error(stanza, "auth", "forbidden"));
                return;
            }
            // A version the client sends in a get is ignored, so the full list or configuration
            // always comes back. MUC Light answers with an empty result when the client's version
            // is already current.
            String version = element("version", String.valueOf(room.version));
            switch (what + " " + type) {
                case "#info get":
                    send(result(stanza, "<query xmlns='" + ns + "'>" + version + configuration(room, true)
                            + "<occupants>" + users(room) + "</occupants></query>"));
                    return;
                case "#configuration get":
                    send(result(stanza, "<query xmlns='" + ns + "'>" + version + configuration(room, false) + "</query>"));
                    return;
                case "#affiliations get":
                    send(result(stanza, "<query xmlns='" + ns + "'>" + version + users(room) + "</query>"));
                    return;
                case "#configuration set":
                    setConfiguration(stanza, query, room, from);
                    return;
                case "#affiliations set":
                    setAffiliations(stanza, query, room, from);
                    return;
                default:
                    // Blocking (#blocking) and destroying a room (#destroy), both part of MUC
                    // Light, end here as feature-not-implemented.
                    send(error(stanza, "cancel", "feature-not-implemented"));
            }
        }
    }

    private static void create(Node stanza, Node query, String to, String from) {
        String id = to.substring(0, to.indexOf('@'));
        if (rooms.containsKey(id)) {
            send(error(stanza, "cancel", "conflict"));
            return;
        }
        Node config = query.child("configuration");
        List<String> members = new ArrayList<>();
        Node occupants = query.child("occupants");
        if (occupants != null) {
            for (Node user : occupants.children) members.add(bare(user.text()));
        }
        members.remove(from);
        Room room = create(id, from, config == null ? "" : config.childText("roomname"),
                config == null ? "" : config.childText("subject"), members, false);
        send(result(stanza, null));
        for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
            notify(room, e.getKey(), affiliationsChange(room, null, Collections.singletonMap(e.getKey(), e.getValue())));
        }
    }

    private static void setConfiguration(Node stanza, Node query, Room room, String from) {
        if (!room.isAdmin(from)) {
            send(error(stanza, "auth", "forbidden"));
            return;
        }
        String name = null;
        String subject = null;
        Map<String, String> custom = new LinkedHashMap<>();
        for (Node field : query.children) {
            if ("roomname".equals(field.name)) name = field.text();
            else if ("subject".equals(field.name)) subject = field.text();
            else if (!"version".equals(field.name)) custom.put(field.name, field.text());
        }
        send(result(stanza, null));
        configure(room, name, subject, custom);
    }

    /**
     * The owner and the sub-admins may change anyone's affiliation; a member may only leave. Only
     * the owner makes another owner.
     */
    private static void setAffiliations(Node stanza, Node query, Room room, String from) {
        Map<String, String> changes = new LinkedHashMap<>();
        for (Node user : query.children) {
            String jid = bare(user.text());
            String affiliation = user.attr("affiliation");
            boolean allowed = room.isAdmin(from) || (jid.equals(from) && "none".equals(affiliation));
            if (OWNER.equals(affiliation) && !OWNER.equals(room.affiliations.get(from))) allowed = false;
            if (!allowed || !(OWNER.equals(affiliation) || MEMBER.equals(affiliation) || "none".equals(affiliation))) {
                send(error(stanza, "auth", "forbidden"));
                return;
            }
            changes.put(jid, affiliation);
        }
        send(result(stanza, null));
        changeAffiliations(room, changes);
    }

    private static String configuration(Room room, boolean wrapped) {
        StringBuilder c = new StringBuilder(wrapped ? "<configuration>" : "");
        c.append(element("roomname", room.name)).append(element("subject", room.subject));
        for (Map.Entry<String, String> e : room.custom.entrySet()) c.append(element(e.getKey(), e.getValue()));
        return c.append(wrapped ? "</configuration>" : "").toString();
    }

    private static String users(Room room) {
        StringBuilder users = new StringBuilder();
        for (Map.Entry<String, String> e : room.affiliations.entrySet()) users.append(user(e.getKey(), e.getValue()));
        return users.toString();
    }

    private static String user(String jid, String affiliation) {
        return "<user affiliation='" + affiliation + "'>" + escape(jid) + "</user>";
    }

    private static String result(Node iq, String child) {
        return "<iq type='result' id='" + escape(iq.attr("id")) + "' from='" + escape(iq.attr("to")) + "' to='"
                + escape(iq.attr("from")) + "'" + (child == null ? "/>" : ">" + child + "</iq>");
    }

    private static String error(Node stanza, String type, String condition) {
        return "<" + stanza.name + " type='error' id='" + escape(stanza.attr("id")) + "' from='" + escape(stanza.attr("to"))
                + "' to='" + escape(stanza.attr("from")) + "'><error type='" + type + "'><" + condition + " xmlns='"
                + STANZAS_NS + "'/></error></" + stanza.name + ">";
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String local(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One element of a stanza, with its namespace, attributes, children and text. */
    static final class Node {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        /** Reads the element the reader stands on, up to its end tag. */
        static Node parse(XMLStreamReader reader) throws XMLStreamException {
            Node node = new Node(reader.getLocalName(), reader.getNamespaceURI());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                String prefix = reader.getAttributePrefix(i);
                node.attrs.put(("xml".equals(prefix) ? "xml:" : "") + reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            while (true) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) node.children.add(parse(reader));
                else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) node.text.append(reader.getText());
                else if (event == XMLStreamConstants.END_ELEMENT) return node;
            }
        }

        String attr(String name) {
            String value = attrs.get(name);
            return value == null ? "" : value;
        }

        String text() {
            return text.toString().trim();
        }

        Node child(String name) {
            for (Node child : children) {
                if (child.name.equals(name)) return child;
            }
            return null;
        }

        String childText(String name) {
            Node child = child(name);
            return child == null ? "" : child.text();
        }

        @Override
        public String toString() {
            return xml("jabber:component:accept");
        }

        private String xml(String parentNs) {
            StringBuilder xml = new StringBuilder("<").append(name);
            if (!ns.equals(parentNs)) xml.append(" xmlns='").append(escape(ns)).append("'");
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                xml.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append("'");
            }
            xml.append('>').append(escape(text.toString()));
            for (Node child : children) xml.append(child.xml(ns));
            return xml.append("</").append(name).append('>').toString();
        }
    }
}
