package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.core.particles.DustParticleOptions;

/**
 * The dust colour 0x604820 has channels 96, 72 and 32, matching the RED, GREEN and BLUE of
 * CustomLeashRope.
 */
@UtilityClass
public class RopeDustConstants {

    // Rope brown, for the particles along a custom leash's rope.
    public static final DustParticleOptions ROPE_DUST = new DustParticleOptions(0x60_48_20, 0.7f);
}
