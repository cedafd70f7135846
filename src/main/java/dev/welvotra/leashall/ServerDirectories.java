/*
 * Wraps the server's own directory lookup in one static call that returns the server's root path.
 */
package dev.welvotra.leashall;

import java.nio.file.Path;

import lombok.experimental.UtilityClass;

import net.minecraft.server.MinecraftServer;

@UtilityClass
public final class ServerDirectories {

    public static Path getServerDirectory(MinecraftServer server) {
        return server.getServerDirectory();
    }
}
