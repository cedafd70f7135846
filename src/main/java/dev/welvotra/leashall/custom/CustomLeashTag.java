package dev.welvotra.leashall.custom;

import static dev.welvotra.leashall.custom.CustomLeashTagConstants.*;

import java.util.Optional;
import java.util.UUID;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The reading and writing of the custom leash's persisted entry on an entity.
@UtilityClass
public class CustomLeashTag {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomLeashTag.class);

    /**
     * A missing root, a missing type or an unknown name all give NONE.
     */
    public static CustomHolderType readHolderType(CompoundTag persistentData) {
        if (!persistentData.contains(ROOT)) {
            return CustomHolderType.NONE;
        }

        CompoundTag root = getRoot(persistentData);
        return CustomHolderType.getBySerializedName(root.getString(HOLDER_TYPE).orElse(""));
    }

    // The holder of an entity-held custom leash, or {@code null} when it names none that
    // can be read.
    public static UUID readHolderUuid(CompoundTag persistentData) {
        // getRoot gives an empty tag when the root is missing, so this returns null then.
        CompoundTag root = getRoot(persistentData);

        // The int-array form is tried first, although writeEntityHolder stores a string.
        Optional<int[]> uuidInts = root.getIntArray(HOLDER_UUID);
        if (uuidInts.isPresent()) {
            return readIntArrayUuid(uuidInts.get());
        }

        // Otherwise the UUID is read from a string; one that does not parse is warned about.
        String rawUuid = root.getString(HOLDER_UUID).orElse("");
        if (rawUuid.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException notAUuid) {
            LOGGER.warn("[LeashAll] a saved custom leash names a holder '{}' that is no UUID; the leash breaks", rawUuid);
            return null;
        }
    }

    private static UUID readIntArrayUuid(int[] uuidInts) {
        // Any length other than 4 is rejected before UUIDUtil reads it.
        if (uuidInts.length != HOLDER_UUID_INT_COUNT) {
            LOGGER.warn("[LeashAll] a saved custom leash names a holder of {} ints, which is no UUID; the leash breaks",
                        uuidInts.length);
            return null;
        }
        return UUIDUtil.uuidFromIntArray(uuidInts);
    }

    // The fence of a fence-held custom leash, or {@code null} when it is no fence-held entry.
    public static BlockPos readFencePos(CompoundTag persistentData) {
        CompoundTag root = getRoot(persistentData);
        // All three keys must be present; a key that holds another type reads as 0.
        if (root.contains(FENCE_X) && root.contains(FENCE_Y) && root.contains(FENCE_Z)) {
            return new BlockPos(root.getInt(FENCE_X).orElse(0),
                                root.getInt(FENCE_Y).orElse(0),
                                root.getInt(FENCE_Z).orElse(0));
        }
        return null;
    }

    // Whether the saved holder is a player.
    public static boolean readHolderIsPlayer(CompoundTag persistentData) {
        CompoundTag root = getRoot(persistentData);
        if (!root.contains(HOLDER_IS_PLAYER)) {
            // An entry without the flag counts as held by a player.
            return true;
        }
        // A flag stored as another type also reads as true.
        return root.getBoolean(HOLDER_IS_PLAYER).orElse(true);
    }

    public static void writeEntityHolder(CompoundTag persistentData, UUID holderUuid, boolean holderIsPlayer) {
        // A new root replaces the whole entry, so the fence keys of an earlier fence hold are
        // dropped.
        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE, CustomHolderType.ENTITY.getSerializedName());
        root.putString(HOLDER_UUID, holderUuid.toString());
        root.putBoolean(HOLDER_IS_PLAYER, holderIsPlayer);
        persistentData.put(ROOT, root);
    }

    public static void writeFenceHolder(CompoundTag persistentData, BlockPos fencePos) {
        // This also replaces the whole entry; no UUID is stored and the holder is marked as no
        // player.
        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE, CustomHolderType.FENCE.getSerializedName());
        root.putBoolean(HOLDER_IS_PLAYER, false);
        root.putInt(FENCE_X, fencePos.getX());
        root.putInt(FENCE_Y, fencePos.getY());
        root.putInt(FENCE_Z, fencePos.getZ());
        persistentData.put(ROOT, root);
    }

    public static void remove(CompoundTag persistentData) {
        persistentData.remove(ROOT);
    }

    private static CompoundTag getRoot(CompoundTag persistentData) {
        // Gives a fresh empty tag when the root is missing; writing to that tag does not reach
        // persistentData.
        return persistentData.getCompound(ROOT).orElse(new CompoundTag());
    }
}
