/*
 * Mod identifier and display name shared by the loader annotation and logging.
 */
package dev.welvotra.leashall;

public final class LeashAllCommon {
    public static final String MOD_ID = "leashall";

    public static final String MOD_NAME = "LeashAll";

    private LeashAllCommon() {
    }
}
