// the dev host: stands in for NeoForge's loader and the game's start
package devhost;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.ChannelAttributes;
import net.neoforged.neoforge.network.registration.NetworkPayloadSetup;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.LoggerFactory;

/** {@code DevHost <modClass> [gameDir]}: loads the mod, starts a singleplayer world with the player Dev, reads the console. */
public final class DevHost {
    private final MinecraftServer server;
    private final ServerPlayer dev;
    private boolean stopped;

    private DevHost(MinecraftServer server, ServerPlayer dev) {
        this.server = server;
        this.dev = dev;
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer dev() { return dev; }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DevHost <modClass> [gameDir]");
            System.exit(2);
        }
        DevHost host = start(Path.of(args.length > 1 ? args[1] : "run"), args[0], m -> System.out.println(m.getString()));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "DevHost shutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) host.console(line.strip());   // what Dev receives is printed by the sink
        }
        host.stop();
        System.exit(0);
    }

    public static DevHost start(Path gameDir, String modClass) throws Exception {
        return start(gameDir, modClass, null);
    }

    /** The six steps of the game's start; {@code toDev} (may be null) also receives every message sent to Dev. */
    public static DevHost start(Path gameDir, String modClass, Consumer<Component> toDev) throws Exception {
        // 1. game dir, config dir, side; and the game's log at <game dir>/logs/latest.log
        Path dir = gameDir.toAbsolutePath().normalize();
        System.setProperty("devhost.gamedir", dir.toString());
        Configurator.reconfigure();
        LoggerFactory.getLogger(DevHost.class).info("Dev host starting {} in {}", modClass, dir);
        FMLPaths.loadAbsolutePaths(dir);
        FMLEnvironment.dist = Dist.CLIENT;

        // 2. the @Mod class, constructed with its mod bus and container
        Class<?> cls = Class.forName(modClass);
        Mod mod = cls.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        IEventBus modBus = BusBuilder.builder().build();
        // Only an (IEventBus, ModContainer) constructor is looked up here. NeoForge also accepts
        // other orders, fewer parameters or a Dist.
        cls.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value()));

        // 3. the integrated server: overworld + nether, commands (vanilla ones first), server thread
        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.start();
        server.executeBlocking(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)));

        // 4. the local player Dev (operator level 4) joins at the overworld spawn
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        ServerLevel overworld = server.overworld();
        ServerPlayer dev = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        dev.messageSink = toDev;
        server.executeBlocking(() -> {
            Connection conn = new Connection(PacketFlow.SERVERBOUND);
            conn.setChannel(new EmbeddedChannel());
            ChannelAttributes.setPayloadSetup(conn, NetworkPayloadSetup.empty());
            ChannelAttributes.getOrCreateCommonChannels(conn, ConnectionProtocol.PLAY)
                    .add(ResourceLocation.parse("minecraft:register"));
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
            dev.connection = new ServerGamePacketListenerImpl(server, conn, dev, cookie);
            server.getPlayerList().placeNewPlayer(conn, dev, cookie);
            dev.teleportTo(overworld, 0.5, -60, 0.5, 0.0F, 0.0F);
            Minecraft.getInstance().level = overworld;
            Minecraft.getInstance().player = dev;
            // 5. the quest book
            DevQuestBook.install(dev);
        });
        // 6. the console: see main() and console()
        return new DevHost(server, dev);
    }

    /**
     * One console line, run on the server thread: {@code /command} runs as Dev's command, anything else is
     * Dev's chat. Returns what Dev was sent meanwhile (command feedback, chat lines), one message per line.
     */
    public String console(String line) {
        List<String> out = new ArrayList<>();
        server.executeBlocking(() -> {
            Consumer<Component> sink = dev.messageSink;
            dev.messageSink = m -> {
                out.add(m.getString());
                if (sink != null) sink.accept(m);
            };
            try {
                if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(dev.createCommandSourceStack(), line.substring(1));
                } else {
                    ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(dev, line, Component.literal(line)));
                    if (!event.isCanceled()) {
                        // A message a listener replaced with setMessage is not used here. NeoForge
                        // broadcasts the replaced message instead.
                        server.getPlayerList().broadcastChatMessage(PlayerChatMessage.unsigned(dev.getUUID(), line),
                                dev, ChatType.bind(ChatType.CHAT, dev));
                    }
                }
            } finally {
                dev.messageSink = sink;
            }
        });
        return String.join("\n", out);
    }

    /** Posts ServerStoppingEvent on the server thread, then stops the server (Dev leaves); safe to call twice. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (server.isRunning()) {
            // No ServerStoppedEvent follows, unlike NeoForge, which posts one after the server has
            // stopped.
            server.executeBlocking(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
            server.halt(true);
        }
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }
}
