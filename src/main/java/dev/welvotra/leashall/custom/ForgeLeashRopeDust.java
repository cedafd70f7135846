/*
 * Keeps one shared dust particle setting, built once from RGB components scaled out of the 0–255
 * range with a size of 0.7, and get hands it out for every rope particle.
 */
package dev.welvotra.leashall.custom;

import net.minecraft.core.particles.DustParticleOptions;

import org.joml.Vector3f;

final class ForgeLeashRopeDust {
    private static final DustParticleOptions ROPE_DUST = new DustParticleOptions(
            new Vector3f((96f / 255f), (72f / 255f), (32f / 255f)), 0.7f);

    private ForgeLeashRopeDust() {
    }

    static DustParticleOptions get() {
        return ROPE_DUST;
    }
}
