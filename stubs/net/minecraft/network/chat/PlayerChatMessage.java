// Stand-in for Minecraft's PlayerChatMessage (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String content) {
    /** A chat message without a signature (the game's unsigned chat). */
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content);
    }

    public Component decoratedContent() { return Component.literal(content); }
}
