/*
 * Stores a custom leash in an entity's persistent data as one compound under the root key,
 * recording either an entity holder by UUID or a fence by integer coordinates, and reads it back.
 * The writers build a fresh compound each time, so an entity keeps at most one holder, and clear
 * removes it. On the server, resolve turns the stored data into a HolderResolution by finding the
 * holder entity in any level or the knot at the stored fence, and reports NONE when the holder is
 * gone. Only players, boats, minecarts and entities accepted by DragonLeashSupport.isDragon can
 * carry this data.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.DragonLeashSupport;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ForgeCustomLeashData {
   /**
    * Key names of the stored compound; the methods below spell the same keys out as string
    * literals, so changing a key means changing both places.
    */
   private static final String ROOT_TAG = "LeashAllCustomLeash";
   private static final String HOLDER_TYPE_TAG = "HolderType";
   private static final String HOLDER_UUID_TAG = "HolderUuid";
   private static final String HOLDER_IS_PLAYER_TAG = "HolderIsPlayer";
   private static final String FENCE_X_TAG = "FenceX";
   private static final String FENCE_Y_TAG = "FenceY";
   private static final String FENCE_Z_TAG = "FenceZ";
   private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

   private ForgeCustomLeashData() {
   }

   public static boolean isSupportedTarget(Entity entity) {
      return entity instanceof Player || entity instanceof Boat || entity instanceof AbstractMinecart || DragonLeashSupport.isDragon(entity);
   }

   public static boolean isLeashed(Entity entity) {
      return getHolderType(entity) != ForgeCustomLeashData.CustomHolderType.NONE;
   }

   /**
    * Returns NONE when no compound is stored under the root key; otherwise the stored HolderType
    * string goes through byName, which also gives NONE for an unknown string.
    */
   public static ForgeCustomLeashData.CustomHolderType getHolderType(Entity entity) {
      CompoundTag root = entity.getPersistentData().m_128469_("LeashAllCustomLeash");
      // 10 is the compound tag type id
      if (!entity.getPersistentData().m_128425_("LeashAllCustomLeash", 10)) {
         return ForgeCustomLeashData.CustomHolderType.NONE;
      } else {
         return ForgeCustomLeashData.CustomHolderType.byName(root.m_128461_("HolderType"));
      }
   }

   /**
    * Null when no UUID is stored, for example for a fence leash, which writes none.
    */
   public static UUID getHolderUuid(Entity entity) {
      CompoundTag root = getRoot(entity);
      return root.m_128403_("HolderUuid") ? root.m_128342_("HolderUuid") : null;
   }

   /**
    * Null unless all three coordinates are stored as int tags, so an entity-holder leash gives
    * null here.
    */
   public static BlockPos getFencePos(Entity entity) {
      CompoundTag root = getRoot(entity);
      // 3 is the int tag type id
      return root.m_128425_("FenceX", 3) && root.m_128425_("FenceY", 3) && root.m_128425_("FenceZ", 3)
         ? new BlockPos(root.m_128451_("FenceX"), root.m_128451_("FenceY"), root.m_128451_("FenceZ"))
         : null;
   }

   /**
    * A null entity and a missing flag both count as a player holder, so an entity leash written
    * without the flag is kept while its holder is unloaded instead of being cleared.
    */
   public static boolean isHolderPlayer(Entity entity) {
      if (entity == null) {
         return true;
      } else {
         CompoundTag root = entity.getPersistentData().m_128469_("LeashAllCustomLeash");
         return !root.m_128441_("HolderIsPlayer") ? true : root.m_128471_("HolderIsPlayer");
      }
   }

   /**
    * Writes nothing for an unsupported target, a null holder or an entity leashed to itself;
    * otherwise any earlier holder, including a fence, is replaced. The player flag is stored so
    * resolve can still decide what to do when the holder cannot be found.
    */
   public static void leashToEntity(Entity entity, Entity holder) {
      if (isSupportedTarget(entity) && holder != null && holder != entity) {
         CompoundTag root = new CompoundTag();
         root.m_128359_("HolderType", ForgeCustomLeashData.CustomHolderType.ENTITY.serializedName());
         root.m_128362_("HolderUuid", holder.m_20148_());
         root.m_128379_("HolderIsPlayer", holder instanceof Player);
         entity.getPersistentData().m_128365_("LeashAllCustomLeash", root);
      }
   }

   /**
    * Returns false for an unsupported target or one too far from the fence centre. 144.0 is 12.0
    * squared, the value of MAX_FENCE_ATTACH_DISTANCE; an entity 13 blocks from the centre gives
    * 169, which is above 144, so nothing is written.
    */
   public static boolean leashToFence(Entity entity, Level level, BlockPos fencePos) {
      if (!isSupportedTarget(entity)) {
         return false;
      } else {
         Vec3 fenceCenter = Vec3.m_82512_(fencePos);
         if (entity.m_20182_().m_82557_(fenceCenter) > 144.0D) {
            return false;
         } else {
            // The check runs before the m_31844_ call, so the m_7084_ call and the game event
            // below happen only when findKnot found no knot at this fence beforehand.
            boolean knotExisted = findKnot(level, fencePos) != null;
            LeashFenceKnotEntity knot = LeashFenceKnotEntity.m_31844_(level, fencePos);
            if (!knotExisted) {
               knot.m_7084_();
            }

            writeFenceHolder(entity, fencePos);
            if (!knotExisted) {
               level.m_220407_(GameEvent.f_157791_, fencePos, GameEvent.Context.m_223717_(entity));
            }

            return true;
         }
      }
   }

   /**
    * HolderIsPlayer is written false so isHolderPlayer reports a fence holder as non-player. No
    * UUID is stored.
    */
   private static void writeFenceHolder(Entity entity, BlockPos fencePos) {
      CompoundTag root = new CompoundTag();
      root.m_128359_("HolderType", ForgeCustomLeashData.CustomHolderType.FENCE.serializedName());
      root.m_128379_("HolderIsPlayer", false);
      root.m_128405_("FenceX", fencePos.m_123341_());
      root.m_128405_("FenceY", fencePos.m_123342_());
      root.m_128405_("FenceZ", fencePos.m_123343_());
      entity.getPersistentData().m_128365_("LeashAllCustomLeash", root);
   }

   /**
    * Does nothing for an entity that has no custom leash, so no item is spawned for it. The item
    * is spawned only when dropLead is set and the level is not client side.
    */
   public static void clear(Entity entity, boolean dropLead) {
      if (isLeashed(entity)) {
         entity.getPersistentData().m_128473_("LeashAllCustomLeash");
         if (dropLead && !entity.m_9236_().f_46443_) {
            entity.m_19998_(Items.f_42655_);
         }
      }
   }

   /**
    * Any stored type other than NONE and ENTITY is resolved as a fence.
    */
   public static ForgeCustomLeashData.HolderResolution resolve(ServerLevel level, Entity entity) {
      ForgeCustomLeashData.CustomHolderType holderType = getHolderType(entity);
      if (holderType == ForgeCustomLeashData.CustomHolderType.NONE) {
         return ForgeCustomLeashData.HolderResolution.none();
      } else {
         return holderType == ForgeCustomLeashData.CustomHolderType.ENTITY ? resolveEntityHolder(level, entity) : resolveFenceHolder(level, entity);
      }
   }

   /**
    * Searches every level of the server, so a holder in another dimension is still found, and the
    * first level that has the UUID decides. A holder that is found but not alive gives NONE, which
    * makes the tick handler clear the leash. A missing non-player holder also gives NONE.
    */
   private static ForgeCustomLeashData.HolderResolution resolveEntityHolder(ServerLevel level, Entity entity) {
      UUID uuid = getHolderUuid(entity);
      if (uuid == null) {
         return ForgeCustomLeashData.HolderResolution.none();
      } else {
         for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
            Entity holder = serverLevel.m_8791_(uuid);
            if (holder != null) {
               return holder.m_6084_() ? ForgeCustomLeashData.HolderResolution.forEntity(holder) : ForgeCustomLeashData.HolderResolution.none();
            }
         }

         // A player holder that is not found in any level keeps the leash until it is loaded again
         return isHolderPlayer(entity) ? ForgeCustomLeashData.HolderResolution.holderNotLoaded() : ForgeCustomLeashData.HolderResolution.none();
      }
   }

   /**
    * The fence holds only while a stored position exists and the block there is in the
    * BlockTags.f_13039_ tag; any other block gives NONE. When no knot is found near the position,
    * m_31844_ supplies one, so resolving can add a knot to the level.
    */
   private static ForgeCustomLeashData.HolderResolution resolveFenceHolder(ServerLevel level, Entity entity) {
      BlockPos fencePos = getFencePos(entity);
      if (fencePos != null && level.m_8055_(fencePos).m_204336_(BlockTags.f_13039_)) {
         LeashFenceKnotEntity knot = findKnot(level, fencePos);
         if (knot == null) {
            knot = LeashFenceKnotEntity.m_31844_(level, fencePos);
         }

         return ForgeCustomLeashData.HolderResolution.forFence(knot, fencePos);
      } else {
         return ForgeCustomLeashData.HolderResolution.none();
      }
   }

   /**
    * A missing stored UUID never equals the holder's UUID, so such a leash is not held by any
    * entity.
    */
   public static boolean isHeldByEntity(Entity target, Entity holder) {
      return isSupportedTarget(target) && getHolderType(target) == ForgeCustomLeashData.CustomHolderType.ENTITY && holder != null && holder.m_20148_().equals(getHolderUuid(target));
   }

   public static boolean isHeldByFence(Entity target, BlockPos fencePos) {
      BlockPos attachedFencePos = getFencePos(target);
      return isSupportedTarget(target) && getHolderType(target) == ForgeCustomLeashData.CustomHolderType.FENCE && fencePos != null && fencePos.equals(attachedFencePos);
   }

   /**
    * The box reaches one block below and above each coordinate of the block's corner. For a fence
    * at (10, 64, -3) it spans (9, 63, -4) to (11, 65, -2). Returns the first knot whose own
    * position equals fencePos, or null.
    */
   public static LeashFenceKnotEntity findKnot(Level level, BlockPos fencePos) {
      int x = fencePos.m_123341_();
      int y = fencePos.m_123342_();
      int z = fencePos.m_123343_();
      AABB searchBox = new AABB((double)x - 1.0D, (double)y - 1.0D, (double)z - 1.0D, (double)x + 1.0D, (double)y + 1.0D, (double)z + 1.0D);

      for (LeashFenceKnotEntity knot : level.m_45976_(LeashFenceKnotEntity.class, searchBox)) {
         if (knot.m_31748_().equals(fencePos)) {
            return knot;
         }
      }

      return null;
   }

   /**
    * Does not check that the root exists, so callers handle missing keys themselves and return
    * null.
    */
   private static CompoundTag getRoot(Entity entity) {
      return entity.getPersistentData().m_128469_("LeashAllCustomLeash");
   }

   public static enum CustomHolderType {
      NONE("none"),
      ENTITY("entity"),
      FENCE("fence");

      private final String serializedName;

      private CustomHolderType(String serializedName) {
         this.serializedName = serializedName;
      }

      public String serializedName() {
         return this.serializedName;
      }

      /**
       * Linear match on the stored names. A null or unknown name matches no constant and falls
       * back to NONE.
       */
      public static ForgeCustomLeashData.CustomHolderType byName(String serializedName) {
         for (ForgeCustomLeashData.CustomHolderType type : values()) {
            if (type.serializedName.equals(serializedName)) {
               return type;
            }
         }

         return NONE;
      }
   }

   /**
    * NONE with isHolderNotLoaded true means the leash data is kept but not ticked. For FENCE,
    * entityHolder is the knot and fencePos the stored block position.
    */
   public static record HolderResolution(ForgeCustomLeashData.CustomHolderType holderType, Entity entityHolder, BlockPos fencePos, boolean isHolderNotLoaded) {
      public static ForgeCustomLeashData.HolderResolution none() {
         return new ForgeCustomLeashData.HolderResolution(ForgeCustomLeashData.CustomHolderType.NONE, (Entity)null, (BlockPos)null, false);
      }

      public static ForgeCustomLeashData.HolderResolution holderNotLoaded() {
         return new ForgeCustomLeashData.HolderResolution(ForgeCustomLeashData.CustomHolderType.NONE, (Entity)null, (BlockPos)null, true);
      }

      public static ForgeCustomLeashData.HolderResolution forEntity(Entity holder) {
         return new ForgeCustomLeashData.HolderResolution(ForgeCustomLeashData.CustomHolderType.ENTITY, holder, (BlockPos)null, false);
      }

      public static ForgeCustomLeashData.HolderResolution forFence(Entity holder, BlockPos fencePos) {
         return new ForgeCustomLeashData.HolderResolution(ForgeCustomLeashData.CustomHolderType.FENCE, holder, fencePos, false);
      }
   }
}
