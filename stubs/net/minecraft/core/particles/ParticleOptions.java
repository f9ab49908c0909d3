// Stand-in for Minecraft's ParticleOptions (not the real game): only what this project calls, written from its callers.
package net.minecraft.core.particles;

/** What a level is asked to emit in sendParticles. */
public interface ParticleOptions {
}
