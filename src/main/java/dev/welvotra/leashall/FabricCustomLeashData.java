/*
 * Stores and queries a custom leash on supported targets (class_1657, class_1690, class_1688 or
 * DragonLeashSupport dragons) through the LeashAttachment.LEASH_DATA attachment. The attachment
 * records the holder type, a holder UUID or a fence position, and whether the holder was a
 * class_1657. leashToEntity, leashToFence and clear write or remove that attachment, and they do
 * nothing when the level answers true to method_8608(). resolve turns the stored data into a
 * HolderResolution on the server: it searches every level for an entity holder and creates a
 * class_1532 for a fence holder when none exists. The held-by checks compare a candidate holder
 * against the stored UUID or position.
 */
package dev.welvotra.leashall;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1532;
import net.minecraft.class_1657;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_5712;

public final class FabricCustomLeashData {
    /**
     * Compared squared, so with 12.0 the limit is a squared distance of 144 between the entity's
     * method_73189() and fenceCenter.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private FabricCustomLeashData() {
    }

    public static boolean isSupportedTarget(class_1297 entity) {
        return entity instanceof class_1657
            || entity instanceof class_1690
            || entity instanceof class_1688
            || DragonLeashSupport.isDragon(entity);
    }

    public static boolean isLeashed(class_1297 entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    /**
     * A null entity and a missing attachment both read as NONE, so callers need no separate null
     * checks; isLeashed relies on this.
     */
    public static CustomHolderType getHolderType(class_1297 entity) {
        if (entity == null) {
            return CustomHolderType.NONE;
        }
        LeashAttachment.LeashAttachmentData data = entity.getAttachedOrElse(LeashAttachment.LEASH_DATA, null);
        return data == null ? CustomHolderType.NONE : data.holderType();
    }

    public static UUID getHolderUuid(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        LeashAttachment.LeashAttachmentData data = entity.getAttachedOrElse(LeashAttachment.LEASH_DATA, null);
        return data == null ? null : data.holderUuid();
    }

    public static class_2338 getFencePos(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        LeashAttachment.LeashAttachmentData data = entity.getAttachedOrElse(LeashAttachment.LEASH_DATA, null);
        return data == null ? null : data.fencePos();
    }

    /**
     * Defaults to true when the entity is null or carries no attachment. resolve calls this only
     * after a UUID was found, and there the result decides between holderNotLoaded and none.
     */
    public static boolean isHolderPlayer(class_1297 entity) {
        if (entity == null) {
            return true;
        }
        LeashAttachment.LeashAttachmentData data = entity.getAttachedOrElse(LeashAttachment.LEASH_DATA, null);
        return data == null || data.holderIsPlayer();
    }

    /**
     * Silently ignores null or unsupported entities, self-holding, and levels where method_8608()
     * is true. Otherwise it writes a fresh attachment with type ENTITY, the holder's
     * method_5667(), no fence position, and whether the holder is a class_1657.
     */
    public static void leashToEntity(class_1297 entity, class_1297 holder) {
        if (entity == null || !isSupportedTarget(entity) || holder == null || holder == entity || entity.method_73183().method_8608()) {
            return;
        }
        entity.setAttached(
            LeashAttachment.LEASH_DATA,
            new LeashAttachment.LeashAttachmentData(CustomHolderType.ENTITY, holder.method_5667(), null, holder instanceof class_1657)
        );
    }

    public static boolean leashToFence(class_1297 entity, class_1937 level, class_2338 fencePos) {
        if (entity == null || !isSupportedTarget(entity) || level.method_8608()) {
            return false;
        }
        class_243 fenceCenter = class_243.method_24953(fencePos);
        if (entity.method_73189().method_1025(fenceCenter) > MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE) {
            return false;
        }
        // The existence flag is taken before calling class_1532.method_6932, so the later steps
        // can tell whether this call produced the knot. Only in that case are method_59944 and the
        // class_5712.field_28172 event run.
        boolean knotExisted = findKnot(level, fencePos) != null;
        class_1532 knot = class_1532.method_6932(level, fencePos);
        if (!knotExisted) {
            knot.method_59944();
        }
        entity.setAttached(
            LeashAttachment.LEASH_DATA,
            new LeashAttachment.LeashAttachmentData(CustomHolderType.FENCE, null, fencePos.method_10062(), false)
        );
        if (!knotExisted) {
            level.method_43276(class_5712.field_28172, fencePos, class_5712.class_7397.method_43285(entity));
        }
        return true;
    }

    /**
     * Removes the attachment only for a supported, currently leashed entity outside a
     * method_8608() level. method_5706 with class_1802.field_8719 runs only when dropLead is set
     * and the level is a class_3218.
     */
    public static void clear(class_1297 entity, boolean dropLead) {
        if (entity == null || !isSupportedTarget(entity) || !isLeashed(entity) || entity.method_73183().method_8608()) {
            return;
        }
        entity.removeAttached(LeashAttachment.LEASH_DATA);
        if (dropLead && FabricEntityCompat.getLevel(entity) instanceof class_3218 serverLevel) {
            entity.method_5706(serverLevel, class_1802.field_8719);
        }
    }

    /**
     * Server resolution. NONE or a missing UUID gives none(). A FENCE holder needs the stored
     * position to pass the class_3481.field_16584 block-state check; after that a missing
     * class_1532 is made with method_6932, so a FENCE result always carries a knot.
     */
    public static HolderResolution resolve(class_3218 level, class_1297 entity) {
        CustomHolderType holderType = getHolderType(entity);
        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.none();
        }
        if (holderType == CustomHolderType.ENTITY) {
            UUID uuid = getHolderUuid(entity);
            if (uuid == null) {
                return HolderResolution.none();
            }
            // Searches every class_3218 from the server's method_3738(), not only the given one.
            // The first level where method_66347 finds the UUID decides: forEntity if the
            // candidate passes method_5805(), none() otherwise.
            for (class_3218 serverLevel : level.method_8503().method_3738()) {
                class_1297 candidate = serverLevel.method_66347(uuid);
                if (candidate == null) {
                    continue;
                }
                return candidate.method_5805() ? HolderResolution.forEntity(candidate) : HolderResolution.none();
            }
            // No level knows the UUID. A player holder yields holderNotLoaded(), which sets
            // isHolderNotLoaded while keeping the type NONE; any other holder yields plain none().
            return isHolderPlayer(entity) ? HolderResolution.holderNotLoaded() : HolderResolution.none();
        }

        class_2338 fencePos = getFencePos(entity);
        if (fencePos == null || !level.method_8320(fencePos).method_26164(class_3481.field_16584)) {
            return HolderResolution.none();
        }
        class_1532 knot = findKnot(level, fencePos);
        if (knot == null) {
            knot = class_1532.method_6932(level, fencePos);
        }
        return HolderResolution.forFence(knot, fencePos);
    }

    /**
     * The UUID comes from the target's own attachment. UUID.equals returns false for a null stored
     * UUID, so a target missing one never matches.
     */
    public static boolean isHeldByEntity(class_1297 target, class_1297 holder) {
        return isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.ENTITY
            && holder != null
            && holder.method_5667().equals(getHolderUuid(target));
    }

    public static boolean isHeldByFence(class_1297 target, class_2338 fencePos) {
        class_2338 attachedFencePos = getFencePos(target);
        return isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.FENCE
            && fencePos != null
            && fencePos.equals(attachedFencePos);
    }

    /**
     * Queries class_1532 entities in a box spanning one unit either side of the block coordinates;
     * for example (4,64,-2) searches x 3..5, y 63..65 and z -3..-1. It returns the first knot
     * whose method_59940() equals fencePos, or null.
     */
    public static class_1532 findKnot(class_1937 level, class_2338 fencePos) {
        int x = fencePos.method_10263();
        int y = fencePos.method_10264();
        int z = fencePos.method_10260();
        class_238 searchBox = new class_238(x - 1.0D, y - 1.0D, z - 1.0D, x + 1.0D, y + 1.0D, z + 1.0D);
        for (class_1532 knot : level.method_18467(class_1532.class, searchBox)) {
            if (knot.method_59940().equals(fencePos)) {
                return knot;
            }
        }
        return null;
    }

    public enum CustomHolderType {
        NONE,
        ENTITY,
        FENCE
    }

    /**
     * isHolderNotLoaded is true only from holderNotLoaded(), which still reports NONE, so code
     * that checks only holderType treats that case as unleashed. For FENCE results, entityHolder
     * holds the class_1532.
     */
    public record HolderResolution(CustomHolderType holderType, class_1297 entityHolder, class_2338 fencePos, boolean isHolderNotLoaded) {
        public static HolderResolution none() {
            return new HolderResolution(CustomHolderType.NONE, null, null, false);
        }

        public static HolderResolution holderNotLoaded() {
            return new HolderResolution(CustomHolderType.NONE, null, null, true);
        }

        public static HolderResolution forEntity(class_1297 holder) {
            return new HolderResolution(CustomHolderType.ENTITY, holder, null, false);
        }

        public static HolderResolution forFence(class_1297 holder, class_2338 fencePos) {
            return new HolderResolution(CustomHolderType.FENCE, holder, fencePos, false);
        }
    }
}
