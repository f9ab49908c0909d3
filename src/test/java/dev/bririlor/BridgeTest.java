package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BridgeTest {

    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start();
    }

    @AfterAll
    static void stop() {
        host.host.stop();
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
}
