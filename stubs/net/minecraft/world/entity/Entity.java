// Stand-in for Minecraft's Entity: id, UUID, type, position, velocity and the data loaders keep on it.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public static final double GROUND_Y = 64.0;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private String name;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    public boolean syncVelocity;
    /**
     * Never updated by tick here, unlike the game.
     */
    public double fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.name = type.getId().getPath();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /**
     * Derived from height alone: any y at or below 64.001 counts, where the game sets this flag
     * from collisions.
     */
    public boolean onGround() {
        return getY() <= GROUND_Y + 1.0E-3;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /**
     * Always false here, where the game reports its crouching pose.
     */
    public boolean isShiftKeyDown() {
        return false;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, Item item) {
        ItemEntity drop = new ItemEntity(level, position, new ItemStack(item, 1));
        level.addFreshEntity(drop);
        return drop;
    }

    // what NeoForge keeps on each entity
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void setPersistentData(CompoundTag persistentData) {
        this.persistentData = persistentData;
    }

    // what Fabric's data attachments inject into each entity
    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    public <A> A getAttachedOrElse(AttachmentType<A> type, A fallback) {
        A value = getAttached(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return value == null ? (A) attachments.remove(type) : (A) attachments.put(type, value);
    }

    public <A> A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }

    public Map<AttachmentType<?>, Object> getAttachments() {
        return attachments;
    }

    /** One game tick: moves by the velocity, keeps to the ground and damps the velocity. */
    public void tick() {
        Vec3 motion = deltaMovement;
        if (!type.isFlying()) {
            motion = motion.add(0.0, -0.08, 0.0);
        }
        Vec3 next = position.add(motion);
        // A flat floor at y 64 replaces block collision: at y 64.05 falling at -0.1, gravity makes
        // -0.18, y 63.87 is clamped to 64 and the y speed is zeroed.
        if (next.y < GROUND_Y) {
            next = new Vec3(next.x, GROUND_Y, next.z);
            motion = new Vec3(motion.x, 0.0, motion.z);
        }
        setPos(next.x, next.y, next.z);
        // All three axes keep 0.91 here, where the game's living entities keep 0.98 of vertical
        // speed; on the ground horizontal speed keeps 0.91 × 0.6 ≈ 0.546 per tick.
        deltaMovement = motion.scale(0.91);
        if (onGround() && !type.isFlying()) {
            deltaMovement = new Vec3(deltaMovement.x * 0.6, deltaMovement.y, deltaMovement.z * 0.6);
        }
    }

    @Override
    public String toString() {
        return name + "#" + id;
    }
}
