/*
 * Tracks WebSocket connections and their topic subscriptions, answers JSON requests from clients,
 * and fans server-side pushes out to subscribers. upgrade hands each accepted HTTP connection to
 * WebSocketConn.run with a listener bound to the hub held in BririLor.WS. onOpen registers a
 * connection with chat and events subscribed and greets it with the current game snapshot, and
 * onClose deregisters it. pushChat, pushEvent and pushTopic wrap a payload with a type and a
 * timestamp and pass it to broadcast, which sends it only to connections whose topic set contains
 * that topic.
 */
package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class WsHub {

    public static final String TOPIC_CHAT = "chat";
    public static final String TOPIC_EVENTS = "events";
    public static final String TOPIC_BLOCKS = "blocks";

    /**
     * broadcast iterates this set, and being copy-on-write it lets onClose or a failed send remove
     * entries while that loop is running.
     */
    private final Set<WebSocketConn> sessions = new CopyOnWriteArraySet<>();
    /**
     * A connection with no entry here is skipped by broadcast even if it is still in sessions.
     */
    private final Map<WebSocketConn, Set<String>> topics = new ConcurrentHashMap<>();

    public int size() {
        return sessions.size();
    }

    /**
     * upgrade is static, so the listener is bound to the shared hub instance rather than to an
     * instance of its own.
     */
    public static void upgrade(HttpCore.Request req, HttpCore.Response resp) throws IOException {
        WebSocketConn.run(req, resp, BririLor.WS.new ListenerImpl());
    }

    private final class ListenerImpl implements WebSocketConn.Listener {
        @Override
        public void onOpen(WebSocketConn conn) {
            // The name comes from the identity hash, so a hash of 0x1a2b3c gives "ws-1a2b3c";
            // identity hashes are not guaranteed to be unique.
            conn.setName("ws-" + Integer.toHexString(System.identityHashCode(conn)));
            sessions.add(conn);
            // New connections get chat and events by default, but not blocks, which has to be
            // requested with a sub message.
            Set<String> t = ConcurrentHashMap.newKeySet();
            t.add(TOPIC_CHAT);
            t.add(TOPIC_EVENTS);
            topics.put(conn, t);

            BririLor.LOG.info("[bririlor] ws connected from {}", conn.remote());

            JsonObject hello = Json.obj();
            hello.addProperty("type", "hello");
            hello.addProperty("server", "bririlor");
            hello.addProperty("version", BririLor.VERSION);
            hello.add("topics", toArray(t));
            hello.add("state", GameBridge.snapshot());
            conn.sendJson(hello);
        }

        @Override
        public void onMessage(WebSocketConn conn, String message) {
            JsonObject msg;
            try {
                // A parse failure only sends an error reply, and the connection stays open.
                msg = Json.parseObject(message);
            } catch (Exception e) {
                conn.sendJson(error("malformed json"));
                return;
            }
            // A message without a type reads as "", falls to the default branch and gets "unknown
            // type: " back.
            String type = Json.str(msg, "type", "");
            try {
                switch (type) {
                    case "ping" -> {
                        JsonObject pong = Json.obj();
                        pong.addProperty("type", "pong");
                        pong.addProperty("t", System.currentTimeMillis());
                        conn.sendJson(pong);
                    }
                    case "sub", "unsub" -> {
                        // computeIfAbsent supplies an empty set when the connection has no entry,
                        // so the reply can still list its topics.
                        Set<String> t = topics.computeIfAbsent(conn, k -> ConcurrentHashMap.newKeySet());
                        JsonArray a = Json.subArr(msg, "topics");
                        if (a != null) {
                            for (JsonElement e : a) {
                                // A non-string element makes getAsString throw, and the outer
                                // catch reports it; topics handled before that element stay
                                // changed.
                                String topic = e.getAsString();
                                // Topic names are not checked against knownTopics, adding a topic
                                // twice changes nothing, and removing an absent one is ignored.
                                if ("sub".equals(type)) t.add(topic);
                                else t.remove(topic);
                            }
                        }
                        JsonObject ack = Json.obj();
                        ack.addProperty("type", "subscribed");
                        // Both sub and unsub reply with type "subscribed" and the full resulting
                        // set.
                        ack.add("topics", toArray(t));
                        conn.sendJson(ack);
                    }
                    // say and say_json send no reply unless they throw.
                    case "say" -> GameBridge.say(Json.str(msg, "text", ""));
                    case "say_json" -> GameBridge.sayComponent(Json.sub(msg, "component"));
                    case "exec" -> {
                        String cmd = Json.str(msg, "command", "");
                        // The mode check comes first, so in chat mode the client gets the mode
                        // error even when commands are also disabled by config.
                        if (AgentMode.isChat()) {
                            conn.sendJson(error("chat mode does not run commands; use /agent work first"));
                            break;
                        }
                        if (!AgentConfig.get().allowCommands) {
                            conn.sendJson(error("commands disabled by config (allowCommands=false)"));
                            break;
                        }
                        String result = GameBridge.runCommand(cmd, Json.str(msg, "player", null), -1);
                        JsonObject out = Json.obj();
                        out.addProperty("type", "exec_result");
                        out.addProperty("command", cmd);
                        out.addProperty("output", result);
                        conn.sendJson(out);
                    }
                    case "state" -> {
                        JsonObject out = Json.obj();
                        out.addProperty("type", "state");
                        out.add("state", GameBridge.snapshot());
                        conn.sendJson(out);
                    }
                    default -> conn.sendJson(error("unknown type: " + type));
                }
            } catch (Exception e) {
                BririLor.LOG.warn("[bririlor] ws command failed", e);
                conn.sendJson(error(e.toString()));
            }
        }

        @Override
        public void onClose(WebSocketConn conn) {
            // Removing from both collections stops broadcast from reaching this connection.
            sessions.remove(conn);
            topics.remove(conn);
            BririLor.LOG.info("[bririlor] ws disconnected {}", conn.remote());
        }
    }

    public void broadcast(String topic, JsonObject payload) {
        // Serialising is skipped when nobody is connected.
        if (sessions.isEmpty()) return;
        // The payload is serialised once and the same text goes to every subscriber.
        String text = payload.toString();
        for (WebSocketConn conn : sessions) {
            Set<String> t = topics.get(conn);
            if (t == null || !t.contains(topic)) continue;
            try {
                conn.send(text);
            } catch (RuntimeException e) {
                sessions.remove(conn);
                topics.remove(conn);
            }
        }
    }

    public void pushChat(String player, String message, boolean system) {
        JsonObject o = Json.obj();
        o.addProperty("type", "chat");
        o.addProperty("player", player);
        o.addProperty("text", message);
        o.addProperty("system", system);
        o.addProperty("t", System.currentTimeMillis());
        broadcast(TOPIC_CHAT, o);
    }

    public void pushEvent(String kind, JsonObject data) {
        JsonObject o = Json.obj();
        o.addProperty("type", "event");
        o.addProperty("kind", kind);
        // data is left out when null, and t is in milliseconds since the epoch.
        if (data != null) o.add("data", data);
        o.addProperty("t", System.currentTimeMillis());
        broadcast(TOPIC_EVENTS, o);
    }

    /**
     * The caller picks the message type, for example pushTopic(TOPIC_BLOCKS, "block", data) yields
     * {"type":"block","data":...,"t":...}.
     */
    public void pushTopic(String topic, String type, JsonObject data) {
        JsonObject o = Json.obj();
        o.addProperty("type", type);
        if (data != null) o.add("data", data);
        o.addProperty("t", System.currentTimeMillis());
        broadcast(topic, o);
    }

    private static JsonArray toArray(Set<String> topics) {
        JsonArray a = Json.arr();
        // Elements follow the set's iteration order, which may differ from the order the topics
        // were added.
        topics.forEach(a::add);
        return a;
    }

    private static JsonObject error(String msg) {
        JsonObject o = Json.obj();
        o.addProperty("type", "error");
        o.addProperty("message", msg);
        return o;
    }

    static List<String> knownTopics() {
        return List.of(TOPIC_CHAT, TOPIC_EVENTS, TOPIC_BLOCKS);
    }
}
