// Stand-in for FML's ConfigTracker: loads a mod's configs from their TOML files and tells the mod.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static helper with a private constructor, unlike FML's ConfigTracker, which is used through
 * its single INSTANCE.
 */
public final class ConfigTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger("FML");

    private ConfigTracker() {
    }

    /**
     * Loads each config of that type from {@code configDir} (copied from {@code defaultsDir} or created from the
     * spec when missing; invalid values corrected to their defaults and written back), then posts
     * {@link ModConfigEvent.Loading} (or {@link ModConfigEvent.Reloading}) on the mod bus.
     */
    public static void loadConfigs(ModContainer container, ModConfig.Type type, Path configDir, Path defaultsDir, boolean reloading) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != type) {
                continue;
            }
            try {
                load(config, configDir.resolve(config.getFileName()), defaultsDir.resolve(config.getFileName()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load config " + config.getFileName(), e);
            }
            container.getEventBus().post(reloading ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    private static void load(ModConfig config, Path file, Path defaults) throws IOException {
        if (Files.notExists(file) && Files.exists(defaults)) {
            Files.createDirectories(file.getParent());
            Files.copy(defaults, file);
            LOGGER.info("Copied {} from {}", file, defaults);
        }
        CommentedConfig read = readOrEmpty(file);
        CommentedConfig corrected = TomlFormat.newConfig(LinkedHashMap::new);
        int invalid = config.getSpec().correct(read, corrected);
        if (invalid > 0 || read.size() != corrected.size()) {
            if (Files.exists(file)) {
                LOGGER.warn("Config {} rewritten: {} missing or invalid values set to their defaults", file, invalid);
            }
            Files.createDirectories(file.getParent());
            TomlFormat.instance().createWriter().write(corrected, file, WritingMode.REPLACE);
        }
        config.getSpec().acceptConfig(corrected);
        LOGGER.info("Loaded config {}", file);
    }

    private static CommentedConfig readOrEmpty(Path file) throws IOException {
        if (Files.notExists(file)) {
            return TomlFormat.newConfig();
        }
        try {
            return TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR);
        } catch (ParsingException e) {
            Path backup = file.resolveSibling(file.getFileName() + ".bak");
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Config {} is not valid TOML ({}); kept as {} and rebuilt from defaults", file, e.getMessage(), backup);
            return TomlFormat.newConfig();
        }
    }
}
