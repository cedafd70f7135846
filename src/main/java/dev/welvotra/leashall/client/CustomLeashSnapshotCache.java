/*
 * Keeps the latest rope snapshot on the client and feeds each drawable rope to a renderer.
 * acceptSnapshot either swaps in a new map or empties the cache when there is no level.
 * forEachRope reads whichever map is current and resolves both ends against the given level. It
 * skips entries whose target or holder cannot be found. Writers never change a published map; they
 * build a fresh one and assign it to the volatile field, so a frame already iterating keeps its
 * own map.
 */
package dev.welvotra.leashall.client;

import dev.welvotra.leashall.custom.CustomLeashEntry;
import dev.welvotra.leashall.custom.CustomLeashPhysics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side mirror of the custom-leash snapshot. Holds the latest snapshot keyed by leashed entity
 * id so the renderer can find both endpoints of a rope each frame.
 *
 * <p>Each snapshot replaces the map wholesale.
 */
@UtilityClass
public final class CustomLeashSnapshotCache {

    @Getter
    static volatile Map<Integer, CustomLeashEntry> entries = new HashMap<>();

    public static void acceptSnapshot( Level clientLevel, List<CustomLeashEntry> newEntries ) {

        // A null level means the client has no world, so the cache is emptied and the incoming
        // entries are ignored.
        if ( clientLevel == null ) clear();
        else replace( newEntries );
    }

    public static void replace( List<CustomLeashEntry> newEntries ) {

        Map<Integer, CustomLeashEntry> next = new HashMap<>();
        // A later entry with the same entity id overwrites an earlier one, so duplicates keep only
        // the last.
        for ( CustomLeashEntry entry : newEntries ) next.put( entry.entityId(), entry );
        // The finished map is published in one assignment, so a reader never sees a half-filled
        // map.
        entries = next;
    }

    public static void clear() {

        entries = new HashMap<>();
    }

    public static void forEachRope( Level level, BiConsumer<Vec3, Vec3> rendererSink, Consumer<Throwable> errorSink ) {

        // The volatile field is read once for the loop; a snapshot that arrives mid-iteration only
        // takes effect on the next call.
        for ( CustomLeashEntry entry : entries.values() ) {

            try {
                Entity leashedEntity = entry.getLivingTargetOrNull( level );
                if ( leashedEntity == null ) continue;
                Vec3 holderAnchor = entry.getHolderAnchorOrNull( level );
                if ( holderAnchor == null ) continue;
                // The rope runs from the leashed entity's anchor to the holder's anchor, in that
                // argument order.
                rendererSink.accept( CustomLeashPhysics.getAnchor( leashedEntity ), holderAnchor );
            } catch ( Throwable error ) {
                // Failures go to the sink one entry at a time, so one bad rope does not stop the
                // others from being drawn.
                errorSink.accept( error );
            }
        }
    }
}
