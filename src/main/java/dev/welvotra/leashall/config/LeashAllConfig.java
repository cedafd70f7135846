/*
 * Holds the active settings and loads them from the config file, creating the file when it is
 * absent and topping it up when keys are missing. load creates the file by copying a given
 * defaults file if one exists, and otherwise writes the defaults. It then reads the file and
 * publishes the settings. Finally it rewrites the file if any known key was absent. Any I/O
 * failure along the way replaces the settings with defaults, even after the parsed settings were
 * already published.
 */
package dev.welvotra.leashall.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.Getter;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public final class LeashAllConfig {

    /**
     * Volatile so that readers on other threads see a newly loaded settings object; each reader
     * gets a whole instance, never a mix of two.
     */
    @Getter
    static volatile LeashAllSettings settings = LeashAllSettings.createAndGetDefaults();

    public static void reset() {
        settings = LeashAllSettings.createAndGetDefaults();
    }

    /**
     * Synchronized so that two loads cannot create or rewrite the file at the same time.
     */
    public static synchronized void load(Path configPath, Path defaultsCopySourcePath) {

        try {
            if (!Files.exists(configPath)) createMissingFile( configPath, defaultsCopySourcePath );

            ParsedLeashAllConfig parsed = LeashAllConfigReader.read(configPath);
            settings = parsed.settings();
            // Settings are published before this rewrite, so if the rewrite throws, the catch
            // below still resets them to defaults.
            addMissingKeys( configPath, parsed );

            log.info( "[LeashAll] config loaded: useEntityAllowList={}, allowed={}, blocked={}, maxLeashesPerPlayer={}, disableLeashBreak={}",
                    settings.useEntityAllowList(), settings.allowedEntities(), settings.blockedEntities(),
                    settings.maxLeashesPerPlayer(), settings.disableLeashBreak() );
        } catch ( IOException exception ) {

            log.error("[LeashAll] failed to load config from {}, using defaults", configPath, exception);
            settings = LeashAllSettings.createAndGetDefaults();
        }
    }

    private static void createMissingFile( Path configPath, Path defaultsCopySourcePath ) throws IOException {

        Path configDir = configPath.getParent();
        // A bare file name has no parent, and in that case no directories are made.
        if ( configDir != null ) Files.createDirectories( configDir );

        if ( defaultsCopySourcePath != null && Files.exists( defaultsCopySourcePath ) ) {

            // Files.copy without options throws if the target exists by now, and that exception
            // lands in load's catch.
            Files.copy( defaultsCopySourcePath, configPath );
            log.info( "[LeashAll] copied default config to {}", configPath );
        } else {

            LeashAllConfigWriter.write( configPath, LeashAllSettings.createAndGetDefaults() );
            log.info( "[LeashAll] wrote default config to {}", configPath );
        }
    }

    private static void addMissingKeys(Path configPath, ParsedLeashAllConfig parsed) throws IOException {

        // A file that already has every known key is left untouched, even if some of its values
        // could not be read.
        if ( parsed.hasEveryKey() ) return;

        if ( parsed.hasUnreadableValues() ) {

            // For leashall-server.toml the backup is leashall-server.toml.bak beside it, and it
            // replaces any earlier backup.
            Path backupPath = configPath.resolveSibling( configPath.getFileName() + ".bak" );
            Files.copy( configPath, backupPath, StandardCopyOption.REPLACE_EXISTING );
            log.warn( "[LeashAll] {} has values that cannot be read ({}); kept the file as {} before rewriting it",
                    configPath, parsed.unreadableKeys(), backupPath );
        }

        // The rewrite puts the fallback value in place of each unreadable value and keeps only the
        // known keys and the writer's fixed comments.
        LeashAllConfigWriter.write( configPath, parsed.settings() );
        log.info( "[LeashAll] added newly shipped option(s) to {}", configPath );
    }
}
