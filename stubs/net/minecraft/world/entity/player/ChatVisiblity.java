// Stand-in for Minecraft's ChatVisiblity (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity.player;

public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
