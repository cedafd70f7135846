package dev.welvotra.leashall;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FmlLauncher;

import standin.Game;

// Console lines on a started game, and what `show` prints back, for the NeoForge job tests.
@UtilityClass
public class NeoForgeConsole {
    public static final String CONFIG_FILE = "serverconfig/leashall-server.toml";
    /**
     * Stays set for the whole JVM, so every later start reuses the mods that the first start
     * loaded.
     */
    private static boolean modsLoaded;

    /** The NeoForge start: FML constructs the mod (once per JVM), then a game starts on `<serverDir>/world`. */
    public static Game start(Path serverDir, Dist dist) throws Exception {
        if (!modsLoaded) {
            FmlLauncher.loadMods(dist);
            modsLoaded = true;
        }
        return Game.start(serverDir.resolve("world"), dist.isClient());
    }

    /** Runs each line; a line the console answers with an error fails the test. Returns the last answer. */
    public static String run(Game game, String... lines) {
        // With no lines, the answer stays empty.
        String answer = "";
        for (String line : lines) {
            answer = game.execute(line);
            assertFalse(answer.startsWith("error"), line + " -> " + answer);
        }
        return answer;
    }

    /** The `show NAME` line of that entity. */
    public static String show(Game game, String name) {
        // Takes only the first line of the answer. orElseThrow fails when show prints nothing.
        return run(game, "show " + name).lines().findFirst().orElseThrow();
    }

    /** Whether `show` lists an entity of that name at all. */
    public static boolean exists(Game game, String name) {
        // The trailing space stops a name from matching a longer one that starts with it, for
        // example B against B2.
        return run(game, "show").lines().anyMatch(line -> line.startsWith(name + " "));
    }

    /** The custom leash `show` prints for an entity held by that holder ("Pl") or fence ("5 64 0"); "" when none. */
    public static String heldBy(String holder) {
        // A space marks a fence position. For example, "5 64 0" gives FenceX=IntTag[value=5],
        // FenceY=IntTag[value=64], FenceZ=IntTag[value=0].
        return holder.contains(" ")
                ? "HolderType=StringTag[value=fence], HolderIsPlayer=ByteTag[value=0], " + fenceXyz(holder.split(" "))
                : "HolderType=StringTag[value=entity], HolderUuid=StringTag[value=" + holder + "]";
    }

    private static String fenceXyz(String[] xyz) {
        return "FenceX=IntTag[value=" + xyz[0] + "], FenceY=IntTag[value=" + xyz[1] + "], FenceZ=IntTag[value=" + xyz[2] + "]";
    }

    public static int droppedLeads(Game game) {
        return number(run(game, "show"), "dropped leads: (\\d+)");
    }

    /** The leads in a player's main hand. */
    public static int leads(Game game, String player) {
        String line = show(game, player);
        // An empty main hand has no count to parse, so it is answered with 0 directly.
        return line.contains("main=empty") ? 0 : number(line, "main=(\\d+) lead");
    }

    public static int particles(Game game, String player) {
        return number(show(game, player), "particles=(\\d+)");
    }

    public static double distance(Game game, String from, String to) {
        Entity a = game.entity(from);
        return a.position().distanceTo(game.entity(to).position());
    }

    /** Sets one key of the world's server config file (a `reload` or a restart applies it). */
    public static void editConfig(Game game, String key, String value) {
        Path file = game.getServer().getWorldPath(LevelResource.ROOT).resolve(CONFIG_FILE);
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file));
            // Only a line that starts with the key followed by " =" is changed, so a key that is a
            // prefix of another stays untouched. A missing key is not added.
            lines.replaceAll(line -> line.startsWith(key + " =") ? key + " = " + value : line);
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns group 1 of the first match as an int. No match fails as an assertion that shows both
     * the regex and the text.
     */
    private static int number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("no " + regex + " in " + text);
        }
        return Integer.parseInt(matcher.group(1));
    }
}
