/*
 * Keeps LeashAll's server settings in a Forge config spec and turns them into a `LeashAllSettings`
 * snapshot that other code reads through `settings()`. The static initializer builds the spec and
 * its `Server` value holder together, so both exist before any event arrives. On each loading or
 * reloading event for this spec, the stored snapshot is replaced by a fresh one. Readers never see
 * the live config values, only the snapshot most recently published.
 */
package dev.welvotra.leashall.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Forge config spec for LeashAll's server settings, exposed through {@link LeashAllSettings}.
 *
 * <p>{@link #onLoad} and {@link #onReload} only refresh the settings when the event belongs to
 * this class's {@link #SPEC}.</p>
 */
public final class ForgeLeashConfig {
	public static final ForgeConfigSpec SPEC;

	private static final Server SERVER;

	/**
	 * Until the first matching load event, callers get this default: allow list off, both lists
	 * empty, no leash limit and leash breaking left on. These match the defaults declared in
	 * `Server`.
	 */
	private static volatile LeashAllSettings settings = new LeashAllSettings(false, List.of(), List.of(), -1, false);

	static {
		// `configure` runs the `Server` constructor against the builder, so every value is defined
		// before the spec is built; the pair hands back both the holder and the finished spec.
		final Pair<Server, ForgeConfigSpec> serverPair = new ForgeConfigSpec.Builder().configure(Server::new);
		SERVER = serverPair.getLeft();
		SPEC = serverPair.getRight();
	}

	private ForgeLeashConfig() {
	}

	public static LeashAllSettings settings() {
		return settings;
	}

	/**
	 * The identity check keeps events for other mods' configs, or other specs, from overwriting
	 * the snapshot.
	 */
	public static void onLoad(final ModConfigEvent.Loading event) {
		if (event.getConfig().getSpec() == SPEC) {
			settings = SERVER.toSettings();
		}
	}

	public static void onReload(final ModConfigEvent.Reloading event) {
		if (event.getConfig().getSpec() == SPEC) {
			settings = SERVER.toSettings();
		}
	}

	private static final class Server {
		private final ForgeConfigSpec.BooleanValue useEntityAllowList;
		private final ForgeConfigSpec.ConfigValue<List<? extends String>> allowedEntities;
		private final ForgeConfigSpec.ConfigValue<List<? extends String>> blockedEntities;
		private final ForgeConfigSpec.IntValue maxLeashesPerPlayer;
		private final ForgeConfigSpec.BooleanValue disableLeashBreak;

		private Server(final ForgeConfigSpec.Builder builder) {
			this.useEntityAllowList = builder
				.comment("If true, only entities from allowedEntities can be leashed.",
					"If false, every mob is allowed unless it appears in blockedEntities.")
				.translation("leashall.config.useEntityAllowList")
				.worldRestart()
				.define("useEntityAllowList", false);
			this.allowedEntities = builder
				.comment("Entity ids or tags that are allowed when useEntityAllowList = true.",
					"Examples: [\"minecraft:ghast\", \"minecraft:villager\", \"#c:bosses\"]")
				.translation("leashall.config.allowedEntities")
				.worldRestart()
				.defineListAllowEmpty(List.of("allowedEntities"), List::of, ForgeLeashConfig::isValidEntry);
			this.blockedEntities = builder
				.comment("Entity ids or tags that should always be blocked.",
					"Examples: [\"minecraft:warden\", \"#minecraft:raiders\"]")
				.translation("leashall.config.blockedEntities")
				.worldRestart()
				.defineListAllowEmpty(List.of("blockedEntities"), List::of, ForgeLeashConfig::isValidEntry);
			// The lower bound is -1 so that the unlimited setting passes validation;
			// `ForgeLeashRules` treats any negative limit as no limit.
			this.maxLeashesPerPlayer = builder
				.comment("Maximum number of mobs one player may have leashed at the same time.",
					"Set to -1 for unlimited leashes.")
				.translation("leashall.config.maxLeashesPerPlayer")
				.worldRestart()
				.defineInRange("maxLeashesPerPlayer", -1, -1, Integer.MAX_VALUE);
			this.disableLeashBreak = builder
				.comment("If true, mobs handled by LeashAll's custom follow (slimes, ghasts, allays,"
						+ " the ender dragon, boats, minecarts, leashed players, ...) never drop the"
						+ " leash by distance.",
					"Regular vanilla-leashable mobs are unaffected.")
				.translation("leashall.config.disableLeashBreak")
				.worldRestart()
				.define("disableLeashBreak", false);
		}

		/**
		 * Each call reads the current config values and copies both lists with `List.copyOf`, so
		 * the snapshot keeps its contents even when the config changes later.
		 */
		private LeashAllSettings toSettings() {
			return new LeashAllSettings(
				this.useEntityAllowList.get(),
				List.copyOf(this.allowedEntities.get()),
				List.copyOf(this.blockedEntities.get()),
				this.maxLeashesPerPlayer.get(),
				this.disableLeashBreak.get()
			);
		}
	}

	/**
	 * Any string passes, including blank or malformed ones; `ForgeLeashRules` trims these entries,
	 * checks them and skips bad ones with a warning when it parses the lists.
	 */
	private static boolean isValidEntry(final Object entry) {
		return entry instanceof String;
	}
}
