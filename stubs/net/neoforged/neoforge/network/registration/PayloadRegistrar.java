// Stand-in for NeoForge's PayloadRegistrar: declares a mod's payloads with their codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    // payloads declared from here on may be missing on the other side (players without the mod)
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        NetworkRegistry.registerPlayToClient(new NetworkRegistry.Registration<>(type, codec, handler, version, optional));
        return this;
    }
}
