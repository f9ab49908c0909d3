// Stand-in for Minecraft's HumanoidArm (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
