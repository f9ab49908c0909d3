// Stand-in for Minecraft's ConnectionProtocol (not the real game): only what this project calls, written from its callers.
package net.minecraft.network;

public enum ConnectionProtocol { HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION }
