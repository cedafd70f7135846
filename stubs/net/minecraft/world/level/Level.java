// Stand-in for Minecraft's Level: the entities and blocks of one world, on flat ground at y = 64.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, Block> blocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    public abstract boolean isClientSide();

    /** The server that runs this level; none on the client. */
    public MinecraftServer getServer() {
        // Null here unless a subclass overrides it; in Minecraft a server level returns its
        // server.
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR).defaultBlockState();
    }

    public void setBlock(BlockPos pos, Block block) {
        if (block == Blocks.AIR) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, block);
        }
    }

    public Map<BlockPos, Block> getBlocks() {
        return blocks;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        // Always true, and the same id replaces the old entity; Minecraft refuses an entity whose
        // UUID is already present and returns false.
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    /** Every entity, dragon parts left out, as a copy that may change while it is walked. */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** The entity with that id; a dragon part is none (as in Minecraft, see {@link #getEntityOrPart}). */
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** The entity with that id, dragon parts included. */
    public Entity getEntityOrPart(int id) {
        Entity entity = entities.get(id);
        if (entity != null) {
            return entity;
        }
        for (Entity candidate : entities.values()) {
            if (candidate instanceof EnderDragon dragon) {
                for (EnderDragonPart part : dragon.getSubEntities()) {
                    if (part.getId() == id) {
                        return part;
                    }
                }
            }
        }
        return null;
    }

    /** The entities other than {@code except} whose boxes meet the box, dragon parts included. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            addIfMatching(found, entity, except, box, predicate);
            if (entity instanceof EnderDragon dragon) {
                for (EnderDragonPart part : dragon.getSubEntities()) {
                    addIfMatching(found, part, except, box, predicate);
                }
            }
        }
        return found;
    }

    private static void addIfMatching(List<Entity> found, Entity entity, Entity except, AABB box, Predicate<? super Entity> predicate) {
        if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
            found.add(entity);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, (entity) -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, type::isInstance)) {
            T typed = type.cast(entity);
            if (predicate.test(typed)) {
                found.add(typed);
            }
        }
        return found;
    }

    // nothing listens for game events in the stand-in game
    public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {
    }
}
