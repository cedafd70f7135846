// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and their way to the mod client.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> PLAY_TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void registerPlayToClient(Registration<?> registration) {
        if (PLAY_TO_CLIENT.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
    }

    /** The channels a client running the mods has (what the mod client's connection declares). */
    public static Set<Identifier> getPlayToClientChannels() {
        return Set.copyOf(PLAY_TO_CLIENT.keySet());
    }

    /** The mod client receiving a payload: encoded and decoded through its codec, then given to its handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliverToClient(T payload) {
        Registration<T> registration = (Registration<T>) PLAY_TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the client");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        // the game runs the client on the same thread, so queued work runs now
        registration.handler().handle(received, Runnable::run);
    }

    record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version,
            boolean optional
    ) {
    }
}
