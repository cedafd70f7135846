/*
 * Pairs the parsed settings with the keys that appeared and the keys whose values were unreadable,
 * letting the loader decide whether to rewrite the file and back it up first.
 */
package dev.welvotra.leashall.config;

import java.util.Set;

public record ParsedLeashAllConfig(LeashAllSettings settings, Set<String> presentKeys, Set<String> unreadableKeys) {
    public boolean hasEveryKey() {
        return presentKeys.containsAll( LeashAllConfigKeyConstants.KNOWN_KEYS );
    }

    public boolean hasUnreadableValues() {
        return !unreadableKeys.isEmpty();
    }
}
