/*
 * Gives the rest of the code one access point for three lookups: the entity's level from
 * method_73183, the game time as that level's method_75260 value, and the server's method_3831
 * path.
 */
package dev.welvotra.leashall;

import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.server.MinecraftServer;

public final class FabricEntityCompat {
    private FabricEntityCompat() {
    }

    public static class_1937 getLevel(class_1297 entity) {
        return entity.method_73183();
    }

    public static long getGameTime(class_1297 entity) {
        return entity.method_73183().method_75260();
    }

    public static Path getServerDir(MinecraftServer server) {
        return server.method_3831();
    }
}
