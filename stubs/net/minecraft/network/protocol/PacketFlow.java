// Stand-in for Minecraft's PacketFlow (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
