package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one host started once for the class, so its world, config file, chat log and
 * agent players carry over between tests; a test that changes a setting sets it back.
 */
class BridgeTest {

    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // Config fragment that turns allowWrite on, so the write toggle in
        // agentConfigShowsSetsAndReloads starts from true.
        host = TestHost.start(", \"allowWrite\": true");
    }

    @AfterAll
    static void stop() {
        host.host.stop();
    }

    static String console(String line) {
        return host.host.console(line);
    }

    static boolean devGot(String line) {
        // Compares the whole plain text of each received message, so a partial match does not
        // count.
        return host.host.dev().received.stream().anyMatch(c -> c.getString().equals(line));
    }

    static JsonObject json(String text) {
        return Json.parseObject(text);
    }

    static Path configPath() {
        return host.gameDir.resolve("config/agentinminecraft.json");
    }

    static JsonObject configFile() throws Exception {
        return json(Files.readString(configPath()));
    }

    static Set<String> topics(JsonObject o) {
        // A TreeSet makes the check independent of the order the topics arrive in, so it can be
        // compared with Set.of.
        Set<String> s = new TreeSet<>();
        o.getAsJsonArray("topics").forEach(e -> s.add(e.getAsString()));
        return s;
    }

    static int code(JsonObject reply) {
        return reply.getAsJsonObject("error").get("code").getAsInt();
    }

    static boolean isError(String tool, String args) throws Exception {
        return host.call(tool, args).get("isError").getAsBoolean();
    }

    /** Waits until the hub has dropped the clients earlier tests closed. */
    static void noWsClients() throws Exception {
        // Polls every 10 ms for at most 5 s, then asserts, so a leftover client fails here instead
        // of skewing a later client count.
        long end = System.currentTimeMillis() + 5000;
        while (BririLor.WS.size() > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0, BririLor.WS.size());
    }

    @Test
    void toolsListNamesEveryTool() throws Exception {
        JsonObject result = host.rpc("tools/list", null).getAsJsonObject("result");
        List<String> names = new ArrayList<>();
        for (JsonElement t : result.getAsJsonArray("tools")) names.add(t.getAsJsonObject().get("name").getAsString());
        assertEquals("mc_status", names.get(0));
        for (String tool : List.of("mc_command", "mc_chat", "mc_blocks", "mc_fill", "mc_undo", "mc_watch",
                "mc_recipe", "mc_tags", "mc_player_spawn", "mc_player_attack", "mc_screenshot", "mc_logs",
                "mc_wait", "mc_quests", "mc_quest")) {
            assertTrue(names.contains(tool), tool);
        }
    }

    @Test
    void startWritesTokenBindsAndPublishes() throws Exception {
        String token = configFile().get("token").getAsString();
        // 48 lowercase hex characters, i.e. 24 bytes.
        assertTrue(token.matches("[0-9a-f]{48}"), token);
        assertEquals(token, host.token());
        assertTrue(BririLor.port() > 0);
        // The file under the home directory must name the port actually bound and the config file
        // in use.
        JsonObject active = json(Files.readString(host.home.resolve(".bririlor/active.json")));
        assertEquals(BririLor.port(), active.get("port").getAsInt());
        assertEquals(configPath().toString(), active.get("configPath").getAsString());
    }

    @Test
    void healthAnswersWithoutToken() throws Exception {
        // The wsClients value below is exact, so clients opened by earlier tests must be gone
        // first.
        noWsClients();
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            TestHost.Reply r = host.http("GET", "/health", null);
            assertEquals(200, r.status);
            JsonObject h = r.json();
            assertTrue(h.get("ok").getAsBoolean());
            assertEquals("bririlor", h.get("name").getAsString());
            assertEquals("0.3.2", h.get("version").getAsString());
            assertTrue(h.get("bind").getAsString().startsWith("127.0.0.1:"));
            assertEquals("[\"POST /mcp\",\"GET /ws\"]", h.get("endpoints").toString());
            assertEquals(1, h.get("wsClients").getAsInt());
        }
    }

    @Test
    void tokenIsCheckedBearerThenQueryThenHeader() throws Exception {
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        String t = host.token();
        assertEquals(401, host.http("POST", "/mcp", ping).status);
        // A lowercase "bearer" scheme is accepted as well.
        assertEquals(200, host.http("POST", "/mcp", ping, "Authorization", "bearer " + t).status);
        assertEquals(200, host.http("POST", "/mcp?token=" + t, ping).status);
        assertEquals(200, host.http("POST", "/mcp", ping, "x-bririlor-token", t).status);
        // the first one present is the one compared
        assertEquals(401, host.http("POST", "/mcp?token=" + t, ping, "Authorization", "Bearer nope").status);
        assertEquals(401, host.http("POST", "/mcp?token=nope", ping, "x-bririlor-token", t).status);
        assertEquals(401, host.http("GET", "/ws", null, "x-bririlor-token", "nope").status);
        // Without a token even an unsupported method gets 401, so the token is checked before the
        // method.
        assertEquals(401, host.http("DELETE", "/mcp", null).status);
    }

    @Test
    void mcpAnswersProtocolAndErrors() throws Exception {
        JsonObject p = Json.obj();
        p.addProperty("protocolVersion", "2024-11-05");
        JsonObject init = host.rpc("initialize", p).getAsJsonObject("result");
        assertEquals("2024-11-05", init.get("protocolVersion").getAsString());
        assertTrue(init.getAsJsonObject("capabilities").has("tools"));
        assertEquals("bririlor", init.getAsJsonObject("serverInfo").get("name").getAsString());
        // JSON-RPC codes: -32601 method not found, -32602 invalid params, -32700 parse error.
        assertEquals(-32601, code(host.rpc("resources/list", null)));
        JsonObject call = Json.obj();
        call.addProperty("name", "mc_nope");
        assertEquals(-32602, code(host.rpc("tools/call", call)));
        String[] auth = {"Authorization", "Bearer " + host.token()};
        assertEquals(-32700, code(host.http("POST", "/mcp", "{not json", auth).json()));
        TestHost.Reply note = host.http("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", auth);
        // A notification has no id and so gets no JSON-RPC reply: 202 and an empty body.
        assertEquals(202, note.status);
        assertEquals("", note.body);
        assertEquals(405, host.http("GET", "/mcp", null, auth).status);
        assertEquals(204, host.http("DELETE", "/mcp", null, auth).status);
    }

    @Test
    void webSocketChannel() throws Exception {
        try (TestHost.WsClient ws = host.ws()) {
            JsonObject hello = ws.next("hello");
            assertEquals(Set.of("chat", "events"), topics(hello));
            assertEquals("Dev", hello.getAsJsonObject("state").getAsJsonArray("players").get(0).getAsJsonObject()
                .get("name").getAsString());
            // An idle client stays connected: its socket has no read timeout (HTTP requests have 120 s).
            Field sessions = WsHub.class.getDeclaredField("sessions");
            // These private fields are read by reflection; renaming either one makes this test
            // throw NoSuchFieldException.
            Field req = WebSocketConn.class.getDeclaredField("req");
            sessions.setAccessible(true);
            req.setAccessible(true);
            Set<?> conns = (Set<?>) sessions.get(BririLor.WS);
            assertFalse(conns.isEmpty());
            // A value of 0 from getSoTimeout means reads never time out.
            for (Object c : conns) assertEquals(0, ((HttpCore.Request) req.get(c)).socket.getSoTimeout());

            ws.send("{\"type\":\"ping\"}");
            assertTrue(ws.next("pong").has("t"));
            // Opcode 0x9 is a WebSocket ping; other frames are skipped until its pong (opcode 10)
            // comes back.
            ws.frame(0x9, new byte[] {7});
            String[] f;
            do f = ws.nextFrame(); while (!f[0].equals("10"));
            ws.send("{\"type\":\"sub\",\"topics\":[\"blocks\"]}");
            // Every sub or unsub reply carries the client's whole topic set, not just the change.
            assertEquals(Set.of("blocks", "chat", "events"), topics(ws.next("subscribed")));
            ws.send("{\"type\":\"unsub\",\"topics\":[\"chat\"]}");
            assertEquals(Set.of("blocks", "events"), topics(ws.next("subscribed")));
            ws.send("{\"type\":\"say\",\"text\":\"quiet\"}");   // not pushed: chat is unsubscribed
            ws.send("{\"type\":\"sub\",\"topics\":[\"chat\"]}");
            ws.next("subscribed");
            ws.send("{\"type\":\"say\",\"text\":\"loud\"}");
            JsonObject chat = ws.next("chat");
            assertEquals("loud", chat.get("text").getAsString());
            // A say is spoken under the agent name and marked as a system line.
            assertEquals("Deepseek", chat.get("player").getAsString());
            assertTrue(chat.get("system").getAsBoolean());
            // The "quiet" line still reached the players in game; unsubscribing only stops the
            // push to this client.
            assertTrue(devGot("<Deepseek> quiet") && devGot("<Deepseek> loud"));

            // A say_json component is rendered as one line: "gold " plus the extra "line" gives
            // "gold line".
            ws.send("{\"type\":\"say_json\",\"component\":{\"text\":\"gold \",\"extra\":[\"line\"]}}");
            ws.send("{\"type\":\"state\"}");
            // The state reply comes after say_json has been handled, so the devGot check below can
            // already see its line.
            assertTrue(ws.next("state").getAsJsonObject("state").get("running").getAsBoolean());
            assertTrue(devGot("gold line"));
            // exec accepts a command with or without the leading slash.
            ws.send("{\"type\":\"exec\",\"command\":\"/setblock 7 -60 7 minecraft:glass\"}");
            assertEquals("Changed the block at 7, -60, 7", ws.next("exec_result").get("output").getAsString());
            ws.send("{\"type\":\"dance\"}");
            assertEquals("unknown type: dance", ws.next("error").get("message").getAsString());
            ws.send("{nope");
            assertEquals("malformed json", ws.next("error").get("message").getAsString());
        }
    }

    @Test
    void pushesJoinLeaveChatAndBlockEntities() throws Exception {
        // greetOnJoin: Dev was greeted when it joined at the start
        assertTrue(devGot("[bririlor] 桥接已就绪 · 127.0.0.1:" + BririLor.port() + " · MCP + WS 在线"));
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            ws.send("{\"type\":\"sub\",\"topics\":[\"blocks\"]}");
            ws.next("subscribed");
            // Spawning an agent makes two players online, Dev included.
            String agent = json(host.text("mc_player_spawn", "{\"x\":3,\"y\":-60,\"z\":3}")).get("name").getAsString();
            JsonObject join = ws.next("event");
            assertEquals("player_join", join.get("kind").getAsString());
            assertEquals(2, join.getAsJsonObject("data").get("playerCount").getAsInt());

            // an agent's chat is neither logged nor pushed; a real player's is
            ServerPlayer a = host.host.server().getPlayerList().getPlayerByName(agent);
            // executeBlocking returns only after the event has been handled, so the agent's line
            // comes before Dev's.
            host.host.server().executeBlocking(() ->
                NeoForge.EVENT_BUS.post(new ServerChatEvent(a, "agent talk", Component.literal("agent talk"))));
            console("dev talk");
            // Dev's line is the first chat push, so the agent's earlier line was not pushed.
            JsonObject chat = ws.next("chat");
            assertEquals("Dev", chat.get("player").getAsString());
            assertEquals("dev talk", chat.get("text").getAsString());
            assertFalse(chat.get("system").getAsBoolean());
            assertEquals("(no chat lines)", host.text("mc_chat_read", "{\"filter\":\"agent talk\"}"));
            // mc_chat speaks as the agent player once one is spawned
            host.text("mc_chat", "{\"text\":\"from the body\"}");
            assertTrue(devGot("<" + agent + "> from the body"));

            // only blocks with a block entity are streamed on "blocks"
            String who = "\"name\":\"" + agent + "\"";
            host.text("mc_player_give", "{" + who + ",\"item\":\"minecraft:stone\"}");
            // The coordinates name the block that is clicked and the new block goes on top of it:
            // the stone lands at y -60 and the chest at -59.
            host.text("mc_player_place", "{" + who + ",\"x\":4,\"y\":-61,\"z\":3}");
            host.text("mc_player_give", "{" + who + ",\"item\":\"minecraft:chest\"}");
            host.text("mc_player_place", "{" + who + ",\"x\":4,\"y\":-60,\"z\":3}");
            // The stone has no block entity and sends nothing, so the first block_place seen is
            // the chest.
            JsonObject place = ws.next("block_place").getAsJsonObject("data");
            assertEquals("4,-59,3", place.get("pos").getAsString());
            assertEquals("minecraft:chest", place.get("block").getAsString());
            host.text("mc_player_break", "{" + who + ",\"x\":4,\"y\":-59,\"z\":3}");
            JsonObject brk = ws.next("block_break").getAsJsonObject("data");
            assertEquals("4,-59,3", brk.get("pos").getAsString());
            assertEquals(agent, brk.get("player").getAsString());

            host.text("mc_player_despawn", "{" + who + "}");
            assertEquals("player_leave", ws.next("event").get("kind").getAsString());
        }
    }

    @Test
    void agentCommandsReachWsClientsAndSwitchMode() throws Exception {
        noWsClients();
        // With no WS client connected, /agent chat reports 0 clients and the mode stays work.
        assertTrue(console("/agent chat").contains("WS 客户端 0 个"));
        assertFalse(AgentMode.isChat());
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            assertEquals("[agent] chat", console("/agent chat"));
            JsonObject cmd = ws.next("agent_cmd");
            assertEquals("chat", cmd.get("cmd").getAsString());
            assertEquals("chat", cmd.get("mode").getAsString());
            assertEquals("Dev", cmd.get("by").getAsString());
            assertTrue(AgentMode.isChat());
            // /work, /chat, /new and /session do the same as the /agent forms.
            console("/work");
            assertEquals("work", ws.next("agent_cmd").get("mode").getAsString());
            assertFalse(AgentMode.isChat());
            console("/session two words");
            cmd = ws.next("agent_cmd");
            assertEquals("session", cmd.get("cmd").getAsString());
            assertEquals("two words", cmd.get("arg").getAsString());
            console("/agent session");
            // A session command without a word leaves out the arg field.
            assertFalse(ws.next("agent_cmd").has("arg"));
            console("/new");
            console("/agent new");
            assertEquals("new", ws.next("agent_cmd").get("cmd").getAsString());
            // /new and /agent new each push one agent_cmd, in the order they were run.
            assertEquals("new", ws.next("agent_cmd").get("cmd").getAsString());
            console("/chat");
            assertTrue(ws.next("agent_cmd").get("mode").getAsString().equals("chat") && AgentMode.isChat());
            console("/agent work");
            assertEquals("work", ws.next("agent_cmd").get("mode").getAsString());
        }
    }

    @Test
    void chatModeAndAllowCommandsRefuse() throws Exception {
        String setblock = "{\"command\":\"setblock 9 -60 9 minecraft:glass\"}";
        String exec = "{\"type\":\"exec\",\"command\":\"setblock 9 -60 9 minecraft:glass\"}";
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            console("/chat");
            // The finally block restores work mode so a failed assertion does not leave the shared
            // host in chat mode.
            try {
                assertTrue(isError("mc_command", setblock));
                assertTrue(host.text("mc_command", setblock).startsWith("chat mode does not edit the world"));
                ws.send(exec);
                assertTrue(ws.next("error").get("message").getAsString().startsWith("chat mode does not run commands"));
            } finally {
                console("/work");
            }
            console("/agent config set commands false");
            try {
                assertEquals("commands are disabled by config (allowCommands=false)", host.text("mc_command", setblock));
                ws.send(exec);
                assertTrue(ws.next("error").get("message").getAsString().contains("allowCommands=false"));
                // While commands are disabled, switching to chat is refused and the mode stays
                // work.
                assertTrue(console("/agent chat").contains("allowCommands=false"));
                assertFalse(AgentMode.isChat());
            } finally {
                console("/agent config set commands true");
            }
            assertEquals("Changed the block at 9, -60, 9", host.text("mc_command", setblock));
        }
    }

    @Test
    void agentConfigShowsSetsAndReloads() throws Exception {
        String shown = console("/agent config");
        String t = host.token();
        assertTrue(shown.contains("file      = " + configPath()));
        // Only the first 4 and last 4 of the 48 characters are shown, joined by "...".
        assertTrue(shown.contains("token     = " + t.substring(0, 4) + "..." + t.substring(44) + "  (masked)"));
        assertFalse(shown.contains(t));

        assertEquals("[agent] write = off (saved)", console("/agent config set write off"));
        // "(saved)" means the live config and the file both changed.
        assertFalse(AgentConfig.get().allowWrite || configFile().get("allowWrite").getAsBoolean());
        assertEquals("[agent] write = true (saved)", console("/agent config set write true"));
        assertTrue(AgentConfig.get().allowWrite && configFile().get("allowWrite").getAsBoolean());

        assertEquals("[agent] port must be 1-65535", console("/agent config set port 70000"));
        assertEquals("[agent] port must be a number", console("/agent config set port x"));
        assertEquals("[agent] skinModel must be auto, wide or slim", console("/agent config set skinModel fat"));
        // The value is matched ignoring case and stored in lowercase.
        assertEquals("[agent] skinModel = SLIM (saved)", console("/agent config set skinModel SLIM"));
        assertEquals("slim", configFile().get("skinModel").getAsString());
        // The token cannot be set from the console; the file keeps the old one.
        assertTrue(console("/agent config set token " + "ab".repeat(24)).startsWith("[agent] token is a credential"));
        assertEquals(t, configFile().get("token").getAsString());
        // An unknown key gets a suggestion of the nearest key name.
        assertTrue(console("/agent config set allow x").contains("did you mean 'allowCommands'?"));
        // The rejected port values left the saved 0, while the port actually bound is positive.
        assertEquals(0, configFile().get("port").getAsInt());

        JsonObject file = configFile();
        // a file with a syntax error is reloaded as defaults but not overwritten
        String broken = file.toString().replaceFirst("}$", "");
        Files.writeString(configPath(), broken);
        console("/agent config reload");
        assertEquals(broken, Files.readString(configPath()));
        file.addProperty("maxLogLines", 123);
        Files.writeString(configPath(), file.toString());
        assertTrue(console("/agent config reload").startsWith("[agent] reloaded " + configPath()));
        assertEquals(123, AgentConfig.get().maxLogLines);
        assertEquals(t, AgentConfig.get().token);
    }

    @Test
    void statusCommandAndLogTools() throws Exception {
        JsonObject st = json(host.text("mc_status", "{}"));
        assertTrue(st.get("running").getAsBoolean());
        assertEquals("Dev", st.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(BririLor.port(), st.getAsJsonObject("bridge").get("port").getAsInt());
        assertEquals("Changed the block at 8, -60, 8", host.text("mc_command", "{\"command\":\"/setblock 8 -60 8 minecraft:glass\"}"));
        // an explicit permission level is used as given
        assertTrue(host.text("mc_command", "{\"command\":\"setblock 8 -59 8 minecraft:glass\",\"permission\":0}")
            .startsWith("Unknown or incomplete command"));
        // The filter ignores case, and lines=1 returns a single line with no newline.
        String log = host.text("mc_logs", "{\"filter\":\"BRIDGE LISTENING\",\"lines\":1}");
        assertTrue(log.contains("bridge listening on 127.0.0.1:" + BririLor.port() + " ") && !log.contains("\n"), log);
        console("/agent config set maxLogLines 2");
        // maxLogLines caps the lines argument: 6 asked for, 2 returned.
        assertEquals(2, host.text("mc_logs", "{\"lines\":6}").split("\n").length);
        console("/agent config set maxLogLines 500");
    }

    @Test
    void chatTools() throws Exception {
        assertEquals("sent: hello all", host.text("mc_chat", "{\"text\":\"hello all\"}"));
        assertTrue(devGot("<Deepseek> hello all"));
        // "player" names the target and is matched ignoring case: "dev" reaches Dev.
        host.text("mc_chat", "{\"text\":\"psst\",\"player\":\"dev\"}");
        assertTrue(devGot("<Deepseek> psst"));
        assertEquals("no such player online: Nobody", host.text("mc_chat", "{\"text\":\"x\",\"player\":\"Nobody\"}"));

        console("alpha line");
        console("beta line");
        // count=1 returns the newest line, then a blank line and the current lastSeq.
        assertEquals("<Dev> beta line\n\nlastSeq=" + ChatLog.lastSeq(), host.text("mc_chat_read", "{\"count\":1}"));
        assertTrue(host.text("mc_chat_read", "{\"filter\":\"ALPHA\"}").startsWith("<Dev> alpha line\n\n"));

        JsonObject ticks = json(host.text("mc_wait", "{\"ticks\":3}"));
        assertEquals("ticks", ticks.get("reason").getAsString());
        // The wait may run past the requested ticks but never ends short of them.
        assertTrue(ticks.get("ticks").getAsInt() >= 3);
        assertEquals("timeout", json(host.text("mc_wait", "{\"untilChat\":\"never said\",\"timeoutMs\":500}"))
            .get("reason").getAsString());
        // mc_wait with no condition is an error.
        assertTrue(isError("mc_wait", "{}"));
        AtomicBoolean done = new AtomicBoolean();
        // The line is repeated every 100 ms so the wait hears one however late it starts
        // listening; the finally block stops and joins the thread.
        Thread talker = new Thread(() -> {
            try {
                while (!done.get()) {
                    console("ready now");
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
                // stop
            }
        });
        talker.start();
        try {
            JsonObject heard = json(host.text("mc_wait", "{\"untilChat\":\"READY\",\"timeoutMs\":5000}"));
            assertEquals("chat", heard.get("reason").getAsString());
            assertEquals("Dev", heard.get("player").getAsString());
            assertEquals("ready now", heard.get("text").getAsString());
        } finally {
            done.set(true);
            talker.join();
        }
    }
}
