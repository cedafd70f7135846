/*
 * Custom leash-follow behaviour for a fixed set of mob types. getProfile maps an entity type to a
 * profile, or null for all other mobs; getTuning maps the profile to constant tuning. Each call to
 * tickLeashedMob nudges the mob's velocity toward its holder once past slack distance, and
 * shouldBreakLeash uses the same tuning's break distance. Mobs without a profile are never pulled
 * or broken here.
 */
package dev.welvotra.leashall;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class LeashFollowController {

    /**
     * Arguments in record order: slack, strong-pull distance, break distance, pull, strong pull,
     * damping, max speed, vertical strength.
     */
    private static final LeashFollowTuning LIGHT_FLYING_TUNING = new LeashFollowTuning(
            3.0, 8.0, 16.0, 0.14, 0.24, 0.75, 0.80, 1.0);
    private static final LeashFollowTuning HEAVY_FLYING_TUNING = new LeashFollowTuning(
            4.0, 10.0, 20.0, 0.10, 0.18, 0.80, 0.90, 0.85);
    private static final LeashFollowTuning JUMPING_TUNING = new LeashFollowTuning(
            3.0, 8.0, 16.0, 0.10, 0.18, 0.72, 0.65, 0.18);

    /**
     * Boss-mob tuning: more slack and a longer break distance, with high
     * damping so momentum builds over many ticks instead of snapping.
     */
    private static final LeashFollowTuning BOSS_HEAVY_TUNING = new LeashFollowTuning(
            6.0, 14.0, 28.0, 0.08, 0.14, 0.84, 1.05, 0.75);

    private LeashFollowController() {
    }

    public static boolean shouldApplyCustomFollow(Mob mob) {
        return getProfile(mob) != null;
    }

    public static boolean shouldBreakLeash(Mob mob, Entity leashHolder) {
        LeashFollowTuning tuning = getTuning(mob);
        if (tuning == null) {
            return false;
        }

        // Uses the entities' positions, not the pull anchors; a ghast breaks past 20 blocks, i.e.
        // 400 squared.
        return mob.distanceToSqr(leashHolder) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void tickLeashedMob(Mob mob, Entity leashHolder, boolean onGround) {
        LeashFollowProfile profile = getProfile(mob);
        LeashFollowTuning tuning = getTuning(profile);
        if (profile == null || tuning == null || !mob.isAlive() || !leashHolder.isAlive()) {
            return;
        }

        // Aims from the mob's middle to a point at 60% of the holder's height.
        Vec3 holderAnchor = leashHolder.position().add(0.0, leashHolder.getBbHeight() * 0.6, 0.0);
        Vec3 mobAnchor = mob.position().add(0.0, mob.getBbHeight() * 0.5, 0.0);
        Vec3 toHolder = holderAnchor.subtract(mobAnchor);
        double distance = toHolder.length();
        // Within slack nothing changes; the second test avoids normalising a near-zero vector. A
        // ghast 3.5 blocks away (slack 4.0) is left alone, at 5 blocks it is pulled.
        if (distance <= tuning.slackDistance() || distance <= 0.0001) {
            return;
        }

        // Jumping mobs get a horizontal pull with a hop; every other profile gets the full 3D
        // flying pull.
        if (profile == LeashFollowProfile.JUMPING) {
            applyJumpingPull(mob, toHolder, distance, tuning, onGround);
            return;
        }

        applyFlyingPull(mob, toHolder, distance, tuning);
    }

    public static LeashFollowProfile getProfile(Mob mob) {
        EntityType<?> type = mob.getType();
        if (type == EntityTypes.SLIME || type == EntityTypes.MAGMA_CUBE) {
            return LeashFollowProfile.JUMPING;
        }

        if (type == EntityTypes.GHAST || type == EntityTypes.BLAZE) {
            return LeashFollowProfile.HEAVY_FLYING;
        }

        if (type == EntityTypes.ENDER_DRAGON) {
            return LeashFollowProfile.BOSS_HEAVY;
        }

        if (type == EntityTypes.ALLAY || type == EntityTypes.BAT || type == EntityTypes.BEE
                || type == EntityTypes.GLOW_SQUID || type == EntityTypes.PHANTOM || type == EntityTypes.SQUID) {
            return LeashFollowProfile.LIGHT_FLYING;
        }

        return null;
    }

    public static LeashFollowTuning getTuning(Mob mob) {
        return getTuning(getProfile(mob));
    }

    public static LeashFollowTuning getTuning(LeashFollowProfile profile) {
        if (profile == null) {
            return null;
        }

        // The switch covers all four constants, so a new profile needs a case here and its own
        // tuning.
        return switch (profile) {
            case LIGHT_FLYING -> LIGHT_FLYING_TUNING;
            case HEAVY_FLYING -> HEAVY_FLYING_TUNING;
            case JUMPING -> JUMPING_TUNING;
            case BOSS_HEAVY -> BOSS_HEAVY_TUNING;
        };
    }

    private static void applyFlyingPull(Mob mob, Vec3 toHolder, double distance, LeashFollowTuning tuning) {
        Vec3 direction = toHolder.normalize();
        Vec3 motion = mob.getDeltaMovement();
        double[] pulled = LeashPullMath.flyingPull(motion.x, motion.y, motion.z,
                direction.x, direction.y, direction.z, distance, tuning);

        mob.setDeltaMovement(new Vec3(pulled[0], pulled[1], pulled[2]));
        // Clears accumulated fall distance, which the game uses for fall damage; the jumping path
        // does not clear it.
        mob.fallDistance = 0.0;
    }

    private static void applyJumpingPull(Mob mob, Vec3 toHolder, double distance, LeashFollowTuning tuning, boolean onGround) {
        // The vertical part is dropped so only horizontal pull applies; a mob almost directly
        // above or below its holder gets no pull at all.
        Vec3 horizontal = new Vec3(toHolder.x, 0.0, toHolder.z);
        if (horizontal.lengthSqr() <= 0.0001) {
            return;
        }

        Vec3 direction = horizontal.normalize();
        Vec3 motion = mob.getDeltaMovement();
        double[] pulled = LeashPullMath.jumpingPull(motion.x, motion.y, motion.z,
                direction.x, direction.z, distance, tuning, onGround);

        mob.setDeltaMovement(new Vec3(pulled[0], pulled[1], pulled[2]));
    }
}
