/*
 * Names the config file and its keys; the reader, the writer and the loader share these names, so
 * each key is spelled the same way everywhere.
 */
package dev.welvotra.leashall.config;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class LeashAllConfigKeyConstants {
    public static final String FILE_NAME = "leashall-server.toml";
    public static final String USE_ENTITY_ALLOW_LIST = "useEntityAllowList";
    public static final String ALLOWED_ENTITIES = "allowedEntities";
    public static final String BLOCKED_ENTITIES = "blockedEntities";
    public static final String MAX_LEASHES_PER_PLAYER = "maxLeashesPerPlayer";
    public static final String DISABLE_LEASH_BREAK = "disableLeashBreak";

    /**
     * These are the keys a complete file must contain; if a parsed file lacks any of them, the
     * loader rewrites it.
     */
    public static final List<String> KNOWN_KEYS = List.of(
            USE_ENTITY_ALLOW_LIST,
            ALLOWED_ENTITIES,
            BLOCKED_ENTITIES,
            MAX_LEASHES_PER_PLAYER,
            DISABLE_LEASH_BREAK
    );
}
