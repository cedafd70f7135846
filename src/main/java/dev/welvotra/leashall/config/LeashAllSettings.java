/*
 * Holds one complete set of config values as an immutable record. The defaults are: allow list
 * off, empty lists, -1 leashes (unlimited), and leash breaking left on.
 */
package dev.welvotra.leashall.config;

import java.util.List;

public record LeashAllSettings(boolean useEntityAllowList, List<String> allowedEntities, List<String> blockedEntities,
                                 int maxLeashesPerPlayer, boolean disableLeashBreak) {

    public LeashAllSettings {

        // The lists are copied into unmodifiable lists, so a null list or a null element throws
        // here.
        allowedEntities = List.copyOf(allowedEntities);
        blockedEntities = List.copyOf(blockedEntities);
    }

    public static LeashAllSettings createAndGetDefaults() {
        return new LeashAllSettings(false, List.of(), List.of(), -1, false);
    }
}
