package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bririlor.fakeplayer.AgentActions;
import dev.bririlor.fakeplayer.AgentMovement;
import dev.bririlor.fakeplayer.FakePlayers;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 11: the agent players, their tools, routes, follow, mining, refusals and idling. */
class AgentPlayersTest {

    static TestHost host;
    /**
     * The agent's name. p() looks the player up again on each call, because despawn and spawn
     * replace the ServerPlayer.
     */
    static final String A = "Deepseek";

    @BeforeAll
    static void start() throws Exception {
        // Extra config text, begun with a comma; allowWrite is on so the write tools run.
        host = TestHost.start(", \"allowWrite\": true");
    }

    @AfterAll
    static void stop() {
        host.host.stop();
    }

    static String t(String tool, String args) throws Exception {
        // Single quotes become double quotes so JSON can be written inline; no argument value may
        // contain an apostrophe.
        return host.text(tool, args.replace('\'', '"'));
    }

    static boolean isError(String tool, String args) throws Exception {
        return host.call(tool, args.replace('\'', '"')).get("isError").getAsBoolean();
    }

    static String cmd(String line) {
        return host.host.console(line);
    }

    static <T> T on(Supplier<T> task) {
        // Runs the task on the server thread and waits at most 5000 ms.
        return GameBridge.onServer(task, 5000);
    }

    static ServerPlayer p() {
        return FakePlayers.byName(A);
    }

    static int now() {
        return host.host.server().getTickCount();
    }

    /**
     * Polls every 20 ms, with one last check after the deadline.
     */
    static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /**
     * Counts server ticks, not wall time, and fails if n ticks do not pass within 5 s.
     */
    static void waitTicks(int n) throws InterruptedException {
        int end = now() + n;
        assertTrue(until(() -> now() >= end, 5000));
    }

    static void spawn(double x, double z) throws Exception {
        // Despawns first so each test starts from a fresh agent; the reply goes unchecked because
        // there may be no agent to remove.
        t("mc_player_despawn", "{'name':'" + A + "'}");
        assertTrue(t("mc_player_spawn", "{'x':" + x + ",'z':" + z + "}").contains("\"name\":\"" + A + "\""));
    }

    static void teleport(double x, double y, double z) throws Exception {
        assertTrue(t("mc_player_teleport", "{'name':'" + A + "','x':" + x + ",'y':" + y + ",'z':" + z + "}")
                .startsWith("moved " + A));
    }

    static String walk(double x, double y, double z) throws Exception {
        return t("mc_player_walk", "{'name':'" + A + "','x':" + x + ",'y':" + y + ",'z':" + z + "}");
    }

    /** Waits for the walk to end and checks the agent stands at the goal. */
    static void arrived(double x, double y, double z) throws Exception {
        assertTrue(until(() -> !on(() -> AgentMovement.isWalking(p())), 15_000), "walk did not end");
        double[] at = on(() -> new double[] {p().getX(), p().getY(), p().getZ()});
        // Horizontal slack of 0.9 keeps the agent within about a block of the goal; y must match
        // to 0.01 because it stands on the block top.
        assertEquals(x, at[0], 0.9, "x");
        assertEquals(y, at[1], 0.01, "y");
        assertEquals(z, at[2], 0.9, "z");
    }

    static String block(int x, int y, int z) {
        return on(() -> p().level().getBlockState(new BlockPos(x, y, z)).toString());
    }

    static String breakAt(int x, int y, int z) throws Exception {
        return t("mc_player_break", "{'name':'" + A + "','x':" + x + ",'y':" + y + ",'z':" + z + "}");
    }

    @Test
    void eachAgentToolWorksThroughTheBridge() throws Exception {
        spawn(0.5, 3.5);
        // Dev's negotiated channels are copied onto the agent's connection (its login packet passed the check)
        assertTrue(on(() -> ChannelAttributes.getOrCreateCommonChannels(p().connection.getConnection(),
                ConnectionProtocol.PLAY).contains(ResourceLocation.parse("minecraft:register"))));
        // Only x and z were given; the agent stands at y -60.
        assertTrue(t("mc_player_list", "{}").contains("\"name\":\"" + A + "\",\"x\":0.5,\"y\":-60.0,\"z\":3.5"));
        // after a look the agent must still walk (the look drops its pending teleport too)
        assertEquals("yaw=90.0 pitch=10.0", t("mc_player_look", "{'name':'" + A + "','yaw':90,'pitch':10}"));
        // From x 0.5 to 3.5 is three blocks, one hop each.
        assertTrue(walk(3.5, -60, 3.5).contains("(3 hops, 0 jump(s))"));
        arrived(3.5, -60, 3.5);
        assertEquals("was not walking", t("mc_player_halt", "{'name':'" + A + "'}"));
        walk(3.5, -60, 20.5);
        // The long walk to z 20.5 is still running here, so halt answers "stopped".
        assertEquals("stopped", t("mc_player_halt", "{'name':'" + A + "'}"));
        teleport(0.5, -60, 3.5);

        assertEquals("gave minecraft:wooden_pickaxe x1", t("mc_player_give", "{'name':'" + A + "','item':'wooden_pickaxe'}"));
        assertEquals("selected=0 holding=minecraft:wooden_pickaxe", t("mc_player_hold", "{'name':'" + A + "','slot':0}"));
        assertTrue(breakAt(2, -61, 3).startsWith("mining 2,-61,3"));
        // Mining runs over several ticks, so the test polls until the block is air.
        assertTrue(until(() -> block(2, -61, 3).contains("air"), 5000));

        t("mc_player_give", "{'name':'" + A + "','item':'oak_planks','count':3}");
        t("mc_player_hold", "{'name':'" + A + "','slot':1}");
        assertEquals("used minecraft:oak_planks on -1,-61,3 (up)",
                t("mc_player_place", "{'name':'" + A + "','x':-1,'y':-61,'z':3,'face':'up'}"));
        assertTrue(block(-1, -60, 3).contains("oak_planks"));
        // Three planks were given and one was placed, so two are thrown.
        assertEquals("threw minecraft:oak_planks x2 towards Dev", t("mc_player_throw", "{'name':'" + A + "','target':'Dev'}"));
        assertTrue(t("mc_entities", "{'radius':16,'type':'item'}").contains("name=Oak Planks"));

        // the throw emptied slot 1, where the bread goes
        t("mc_player_give", "{'name':'" + A + "','item':'bread'}");
        assertEquals("used minecraft:bread", t("mc_player_use", "{'name':'" + A + "'}"));
        assertTrue(until(() -> on(() -> p().getMainHandItem().isEmpty()), 5000), "the bread is eaten");

        assertEquals("Summoned new Pig", cmd("/summon pig ~2 ~ ~"));
        // The main hand is empty after eating, so the hit takes one point from the pig's 10
        // health.
        assertEquals("hit Pig (health 9.0)", t("mc_player_attack", "{'name':'" + A + "'}"));

        assertEquals("following Dev", t("mc_player_follow", "{'name':'" + A + "'}"));
        assertEquals("stopped following", t("mc_player_follow_stop", "{'name':'" + A + "'}"));
        assertEquals("despawned " + A, t("mc_player_despawn", "{'name':'" + A + "'}"));
        assertEquals("[]", t("mc_player_list", "{}"));
    }

    @Test
    void routeClimbsAStepJumpsAGapDropsIntoAPitAndGoesAroundAWall() throws Exception {
        spawn(18.5, 20.5);
        // step: a raised platform, the goal on top
        assertEquals("Successfully filled 189 block(s)", cmd("/fill 22 -60 10 30 -60 30 stone"));
        // From x 18.5 to 25.5 is seven hops; stepping onto the platform needs no jump.
        assertTrue(walk(25.5, -59, 20.5).endsWith("(7 hops, 0 jump(s))"));
        arrived(25.5, -59, 20.5);
        // gap: a trench two wide and three deep that only a leap crosses
        cmd("/fill 40 -63 35 41 -61 75 air");
        teleport(37.5, -60, 55.5);
        // Seven blocks are covered in five hops, because the leap crosses the two-wide gap in one
        // hop.
        assertTrue(walk(44.5, -60, 55.5).endsWith("(5 hops, 1 jump(s))"));
        arrived(44.5, -60, 55.5);
        // drop: a pit whose near end is roofed at head height is entered from its open side
        cmd("/fill 51 -62 -20 51 -61 -18 air");
        // Stone over the pit's z -20 end leaves no head room there, so the agent must enter from
        // the open end.
        cmd("/setblock 51 -59 -20 stone");
        teleport(50.5, -60, -19.5);
        assertTrue(walk(51.5, -62, -19.5).endsWith("(2 hops, 0 jump(s))"));
        assertTrue(until(() -> on(() -> !AgentMovement.isWalking(p()) && p().getY() == -62
                && Math.abs(p().getZ() + 19.5) < 0.9), 15_000), "walked into the pit");
        // wall: three high across the straight line (6 hops), so the route goes round its end
        cmd("/fill 13 -60 -45 13 -58 -36 stone");
        teleport(10.5, -60, -40.5);
        String reply = walk(16.5, -60, -40.5);
        int hops = Integer.parseInt(reply.replaceAll(".*\\((\\d+) hops, 0 jump\\(s\\)\\)$", "$1"));
        // The straight line is six hops, so ten or more shows a detour round the wall's end.
        assertTrue(hops >= 10, reply);
        arrived(16.5, -60, -40.5);
    }

    @Test
    void walkReplansWhenStuckAndSteersStraightWithoutRoute() throws Exception {
        spawn(0.5, -70.5);
        assertTrue(walk(12.5, -60, -70.5).endsWith("(12 hops, 0 jump(s))"));
        // a wall dropped across the planned route: stuck, replanned round it, arrived
        cmd("/fill 8 -60 -74 8 -58 -67 stone");
        arrived(12.5, -60, -70.5);

        // a goal inside a closed glass pen has no stand cell: straight steering into the pen wall
        cmd("/fill 30 -60 -90 34 -58 -86 glass hollow");
        teleport(40.5, -60, -87.5);
        assertTrue(walk(32.5, -60, -87.5).endsWith("(no route found, steering straight)"));
        waitTicks(40);
        // Still walking, but held against the pen's east wall, whose outer face is at x 35.
        assertTrue(on(() -> AgentMovement.isWalking(p()) && p().getX() > 34.6 && p().getX() < 35.5));
        assertEquals("stopped", t("mc_player_halt", "{'name':'" + A + "'}"));
    }

    /** Samples the follower: s[0] saw it sprint while walking, s[1] saw it walk unsprinted after that. */
    static boolean followed(ServerPlayer dev, boolean[] s) {
        // Returns true once the follower has stopped within 2.5 of Dev.
        return on(() -> {
            if (AgentMovement.isWalking(p())) {
                if (p().isSprinting()) s[0] = true;
                else if (s[0]) s[1] = true;
            }
            return !AgentMovement.isWalking(p()) && p().distanceTo(dev) <= 2.5;
        });
    }

    @Test
    void followStopsWithinStopDistanceRestartsBeyondFourSprintsBeyondSeven() throws Exception {
        spawn(10.5, 0.5);
        ServerPlayer dev = host.host.dev();
        assertEquals("following Dev", t("mc_player_follow", "{'name':'" + A + "'}"));
        try {
            boolean[] s = new boolean[2];
            assertTrue(until(() -> followed(dev, s), 8000));
            // Dev is at x 0.5, ten blocks off: beyond seven, so it sprints until it stops.
            assertTrue(s[0] && !s[1], "10 blocks away it sprints all the way");
            waitTicks(10);
            assertFalse(on(() -> AgentMovement.isWalking(p())));

            // 3.5 away: between stop and start, it stays put
            teleport(4.0, -60, 0.5);
            waitTicks(10);
            assertFalse(on(() -> AgentMovement.isWalking(p())));
            // An exact x shows the agent has not moved at all.
            assertEquals(4.0, on(() -> p().getX()), 1e-9);

            // 5 away: it walks again, not sprinting throughout
            teleport(5.5, -60, 0.5);
            assertTrue(until(() -> on(() -> AgentMovement.isWalking(p())), 2000));
            waitTicks(2);
            // w[0] starts true, so any walking sample without sprint sets w[1].
            boolean[] w = {true, false};
            assertTrue(until(() -> followed(dev, w), 8000));
            assertTrue(w[1], "5 blocks away it walks");
        } finally {
            // Stops following even on failure, so later tests start with an agent that is not
            // following.
            t("mc_player_follow_stop", "{'name':'" + A + "'}");
        }
    }

    @Test
    void breakTimeComesFromHardnessAndToolWithinReach() throws Exception {
        spawn(60.5, 60.5);
        cmd("/setblock 62 -60 60 stone");
        // by hand stone takes 1 / (1 / 1.5 / 100) ticks and drops nothing
        assertEquals("mining 62,-60,60 (est 150 ticks, hardness 1.5, per tick 0.0067, tool wrong)", breakAt(62, -60, 60));
        waitTicks(2);
        int id = on(() -> p().getId());
        assertTrue(on(() -> p().serverLevel().breakingProgress().containsKey(id)));
        // moving out of reach aborts it and clears the crack
        teleport(70.5, -60, 60.5);
        assertTrue(until(() -> on(() -> !AgentActions.isBreaking(p())), 2000));
        assertFalse(on(() -> p().serverLevel().breakingProgress().containsKey(id)));
        assertTrue(block(62, -60, 60).contains("stone"));

        teleport(60.5, -60, 60.5);
        t("mc_player_give", "{'name':'" + A + "','item':'wooden_pickaxe'}");
        // A wooden pickaxe has speed 2 and the right tool divides by 30: 2 / 1.5 / 30 = 0.0444 per
        // tick, about 23 ticks.
        assertEquals("mining 62,-60,60 (est 23 ticks, hardness 1.5, per tick 0.0444, tool right)", breakAt(62, -60, 60));
        int started = now();
        assertTrue(until(() -> block(62, -60, 60).contains("air"), 5000));
        int took = now() - started;
        // The 22 to 30 window leaves slack around the 23-tick estimate.
        assertTrue(took >= 22 && took <= 30, "took " + took);
        assertTrue(t("mc_entities", "{'radius':256,'type':'item'}").contains("name=Stone"));

        // Hardness 0.6 by hand, no tool required: 1 / 0.6 / 30 = 0.0556 per tick, 18 ticks.
        assertTrue(breakAt(61, -61, 61).endsWith("(est 18 ticks, hardness 0.6, per tick 0.0556, tool not required)"));
        assertEquals("that block is unbreakable", breakAt(60, -64, 60));
        assertEquals("that position is already air", breakAt(61, -59, 60));
        assertEquals("too far away: 20.0", breakAt(80, -61, 60));
    }

    @Test
    void writeToolsRefuseWithoutAllowWriteAndTeleportRefusesInChatMode() throws Exception {
        spawn(-20.5, -20.5);
        List<String> tools = List.of("mc_player_spawn", "mc_player_despawn", "mc_player_teleport", "mc_player_look",
                "mc_player_hold", "mc_player_walk", "mc_player_halt", "mc_player_follow", "mc_player_give",
                "mc_player_throw", "mc_player_break", "mc_player_place", "mc_player_use", "mc_player_attack");
        // One argument set covering every tool's fields; each tool must refuse on config alone.
        String args = "{'name':'" + A + "','x':-20,'y':-60,'z':-18,'slot':1,'item':'stick'}";
        cmd("/agent config set write false");
        try {
            for (String tool : tools) {
                assertTrue(isError(tool, args) && t(tool, args).endsWith("disabled by config (allowWrite=false)"), tool);
            }
            // follow_stop is not on the refused list, so it still answers with writing off.
            assertEquals("was not following", t("mc_player_follow_stop", "{'name':'" + A + "'}"));
        } finally {
            // Restored even on failure, so later tests keep writing on.
            cmd("/agent config set write true");
        }
        // Nothing ran while writing was off, so even despawn left the agent in place.
        assertEquals(List.of(A), FakePlayers.names());

        // Chat mode is switched while a WebSocket client is connected; its hello is read first.
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            assertEquals("[agent] chat", cmd("/agent chat"));
            try {
                assertTrue(isError("mc_player_teleport", args));
                assertEquals("chat mode moves with mc_player_walk; mc_player_teleport is a build/dev tool",
                        t("mc_player_teleport", args));
                assertFalse(isError("mc_player_walk", args));
            } finally {
                cmd("/agent work");
            }
        }
        assertFalse(AgentMode.isChat());
    }

    @Test
    void despawnStopsTheWalkAndTheBreak() throws Exception {
        spawn(80.5, 80.5);
        cmd("/setblock 82 -60 80 stone");
        ServerPlayer old = p();
        walk(80.5, -60, 100.5);
        assertTrue(breakAt(82, -60, 80).startsWith("mining"));
        waitTicks(3);
        assertTrue(on(() -> AgentMovement.isWalking(old) && AgentActions.isBreaking(old)));
        assertEquals("despawned " + A, t("mc_player_despawn", "{'name':'" + A + "'}"));
        // Despawn must clear the walk, the break, the forward input zza and the crack shown to
        // others.
        assertTrue(on(() -> !AgentMovement.isWalking(old) && !AgentActions.isBreaking(old) && old.zza == 0
                && !old.serverLevel().breakingProgress().containsKey(old.getId())));
        assertTrue(old.serverLevel().getBlockState(new BlockPos(82, -60, 80)).toString().contains("stone"));
    }

    @Test
    void idleAgentActsAndBusyAgentIsLeftAlone() throws Exception {
        t("mc_player_despawn", "{'name':'" + A + "'}");
        cmd("/setblock 102 -60 100 stone");
        // spawned far from Dev and set mining in the same tick, so it never idled before being busy
        on(() -> {
            try {
                ServerPlayer p = FakePlayers.spawn(host.host.server(), host.host.dev().serverLevel(), A,
                        100.5, -60, 100.5, 0, 0);
                return AgentActions.startBreak(p, new BlockPos(102, -60, 100), Direction.UP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        float yaw = on(() -> p().getYRot());
        int swings = on(() -> p().swings);
        // About three seconds at 20 ticks per second.
        int end = now() + 60;
        while (now() < end) {
            // Turning, swinging, pitching, sneaking or leaving the ground would each show the busy
            // agent being moved.
            assertTrue(on(() -> p().getYRot() == yaw && p().swings == swings && p().getXRot() == 0
                    && !p().isShiftKeyDown() && p().getY() == -60), "a busy agent is left alone");
            Thread.sleep(20);
        }
        // out of reach the break ends; from then on the agent idles
        teleport(110.5, -60, 100.5);
        // Any one of these changes counts as idle behaviour.
        assertTrue(until(() -> on(() -> p().getYRot() != yaw || p().getXRot() != 0 || p().swings > swings
                || p().isShiftKeyDown() || p().getY() > -59.99), 5000), "an idle agent does something");
    }
}
