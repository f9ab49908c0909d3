// Stand-in for Minecraft's DisconnectionDetails (not the real game): only what this project calls, written from its callers.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {}
