// Stand-in for Minecraft's ServerPlayer (not the real game): only what this project calls, written from its callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    private static final double WALK_SPEED = 0.2;
    private static final double SPRINT_SPEED = 0.28;
    private static final double SWIM_SPEED = 0.1;

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    /** Stand-in: every message sent to this player, in order. */
    public final List<Component> received = new CopyOnWriteArrayList<>();
    /** Stand-in: also handed each message when set (the dev host prints Dev's). */
    public volatile Consumer<Component> messageSink;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        setPos(0.5, -60.0, 0.5); // on the superflat ground at the world origin
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }

    /**
     * Moves to the position, changing level when needed. With a listener the move goes through
     * its teleport, which leaves a pending teleport until cleared.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        setDeltaMovement(Vec3.ZERO);
        if (connection != null) {
            connection.teleport(x, y, z, yaw, pitch);
        } else {
            setPos(x, y, z);
            setYRot(yaw);
            setXRot(pitch);
        }
    }

    /**
     * One tick of plain movement: forward/strafe input along the yaw (walk 0.2, sprint 0.28,
     * swim 0.1 blocks/tick), jumping from the ground (0.42 up) or swimming up in water, gravity
     * 0.08 with drag 0.98 (water: 0.02, drag 0.8), full-cube collision. Input is ignored while a
     * teleport waits for the client's confirmation.
     */
    public void doTick() {
        // The game moves players by the client's movement packets; this stub works out movement
        // from input here.
        tick();
        boolean held = connection != null && connection.awaitingPositionFromClient() != null;
        double forward = held ? 0 : zza;
        double strafe = held ? 0 : xxa;
        boolean jump = !held && jumping;
        wasTouchingWater = feetInWater();

        double len = Math.sqrt(forward * forward + strafe * strafe);
        if (len > 1.0) {
            forward /= len;
            strafe /= len;
        }
        double speed = wasTouchingWater ? SWIM_SPEED : isSprinting() && forward > 0 ? SPRINT_SPEED : WALK_SPEED;
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double hx = (strafe * cos - forward * sin) * speed;
        double hz = (forward * cos + strafe * sin) * speed;

        double vy = getDeltaMovement().y;
        if (wasTouchingWater) {
            if (jump) {
                vy = horizontalCollision ? 0.3 : vy + 0.04; // climb out at an edge, else swim up
            }
        } else if (jump && onGround()) {
            jumpFromGround();
            vy = getDeltaMovement().y;
        }
        setDeltaMovement(hx, vy, hz);
        move(hx, vy, hz);
        vy = getDeltaMovement().y;
        vy = wasTouchingWater ? vy * 0.8 - 0.02 : (vy - 0.08) * 0.98;
        setDeltaMovement(hx, vy, hz);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Only recorded and handed to the sink here; the game sends the message to the client.
        received.add(message);
        Consumer<Component> sink = messageSink;
        if (sink != null) {
            sink.accept(message);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getGameProfile().getName(), getDisplayName(),
                server, this);
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return false; }
}
