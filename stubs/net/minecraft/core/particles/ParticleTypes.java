// Stand-in for Minecraft's ParticleTypes (not the real game): only what this project calls, written from its callers.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");

    private ParticleTypes() {}
}
