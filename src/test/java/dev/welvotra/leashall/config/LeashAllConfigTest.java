/*
 * Checks how LeashAllConfig.load treats a world config file and an optional defaults file: a
 * missing file is written with defaults or copied from the defaults file, an existing one only
 * gains its missing keys, unreadable values are reset after a .bak copy is kept, and unknown keys
 * are only warned about.
 */
package dev.welvotra.leashall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.LogCapture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeashAllConfigTest {
    /**
     * Sets every key away from its default, so a test can tell whether these values or the
     * defaults were applied.
     */
    private static final String FULL_FILE = """
            # server pack defaults
            useEntityAllowList = true
            allowedEntities = ["minecraft:ghast", "#minecraft:raiders"]
            blockedEntities = ["minecraft:warden"]
            maxLeashesPerPlayer = 3
            disableLeashBreak = true
            """;

    @TempDir
    Path dir;
    Path configFile;
    Path defaultsFile;

    @BeforeEach
    void setUp() {
        // Neither file exists until a test writes it.
        configFile = dir.resolve("world/serverconfig/leashall-server.toml");
        defaultsFile = dir.resolve("defaultconfigs/leashall-server.toml");
    }

    @AfterEach
    void tearDown() {
        // The loaded settings are read back through static calls, so they are reset after each
        // test to keep one test's values from reaching the next.
        LeashAllConfig.reset();
    }

    @Test
    void missingFileIsCreatedWithDefaultsAndComments() throws IOException {
        LeashAllConfig.load(configFile, defaultsFile);

        String text = Files.readString(configFile);
        assertTrue(text.contains("#Set to -1 for unlimited leashes.\n"), text);
        assertHasEveryKey(text, "useEntityAllowList = false", "allowedEntities = []", "blockedEntities = []",
                "maxLeashesPerPlayer = -1", "disableLeashBreak = false");
        assertEquals(LeashAllSettings.createAndGetDefaults(), LeashAllConfig.getSettings());
    }

    @Test
    void missingFileIsCopiedFromDefaultsFileAndItsValuesApply() throws IOException {
        write(defaultsFile, FULL_FILE);

        LeashAllConfig.load(configFile, defaultsFile);

        assertEquals(FULL_FILE, Files.readString(configFile));
        assertEquals(new LeashAllSettings(true, List.of("minecraft:ghast", "#minecraft:raiders"), List.of("minecraft:warden"), 3, true),
                LeashAllConfig.getSettings());
    }

    @Test
    void missingKeysAreAddedToAnExistingFile() throws IOException {
        write(configFile, "maxLeashesPerPlayer = 2\n");
        write(defaultsFile, FULL_FILE); // only for a missing file

        LeashAllConfig.load(configFile, defaultsFile);

        // Only maxLeashesPerPlayer comes from the file; the other four values are defaults, not
        // FULL_FILE's, because the defaults file is skipped when the config file exists.
        assertEquals(new LeashAllSettings(false, List.of(), List.of(), 2, false), LeashAllConfig.getSettings());
        assertHasEveryKey(Files.readString(configFile), "useEntityAllowList = false", "allowedEntities = []",
                "blockedEntities = []", "maxLeashesPerPlayer = 2", "disableLeashBreak = false");
        assertFalse(Files.exists(backupOf(configFile)));
    }

    @Test
    void fileWithUnreadableValuesIsKeptAsBakBeforeTheRewrite() throws IOException {
        String original = "maxLeashesPerPlayer = lots\nblockedEntities = [\"minecraft:cow\"]\n";
        write(configFile, original);

        LeashAllConfig.load(configFile, null);

        // "lots" cannot be read as a number, so the file is backed up first and then rewritten
        // with -1 for that key, while the readable blocked list is kept.
        assertEquals(original, Files.readString(backupOf(configFile)));
        assertHasEveryKey(Files.readString(configFile), "maxLeashesPerPlayer = -1", "blockedEntities = [\"minecraft:cow\"]");
        assertEquals(new LeashAllSettings(false, List.of(), List.of("minecraft:cow"), -1, false), LeashAllConfig.getSettings());
    }

    @Test
    void unknownKeysAreWarnedAboutAndIgnored() throws IOException {
        String text = FULL_FILE + "leashColour = \"red\"\n";
        write(configFile, text);

        String log = LogCapture.captureStderr(() -> LeashAllConfig.load(configFile, null));

        assertTrue(log.contains("unknown config key 'leashColour'"), log);
        assertEquals(3, LeashAllConfig.getSettings().maxLeashesPerPlayer());
        // The file is left exactly as written, unknown line included, and no backup is made.
        assertEquals(text, Files.readString(configFile));
        assertFalse(Files.exists(backupOf(configFile)));
    }

    private static void assertHasEveryKey(String text, String... lines) {
        // Counts the non-comment lines holding " = " and requires one per known key, so a key
        // written twice or left out fails; lines starting with "#", such as the generated
        // comments, are skipped.
        assertEquals(LeashAllConfigKeyConstants.KNOWN_KEYS.size(), text.lines().filter(line -> line.contains(" = ") && !line.startsWith("#")).count(), text);
        for (String line : lines) {
            assertTrue(text.lines().anyMatch(line::equals), () -> "no line '" + line + "' in\n" + text);
        }
    }

    private static Path backupOf(Path file) {
        // For example, leashall-server.toml gives leashall-server.toml.bak in the same folder.
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
