// Stand-in for Minecraft's PacketUtils: the stand-in server handles every packet on its one thread already.
package net.minecraft.network.protocol;

import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    /**
     * Never throws here; Minecraft reschedules off-thread packets and throws.
     */
    public static <T> void ensureRunningOnSameThread(Object packet, T listener, ServerLevel level) {
    }
}
