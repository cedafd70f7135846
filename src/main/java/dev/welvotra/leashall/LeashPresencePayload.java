/*
 * Declares an empty server-to-client payload under the leashall:presence id; its codec carries no
 * fields, so only the packet's arrival conveys anything, and registerType must run before it is
 * sent.
 */
package dev.welvotra.leashall;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record LeashPresencePayload()
        implements class_8710 {
    public static final class_8710.class_9154<LeashPresencePayload> TYPE =
            new class_8710.class_9154(class_2960.method_60655("leashall", "presence"));
    public static final class_9139<class_9129, LeashPresencePayload> CODEC =
            class_9139.method_56431(new LeashPresencePayload());

    public static void registerType() {
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }

    public class_8710.class_9154<LeashPresencePayload> method_56479() {
        return TYPE;
    }
}
