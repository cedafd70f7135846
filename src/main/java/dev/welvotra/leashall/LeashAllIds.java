/*
 * Builds resource identifiers in the mod's own namespace, so a name such as rope becomes
 * leashall:rope.
 */
package dev.welvotra.leashall;

import lombok.experimental.UtilityClass;

import net.minecraft.resources.Identifier;

@UtilityClass
public final class LeashAllIds {

    public static Identifier createAndGet(String name) {
        return Identifier.fromNamespaceAndPath(LeashAllConstants.MOD_ID, name);
    }
}
