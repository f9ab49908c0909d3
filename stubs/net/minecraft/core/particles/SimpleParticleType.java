// Stand-in for Minecraft's SimpleParticleType (not the real game): only what this project calls, written from its callers.
package net.minecraft.core.particles;

/** A particle with no extra options, named by its id. */
public final class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override public String toString() { return id; }
}
