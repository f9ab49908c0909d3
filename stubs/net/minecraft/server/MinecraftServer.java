// Stand-in for Minecraft's MinecraftServer (not the real game): only what this project calls, written from its callers.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MinecraftServer {
    private static final Logger LOG = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = 50_000_000L;   // 20 ticks per second

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final PlayerList playerList;
    private volatile Thread serverThread;
    private volatile boolean running;
    private volatile int tickCount;

    /** The integrated server of a singleplayer world with the overworld and the nether. */
    public MinecraftServer() {
        playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    // ---- the server thread ----

    /** Stand-in for the game's start: runs the server thread (ticks and queued tasks) until halt. */
    public synchronized void start() {
        if (serverThread != null) throw new IllegalStateException("the server was already started");
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /** Stops the server thread after its current tick; its players are removed from the player list on the way out. */
    public void halt(boolean waitForServer) {
        running = false;
        Thread thread = serverThread;
        if (waitForServer && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() { return running; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the task on the server thread and waits for it (inline when called on the server thread). */
    public void executeBlocking(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        if (!running) throw new IllegalStateException("the server is not running");
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    private void runServer() {
        LOG.info("Server thread started");
        long nextTick = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now - nextTick > 40 * TICK_NANOS) {
                LOG.warn("Can't keep up! Running {} ms behind, skipping ticks", (now - nextTick) / 1_000_000);
                nextTick = now;
            }
            try {
                tickServer();
            } catch (Throwable t) {
                LOG.error("Exception ticking the server", t);
            }
            nextTick += TICK_NANOS;
            long wait;
            while (running && (wait = nextTick - System.nanoTime()) > 0) {
                Runnable task;
                try {
                    task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (task != null) runTask(task);
            }
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        LOG.info("Server thread stopped after {} ticks", tickCount);
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOG.error("Exception in a server task", t);
        }
    }

    private void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // ---- what the game offers ----

    public int getTickCount() { return tickCount; }

    public int getPlayerCount() { return playerList.getPlayers().size(); }

    public String getServerVersion() { return "1.21.1"; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The level of that dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /**
     * Always empty in this stub; the game returns the server's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** Operator level of a profile: the world's owner "Dev" (cheats on) has 4, everybody else 0. */
    public int getProfilePermissions(GameProfile profile) { return "Dev".equals(profile.getName()) ? 4 : 0; }

    public Commands getCommands() { return commands; }

    public PlayerList getPlayerList() { return playerList; }

    public RecipeManager getRecipeManager() { return recipeManager; }
}
