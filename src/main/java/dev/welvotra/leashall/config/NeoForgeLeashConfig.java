/*
 * Builds the mod's server config spec once, in the static initializer, and exposes an immutable
 * snapshot of its values. The Server holder defines each value on the builder. On load or reload,
 * the matching events turn the current values into a new LeashAllSettings and swap it into a
 * volatile field. Callers of settings() therefore always get one whole snapshot, and they get the
 * defaults object until the first load event arrives.
 */
package dev.welvotra.leashall.config;

import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class NeoForgeLeashConfig {
    /**
     * Spec registered with the mod loader. The load and reload handlers compare against this exact
     * instance, so events for any other config file leave the settings untouched.
     */
    public static final ModConfigSpec SPEC;

    private static final Server SERVER;

    /**
     * Replaced as a whole rather than mutated, so a reader holding an older snapshot keeps
     * consistent values. Volatile makes the new reference visible to other threads.
     */
    private static volatile LeashAllSettings settings = LeashAllSettings.createAndGetDefaults();

    private NeoForgeLeashConfig() {
    }

    public static LeashAllSettings settings() {
        return settings;
    }

    public static void onLoad(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) {
            settings = SERVER.toSettings();
        }
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            settings = SERVER.toSettings();
        }
    }

    static {
        // configure runs the Server constructor against the builder, which defines every value,
        // and then builds the spec. Both halves come from the same build, so SERVER's values
        // belong to SPEC.
        Pair<Server, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Element validator for both entity lists. Any string passes here; malformed ids or tags are
     * filtered later, when the rules parse the list into matchers.
     */
    private static boolean isValidEntry(Object value) {
        return value instanceof String;
    }

    private static final class Server {
        private final ModConfigSpec.BooleanValue useEntityAllowList;
        private final ModConfigSpec.ConfigValue<List<? extends String>> allowedEntities;
        private final ModConfigSpec.ConfigValue<List<? extends String>> blockedEntities;
        private final ModConfigSpec.IntValue maxLeashesPerPlayer;
        private final ModConfigSpec.BooleanValue disableLeashBreak;

        private Server(ModConfigSpec.Builder builder) {
            useEntityAllowList = builder
                    .comment(
                            "If true, only entities from allowedEntities can be leashed.",
                            "If false, every mob is allowed unless it appears in blockedEntities."
                    )
                    .translation("leashall.config.useEntityAllowList")
                    .worldRestart()
                    .define("useEntityAllowList", false);
            allowedEntities = builder
                    .comment(
                            "Entity ids or tags that are allowed when useEntityAllowList = true.",
                            "Examples: [\"minecraft:ghast\", \"minecraft:villager\", \"#c:bosses\"]"
                    )
                    .translation("leashall.config.allowedEntities")
                    .worldRestart()
                    .defineListAllowEmpty(List.of("allowedEntities"), List::of, NeoForgeLeashConfig::isValidEntry);
            blockedEntities = builder
                    .comment(
                            "Entity ids or tags that should always be blocked.",
                            "Examples: [\"minecraft:warden\", \"#minecraft:raiders\"]"
                    )
                    .translation("leashall.config.blockedEntities")
                    .worldRestart()
                    .defineListAllowEmpty(List.of("blockedEntities"), List::of, NeoForgeLeashConfig::isValidEntry);
            // The allowed range is -1 up to Integer.MAX_VALUE. The rules treat any negative value
            // as no limit, and 0 refuses every new leash on the server except re-leashing an
            // entity the player already holds.
            maxLeashesPerPlayer = builder
                    .comment(
                            "Maximum number of mobs one player may have leashed at the same time.",
                            "Set to -1 for unlimited leashes."
                    )
                    .translation("leashall.config.maxLeashesPerPlayer")
                    .worldRestart()
                    .defineInRange("maxLeashesPerPlayer", -1, -1, Integer.MAX_VALUE);
            disableLeashBreak = builder
                    .comment(
                            "If true, mobs handled by LeashAll's custom follow (slimes, ghasts, allays, the ender dragon, boats, minecarts, leashed players, ...) never drop the leash by distance.",
                            "Regular vanilla-leashable mobs are unaffected."
                    )
                    .translation("leashall.config.disableLeashBreak")
                    .worldRestart()
                    .define("disableLeashBreak", false);
        }

        /**
         * Reads every value at call time. List.copyOf gives unmodifiable lists, so a snapshot
         * already handed out cannot be changed through them.
         */
        private LeashAllSettings toSettings() {
            return new LeashAllSettings(
                    useEntityAllowList.get(),
                    List.copyOf(allowedEntities.get()),
                    List.copyOf(blockedEntities.get()),
                    maxLeashesPerPlayer.get(),
                    disableLeashBreak.get()
                    );
        }
    }
}
