// Stand-in for Fabric API's AttachmentRegistry: builds attachment types and keeps every one registered, by id.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> Builder<A> builder() {
        return new Builder<>();
    }

    // What the game needs to save, copy and sync attachments.
    public static Collection<AttachmentType<?>> getRegisteredTypes() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static AttachmentType<?> getOrNull(Identifier identifier) {
        return TYPES.get(identifier);
    }

    // persistent() fixes the value type, so a chain that starts from builder() without a type still compiles.
    public static final class Builder<A> {
        private Codec<A> persistenceCodec;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private AttachmentSyncPredicate syncPredicate;

        private Builder() {
        }

        @SuppressWarnings("unchecked")
        public <B> Builder<B> persistent(Codec<B> codec) {
            Builder<B> typed = (Builder<B>) this;
            typed.persistenceCodec = codec;
            return typed;
        }

        public Builder<A> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            syncCodec = codec;
            syncPredicate = predicate;
            return this;
        }

        public AttachmentType<A> buildAndRegister(Identifier identifier) {
            AttachmentType<A> type = new AttachmentType<>(identifier, persistenceCodec, copyOnDeath, syncCodec, syncPredicate);
            if (TYPES.putIfAbsent(identifier, type) != null) {
                throw new IllegalArgumentException("attachment type " + identifier + " is registered already");
            }
            return type;
        }
    }
}
