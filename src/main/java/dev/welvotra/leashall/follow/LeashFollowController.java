/*
 * Custom leash following for mob types that have a follow profile. The profile picks one of four
 * fixed tunings, which set slack, pull strengths, damping, speed cap and break distance.
 * applyFollowPull measures from 0.6 of the holder's height to the mob's mid-height and does
 * nothing within slack. Beyond slack it rewrites the mob's velocity through LeashPullMath: a full
 * 3D pull for non-jumping profiles, or a horizontal pull plus a vertical boost for jumping ones.
 * Profileless mobs get no pull here, and shouldBreakLeash reports false for them.
 */
package dev.welvotra.leashall.follow;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class LeashFollowController {
    /**
     * Arguments follow LeashFollowTuning's order: slack, strong-pull distance, break distance,
     * pull, strong pull, damping, max speed, vertical strength.
     */
    private static final LeashFollowTuning LIGHT_FLYING_TUNING = new LeashFollowTuning(3.0D, 8.0D, 16.0D, 0.14D, 0.24D, 0.75D, 0.8D, 1.0D);
    private static final LeashFollowTuning HEAVY_FLYING_TUNING = new LeashFollowTuning(4.0D, 10.0D, 20.0D, 0.10D, 0.18D, 0.80D, 0.9D, 0.85D);
    private static final LeashFollowTuning JUMPING_TUNING = new LeashFollowTuning(3.0D, 8.0D, 16.0D, 0.10D, 0.18D, 0.72D, 0.65D, 0.18D);
    /**
     * The boss tuning has the widest slack and break distance and the highest speed cap, but the
     * weakest pulls.
     */
    private static final LeashFollowTuning BOSS_HEAVY_TUNING = new LeashFollowTuning(6.0D, 14.0D, 28.0D, 0.08D, 0.14D, 0.84D, 1.05D, 0.75D);

    public static boolean shouldApplyCustomFollow(Mob mob) {
        return getProfile(mob) != null;
    }

    /**
     * False for profileless mobs. For JUMPING, it becomes true once the holder is more than 16
     * blocks away, a squared distance above 256.
     */
    public static boolean shouldBreakLeash(Mob mob, Entity leashHolder) {
        LeashFollowTuning tuning = getTuning(mob);
        return tuning != null && mob.distanceToSqr(leashHolder) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void applyFollowPull(Mob mob, Entity leashHolder, boolean mobOnGround) {
        LeashFollowProfile profile = getProfile(mob);
        LeashFollowTuning tuning = getTuning(profile);
        // A dead mob or holder gets no pull.
        if (profile == null || tuning == null || !mob.isAlive() || !leashHolder.isAlive()) {
            return;
        }

        Vec3 holderAnchor = leashHolder.position().add(0.0D, leashHolder.getBbHeight() * 0.6D, 0.0D);
        Vec3 mobAnchor = mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D);
        Vec3 pullVector = holderAnchor.subtract(mobAnchor);

        double distance = pullVector.length();
        // Example for LIGHT_FLYING: at distance 2.5, under slack 3, motion is left untouched. The
        // 0.0001 floor keeps a near-zero vector from being normalized.
        if (distance <= tuning.slackDistance() || distance <= 0.0001D) {
            return;
        }

        // Every non-JUMPING profile, BOSS_HEAVY included, takes the flying pull.
        if (profile == LeashFollowProfile.JUMPING) {
            applyJumpingPull(mob, pullVector, distance, tuning, mobOnGround);
            return;
        }

        applyFlyingPull(mob, pullVector, distance, tuning);
    }

    public static LeashFollowProfile getProfile(Mob mob) {
        return LeashFollowProfiles.getProfile(mob.getType());
    }

    public static LeashFollowTuning getTuning(Mob mob) {
        return getTuning(getProfile(mob));
    }

    public static LeashFollowTuning getTuning(LeashFollowProfile profile) {
        if (profile == null) {
            return null;
        }

        return switch (profile) {
            case LIGHT_FLYING -> LIGHT_FLYING_TUNING;
            case HEAVY_FLYING -> HEAVY_FLYING_TUNING;
            case JUMPING -> JUMPING_TUNING;
            case BOSS_HEAVY -> BOSS_HEAVY_TUNING;
        };
    }

    private static void applyFlyingPull(Mob mob, Vec3 pullVector, double distance, LeashFollowTuning tuning) {
        Vec3 direction = pullVector.normalize();
        Vec3 motion = mob.getDeltaMovement();
        double[] updated = LeashPullMath.computeFlyingPull(
                motion.x,
                motion.y,
                motion.z,
                direction.x,
                direction.y,
                direction.z,
                distance,
                tuning
        );

        mob.setDeltaMovement(new Vec3(updated[0], updated[1], updated[2]));
        // Fall distance is reset on every pulled tick, so a dragged flier does not build up fall
        // damage.
        mob.fallDistance = 0.0D;
    }

    private static void applyJumpingPull(Mob mob, Vec3 pullVector, double distance, LeashFollowTuning tuning, boolean mobOnGround) {
        Vec3 horizontal = new Vec3(pullVector.x, 0.0D, pullVector.z);
        // A holder almost straight above or below gives no usable horizontal direction, so no pull
        // is applied.
        if (horizontal.lengthSqr() <= 0.0001D) {
            return;
        }

        Vec3 direction = horizontal.normalize();
        Vec3 motion = mob.getDeltaMovement();
        double[] updated = LeashPullMath.computeJumpingPull(
                motion.x,
                motion.y,
                motion.z,
                direction.x,
                direction.z,
                distance,
                tuning,
                mobOnGround
        );

        mob.setDeltaMovement(new Vec3(updated[0], updated[1], updated[2]));
    }
}
