// Stand-in for Minecraft's MinecraftServer: one level, a world folder and a server folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final Path serverDirectory;
    private final ServerLevel overworld = new ServerLevel(this);

    public MinecraftServer(Path worldPath, Path serverDirectory) {
        this.worldPath = worldPath;
        this.serverDirectory = serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /**
     * Only the overworld, where the game's server also iterates its nether and end levels.
     */
    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }
}
