/*
 * Reads the config with a small line-based parser that understands a flat key = value format, one
 * setting per line. Each setting starts at its default, and each recognized line overwrites it. A
 * value that cannot be parsed keeps the prior value, or an empty list for lists, and its key is
 * recorded as unreadable. Every key seen, known or not, is collected so the loader can tell which
 * known keys are missing.
 */
package dev.welvotra.leashall.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class LeashAllConfigReader {

    /**
     * The logger is named after LeashAllConfig, so reader warnings appear under the same name as
     * the loader's messages.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(LeashAllConfig.class);
    /**
     * Matches one double-quoted string that may hold backslash escapes. Group 1 is the text
     * between the quotes: for the token "x\"y", group 1 is x\"y, which unescape turns into x"y.
     */
    static final Pattern STRING_TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static ParsedLeashAllConfig read(Path configPath) throws IOException {

        LeashAllSettings defaults = LeashAllSettings.createAndGetDefaults();
        boolean useAllowList = defaults.useEntityAllowList();
        List<String> allowedEntities = new ArrayList<>(defaults.allowedEntities());
        List<String> blockedEntities = new ArrayList<>(defaults.blockedEntities());
        int maxLeashesPerPlayer = defaults.maxLeashesPerPlayer();
        boolean disableLeashBreak = defaults.disableLeashBreak();

        Set<String> presentKeys = new HashSet<>();
        Set<String> unreadableKeys = new HashSet<>();

        // Each line is handled alone, so only values written on a single line are recognized.
        for ( String rawLine : Files.readAllLines( configPath, StandardCharsets.UTF_8 ) ) {

            String line = rawLine.strip();
            if ( line.isEmpty() || line.startsWith( "#" ) ) continue;

            int separator = line.indexOf( '=' );
            // A line with no = or with = as its first character has no key; it is skipped and not
            // recorded as present.
            if ( separator <= 0 ) continue;
            String key = line.substring( 0, separator ).strip();
            // Everything after the first = is the value; for example, a = b = c gives key a and
            // value b = c.
            String value = line.substring( separator + 1 ).strip();

            switch ( key ) {

                case LeashAllConfigKeyConstants.USE_ENTITY_ALLOW_LIST -> useAllowList = parseBoolean( key, value, useAllowList, unreadableKeys );
                // An unreadable list becomes empty instead of keeping the earlier value, unlike
                // booleans and integers.
                case LeashAllConfigKeyConstants.ALLOWED_ENTITIES -> allowedEntities = parseStringList( key, value, unreadableKeys );
                case LeashAllConfigKeyConstants.BLOCKED_ENTITIES -> blockedEntities = parseStringList( key, value, unreadableKeys );
                case LeashAllConfigKeyConstants.MAX_LEASHES_PER_PLAYER -> maxLeashesPerPlayer = parseInt( key, value, maxLeashesPerPlayer, unreadableKeys );
                case LeashAllConfigKeyConstants.DISABLE_LEASH_BREAK -> disableLeashBreak = parseBoolean( key, value, disableLeashBreak, unreadableKeys );
                // Unknown keys only produce a warning; they are still added to presentKeys below.
                default -> LOGGER.warn( "[LeashAll] unknown config key '{}' in {}", key, configPath );
            }
            // A key is recorded even when its value was unreadable, so a bad value alone does not
            // count as a missing key.
            presentKeys.add( key );
        }

        LeashAllSettings settings = new LeashAllSettings( useAllowList, allowedEntities,
                blockedEntities, maxLeashesPerPlayer, disableLeashBreak );
        return new ParsedLeashAllConfig( settings, presentKeys, unreadableKeys );
    }

    private static boolean parseBoolean( String key, String value, boolean fallback, Set<String> unreadableKeys ) {

        // Case is ignored, so TRUE and False are accepted; anything else, including 1 or yes, is
        // unreadable.
        if ( "true".equalsIgnoreCase( value ) ) return true;
        if ( "false".equalsIgnoreCase( value ) ) return false;
        LOGGER.warn( "[LeashAll] expected boolean, got '{}'", value );
        unreadableKeys.add( key );
        return fallback;
    }

    private static int parseInt( String key, String value, int fallback, Set<String> unreadableKeys ) {

        try {
            // No range check is made here, so a value such as -5 is kept as read.
            return Integer.parseInt( value );
        } catch ( NumberFormatException notAnInteger ) {
            LOGGER.warn( "[LeashAll] expected integer, got '{}'", value );
            unreadableKeys.add( key );
            return fallback;
        }
    }

    private static List<String> parseStringList( String key, String value, Set<String> unreadableKeys ) {

        List<String> result = new ArrayList<>();
        // The whole value must be in brackets; for example, a bare minecraft:pig is rejected as
        // unreadable.
        if ( !value.startsWith( "[" ) || !value.endsWith( "]" ) ) {
            LOGGER.warn( "[LeashAll] expected list, got '{}'", value );
            unreadableKeys.add( key );
            return result;
        }

        String inner = value.substring( 1, value.length() - 1 ).strip();
        if ( inner.isEmpty() ) return result;

        Matcher matcher = STRING_TOKEN.matcher( inner );
        while ( matcher.find() ) result.add( unescape( matcher.group( 1 ) ) );
        return result;
    }

    private static String unescape( String value ) {

        // Reverses the two escapes the writer applies: an escaped quote becomes a quote, and a
        // doubled backslash becomes one backslash.
        return value.replace( "\\\"", "\"" ).replace( "\\\\", "\\" );
    }
}
