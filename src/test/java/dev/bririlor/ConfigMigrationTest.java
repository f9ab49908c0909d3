/*
 * Starts the dev host once on a temporary game dir whose config folder holds only bririlor.json,
 * with port 0, a token and an agent name. The test then checks three things: startup wrote
 * agentinminecraft.json carrying that same token and name, a pointer file appeared under the
 * temporary home's .bririlor folder, and the old token still opens the WebSocket bridge. Stopping
 * the host inside the test lets the open socket see the server_stopping event, and afterwards the
 * pointer file must be gone.
 */
package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import devhost.DevHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A fresh start on a game dir that still has only the old config/bririlor.json; then the stop. */
class ConfigMigrationTest {

    /**
     * Sixteen hex characters repeated three times gives a 48-character token.
     */
    static final String LEGACY_TOKEN = "0123456789abcdef".repeat(3);
    static Path home;
    static Path config;
    static DevHost host;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("bririlor-home");
        // Set before the host starts, so the pointer the test looks for is resolved under this
        // temporary home rather than the real one.
        System.setProperty("user.home", home.toString());
        Path game = Files.createTempDirectory("bririlor-game");
        config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("bririlor.json"),
            "{\"port\": 0, \"token\": \"" + LEGACY_TOKEN + "\", \"agentName\": \"Old\"}");
        host = DevHost.start(game, BririLorMod.class.getName());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void legacyConfigIsMigratedAndTheStopWithdrawsThePointer() throws Exception {
        JsonObject cfg = Json.parseObject(Files.readString(config.resolve("agentinminecraft.json")));
        assertEquals(LEGACY_TOKEN, cfg.get("token").getAsString());
        assertEquals("Old", cfg.get("agentName").getAsString());
        Path pointer = home.resolve(".bririlor/active.json");
        assertTrue(Files.isRegularFile(pointer));
        // the old token opens the bridge
        try (TestHost.WsClient ws = new TestHost.WsClient(BririLor.port(), LEGACY_TOKEN)) {
            ws.next("hello");
            // Stopped while the socket is still open, so the stopping event can still be read; the
            // AfterAll stop later runs on an already stopped host.
            host.stop();
            JsonObject event;
            // Other events may arrive first and are skipped; if server_stopping never comes, the
            // client's 10-second socket timeout ends the loop with an exception.
            do event = ws.next("event"); while (!"server_stopping".equals(event.get("kind").getAsString()));
        }
        assertFalse(Files.exists(pointer));
    }
}
