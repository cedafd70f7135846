/*
 * Writes settings back in the flat key = value form the reader parses, with fixed explanatory
 * comments before each key. The output always contains all five known keys, so a freshly written
 * file passes the loader's completeness check. Each list is written on one line as quoted, escaped
 * strings, which fits the reader's one-line rule.
 */
package dev.welvotra.leashall.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class LeashAllConfigWriter {

    public static void write(Path configPath, LeashAllSettings settings) throws IOException {

        Path parentDir = configPath.getParent();
        // Parent directories are created here as well, so write also works when it is called
        // without the loader's directory setup.
        if ( parentDir != null ) Files.createDirectories( parentDir );

        // With no options, newBufferedWriter truncates an existing file, so the previous content
        // is replaced entirely.
        try ( BufferedWriter writer = Files.newBufferedWriter( configPath, StandardCharsets.UTF_8 ) ) {

            writer.write( "#If true, only entities from allowedEntities can be leashed.\n" );
            writer.write( "#If false, every mob is allowed unless it appears in blockedEntities.\n" );
            // Booleans print as true or false, which are the forms parseBoolean accepts.
            writer.write( LeashAllConfigKeyConstants.USE_ENTITY_ALLOW_LIST + " = " + settings.useEntityAllowList() + "\n" );

            writer.write( "#Entity ids or tags that are allowed when useEntityAllowList = true.\n" );
            writer.write( "#Examples: [\"minecraft:ghast\", \"minecraft:villager\", \"#c:bosses\"]\n" );
            writer.write( LeashAllConfigKeyConstants.ALLOWED_ENTITIES + " = " + formatList( settings.allowedEntities() ) + "\n" );

            writer.write( "#Entity ids or tags that should always be blocked.\n" );
            writer.write( "#Examples: [\"minecraft:warden\", \"#minecraft:raiders\"]\n" );
            writer.write( LeashAllConfigKeyConstants.BLOCKED_ENTITIES + " = " + formatList( settings.blockedEntities() ) + "\n" );

            writer.write( "#Maximum number of mobs one player may have leashed at the same time.\n" );
            writer.write( "#Set to -1 for unlimited leashes.\n" );
            writer.write( "# Default: -1\n" );
            writer.write( "# Range: > -1\n" );
            // The value is written as a plain decimal such as -1, which parseInt reads back.
            writer.write( LeashAllConfigKeyConstants.MAX_LEASHES_PER_PLAYER + " = " + settings.maxLeashesPerPlayer() + "\n" );

            writer.write( "#If true, mobs handled by LeashAll's custom follow (slimes, ghasts, allays, the ender dragon, boats, minecarts, leashed players, ...)\n" );
            writer.write( "#never drop the leash by distance. Regular vanilla-leashable mobs are unaffected.\n" );
            writer.write( "# Default: false\n" );
            writer.write( LeashAllConfigKeyConstants.DISABLE_LEASH_BREAK + " = " + settings.disableLeashBreak() + "\n" );
        }
    }

    private static String formatList(List<String> entries) {

        // An empty list prints as [], which the reader turns into an empty list without matching
        // any tokens.
        if (entries.isEmpty()) return "[]";

        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < entries.size(); i++) {
            // Entries are separated by a comma and a space, so the entries a and b"c become ["a",
            // "b\"c"].
            if (i > 0) builder.append(", ");
            builder.append('"').append(escape(entries.get(i))).append('"');
        }
        builder.append(']');
        return builder.toString();
    }

    private static String escape(String value) {

        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; for example, C:\x becomes C:\\x.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
