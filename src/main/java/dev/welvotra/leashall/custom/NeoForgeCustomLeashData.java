/*
 * Stores a custom leash link for players, boats, minecarts and entities that
 * DragonLeashSupport.isDragon accepts, as a compound tag in the entity's persistent data. The tag
 * records either a holder entity's UUID and whether that holder is a player, or a fence block
 * position. Each writer replaces the whole tag, so a target has at most one holder at a time.
 * Readers treat missing or malformed fields as absent. resolve turns the stored record into a live
 * HolderResolution on the server, and clear removes the record and can drop a lead item.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.DragonLeashSupport;
import dev.welvotra.leashall.fence.FenceKnots;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeCustomLeashData {
    private static final String ROOT_TAG = "LeashAllCustomLeash";
    private static final String HOLDER_TYPE_TAG = "HolderType";
    private static final String HOLDER_UUID_TAG = "HolderUuid";
    private static final String HOLDER_IS_PLAYER_TAG = "HolderIsPlayer";
    private static final String FENCE_X_TAG = "FenceX";
    private static final String FENCE_Y_TAG = "FenceY";
    private static final String FENCE_Z_TAG = "FenceZ";
    /**
     * Largest distance in blocks between the target and the fence block centre that leashToFence
     * accepts; it is compared squared, so the limit is 144.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private NeoForgeCustomLeashData() {
    }

    public static boolean isSupportedTarget(Entity entity) {
        return entity instanceof Player
                || entity instanceof Boat
                || entity instanceof AbstractMinecart
                || DragonLeashSupport.isDragon(entity);
    }

    public static boolean isLeashed(Entity entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    /**
     * Yields NONE when the tag is absent or its type string is empty or unrecognised, because
     * byName falls back to NONE.
     */
    public static CustomHolderType getHolderType(Entity entity) {
        if (!entity.getPersistentData().contains(ROOT_TAG)) {
            return CustomHolderType.NONE;
        }

        CompoundTag root = entity.getPersistentData().getCompound(ROOT_TAG).orElse(new CompoundTag());
        return CustomHolderType.byName(root.getString(HOLDER_TYPE_TAG).orElse(""));
    }

    /**
     * Both an empty string and a string that UUID.fromString rejects give null, so corrupt data
     * reads as "no holder" instead of throwing.
     */
    public static UUID getHolderUuid(Entity entity) {
        CompoundTag root = getRoot(entity);
        String rawUuid = root.getString(HOLDER_UUID_TAG).orElse("");
        if (rawUuid.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns null unless all three coordinates exist; records written by leashToEntity have none,
     * so this is null for entity holders.
     */
    public static BlockPos getFencePos(Entity entity) {
        CompoundTag root = getRoot(entity);
        if (!root.contains(FENCE_X_TAG) || !root.contains(FENCE_Y_TAG) || !root.contains(FENCE_Z_TAG)) {
            return null;
        }

        return new BlockPos(
                root.getInt(FENCE_X_TAG).orElse(0),
                root.getInt(FENCE_Y_TAG).orElse(0),
                root.getInt(FENCE_Z_TAG).orElse(0)
        );
    }

    /**
     * Defaults to true for a null entity or a missing flag, so resolveEntityHolder keeps an
     * unfound holder as not-yet-loaded instead of dropping the leash.
     */
    public static boolean isHolderPlayer(Entity entity) {
        if (entity == null) {
            return true;
        }

        CompoundTag root = getRoot(entity);
        if (!root.contains(HOLDER_IS_PLAYER_TAG)) {
            return true;
        }

        return root.getBoolean(HOLDER_IS_PLAYER_TAG).orElse(true);
    }

    /**
     * Does nothing for an unsupported target, a null holder or self-leashing, and reports nothing;
     * callers check isHeldByEntity afterwards. A fresh root also discards any earlier fence
     * coordinates.
     */
    public static void leashToEntity(Entity target, Entity holder) {
        if (!isSupportedTarget(target) || holder == null || holder == target) {
            return;
        }

        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE_TAG, CustomHolderType.ENTITY.serializedName());
        root.putString(HOLDER_UUID_TAG, holder.getUUID().toString());
        root.putBoolean(HOLDER_IS_PLAYER_TAG, holder instanceof Player);
        target.getPersistentData().put(ROOT_TAG, root);
    }

    /**
     * Refuses unsupported targets and targets farther than 12 blocks from the fence centre; for
     * example, an offset of 10,0,10 is about 14.1 blocks and is refused. Whether a knot exists is
     * checked before getOrCreateKnot, so the placement sound and BLOCK_ATTACH event fire only for
     * a newly made knot.
     */
    public static boolean leashToFence(Entity target, Level level, BlockPos fencePos) {
        if (!isSupportedTarget(target)) {
            return false;
        }

        Vec3 fenceCenter = Vec3.atCenterOf(fencePos);
        if (target.position().distanceToSqr(fenceCenter) > MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE) {
            return false;
        }

        boolean knotExisted = findKnot(level, fencePos) != null;
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        if (!knotExisted) {
            knot.playPlacementSound();
        }

        writeFenceHolder(target, fencePos);
        if (!knotExisted) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(target));
        }
        return true;
    }

    /**
     * HolderIsPlayer is written as false so that isHolderPlayer does not fall back to its true
     * default for fence records.
     */
    private static void writeFenceHolder(Entity target, BlockPos fencePos) {
        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE_TAG, CustomHolderType.FENCE.serializedName());
        root.putBoolean(HOLDER_IS_PLAYER_TAG, false);
        root.putInt(FENCE_X_TAG, fencePos.getX());
        root.putInt(FENCE_Y_TAG, fencePos.getY());
        root.putInt(FENCE_Z_TAG, fencePos.getZ());
        target.getPersistentData().put(ROOT_TAG, root);
    }

    /**
     * Returns early when not leashed, so repeated calls drop at most one lead. A lead is only
     * spawned when the entity is in a ServerLevel.
     */
    public static void clear(Entity entity, boolean dropLead) {
        if (!isLeashed(entity)) {
            return;
        }

        entity.getPersistentData().remove(ROOT_TAG);
        if (dropLead && entity.level() instanceof ServerLevel serverLevel) {
            entity.spawnAtLocation(serverLevel, Items.LEAD);
        }
    }

    /**
     * Any type other than NONE and ENTITY is resolved as a fence.
     */
    public static HolderResolution resolve(ServerLevel level, Entity target) {
        CustomHolderType holderType = getHolderType(target);
        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.none();
        }

        return holderType == CustomHolderType.ENTITY
                ? resolveEntityHolder(level, target)
                : resolveFenceHolder(level, target);
    }

    /**
     * Searches every level on the server, so a holder in another dimension is still found, and the
     * first level that has the UUID decides the result. A holder that is found but not alive gives
     * none. A holder that is never found gives holderNotLoaded if it was recorded as a player,
     * which keeps the leash, and none otherwise.
     */
    private static HolderResolution resolveEntityHolder(ServerLevel level, Entity target) {
        UUID uuid = getHolderUuid(target);
        if (uuid == null) {
            return HolderResolution.none();
        }

        for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
            Entity holder = serverLevel.getEntity(uuid);
            if (holder == null) {
                continue;
            }

            return holder.isAlive() ? HolderResolution.forEntity(holder) : HolderResolution.none();
        }

        return isHolderPlayer(target) ? HolderResolution.holderNotLoaded() : HolderResolution.none();
    }

    private static HolderResolution resolveFenceHolder(ServerLevel level, Entity target) {
        BlockPos fencePos = getFencePos(target);
        // A missing position, or a block no longer tagged as a fence, ends the leash.
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            return HolderResolution.none();
        }

        LeashFenceKnotEntity knot = findKnot(level, fencePos);
        // A missing knot is recreated, so the leash survives the knot's removal while the fence
        // remains.
        if (knot == null) {
            knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        }
        return HolderResolution.forFence(knot, fencePos);
    }

    /**
     * getHolderUuid may return null, in which case equals is false and the check fails.
     */
    public static boolean isHeldByEntity(Entity target, Entity holder) {
        return isSupportedTarget(target)
                && getHolderType(target) == CustomHolderType.ENTITY
                && holder != null
                && holder.getUUID().equals(getHolderUuid(target));
    }

    public static boolean isHeldByFence(Entity target, BlockPos fencePos) {
        BlockPos attachedFencePos = getFencePos(target);
        return isSupportedTarget(target)
                && getHolderType(target) == CustomHolderType.FENCE
                && fencePos != null
                && fencePos.equals(attachedFencePos);
    }

    public static LeashFenceKnotEntity findKnot(Level level, BlockPos fencePos) {
        return FenceKnots.findKnot(level, fencePos);
    }

    /**
     * Adds the players that getAllEntities did not already return; contains is a linear scan, so
     * the cost grows with entities times players.
     */
    public static List<Entity> getAllEntitiesIncludingPlayers(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Player player : level.players()) {
            if (!entities.contains(player)) {
                entities.add(player);
            }
        }

        return entities;
    }

    private static CompoundTag getRoot(Entity entity) {
        return entity.getPersistentData().getCompound(ROOT_TAG).orElse(new CompoundTag());
    }

    /**
     * The serialized names are stored under HolderType, and byName maps any unknown name to NONE.
     */
    public enum CustomHolderType {
        NONE("none"),
        ENTITY("entity"),
        FENCE("fence");

        private final String serializedName;

        CustomHolderType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public static CustomHolderType byName(String serializedName) {
            for (CustomHolderType type : values()) {
                if (type.serializedName.equals(serializedName)) {
                    return type;
                }
            }

            return NONE;
        }
    }

    /**
     * isHolderNotLoaded is true only when built by holderNotLoaded, whose type is also NONE, so
     * callers must test it before treating NONE as a broken leash. For FENCE, entityHolder is the
     * knot.
     */
    public record HolderResolution(CustomHolderType holderType, Entity entityHolder, BlockPos fencePos, boolean isHolderNotLoaded) {
        public static HolderResolution none() {
            return new HolderResolution(CustomHolderType.NONE, null, null, false);
        }

        public static HolderResolution holderNotLoaded() {
            return new HolderResolution(CustomHolderType.NONE, null, null, true);
        }

        public static HolderResolution forEntity(Entity holder) {
            return new HolderResolution(CustomHolderType.ENTITY, holder, null, false);
        }

        public static HolderResolution forFence(Entity holder, BlockPos fencePos) {
            return new HolderResolution(CustomHolderType.FENCE, holder, fencePos, false);
        }
    }
}
