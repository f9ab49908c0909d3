// Stand-in for NeoForge's ServerChatEvent (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A player's chat line, posted before it is broadcast; cancelling it stops the broadcast. */
public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final String rawText;

    /**
     * The message is dropped; NeoForge keeps it (getMessage).
     */
    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
    }

    public String getUsername() { return player.getGameProfile().getName(); }
    public String getRawText() { return rawText; }
}
