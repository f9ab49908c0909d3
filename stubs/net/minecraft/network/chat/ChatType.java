// Stand-in for Minecraft's ChatType (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class ChatType {
    /** The plain player chat type, shown as {@code <name> message}. */
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "chat_type")),
            ResourceLocation.fromNamespaceAndPath("minecraft", "chat"));

    private ChatType() {}

    /** The chat type bound to its sender's name. */
    public static Bound bind(ResourceKey<ChatType> chatType, Entity sender) {
        return new Bound(chatType, sender.getDisplayName());
    }

    public record Bound(ResourceKey<ChatType> chatType, Component name) {
        public Component decorate(Component content) {
            // This builds literal text, while the game formats this chat type through the
            // chat.type.text translation key.
            return Component.literal("<").append(name).append(Component.literal("> ")).append(content);
        }
    }
}
