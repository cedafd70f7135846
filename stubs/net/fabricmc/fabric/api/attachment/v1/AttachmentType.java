// Stand-in for Fabric API's AttachmentType: the id of a kind of data kept on entities, and how it is saved, kept and synced.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

// persistenceCodec null: not saved; syncCodec null: not synced to clients.
public record AttachmentType<A>(
        Identifier identifier,
        Codec<A> persistenceCodec,
        boolean copyOnDeath,
        StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec,
        AttachmentSyncPredicate syncPredicate
) {
    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
