// Stand-in for Minecraft's PacketSendListener (not the real game): only what this project calls, written from its callers.
package net.minecraft.network;

public interface PacketSendListener {
    default void onSuccess() {}
}
