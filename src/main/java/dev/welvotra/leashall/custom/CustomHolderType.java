/*
 * Maps each holder kind to the string stored in saved data, and turns a stored string back into a
 * kind.
 */
package dev.welvotra.leashall.custom;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

    // What the custom rope is attached to.
@RequiredArgsConstructor
public enum CustomHolderType {

    NONE("none"),

    ENTITY("entity"),

    FENCE("fence");

    @Getter
    private final String serializedName;

    public static CustomHolderType getBySerializedName(String serializedName) {
        for (CustomHolderType holderType : values()) {
            if (holderType.serializedName.equals(serializedName)) {
                return holderType;
            }
        }
        // A null, empty or unknown name gives NONE rather than an error, so entries that lack a
        // holder field read as unheld.
        return NONE;
    }
}
