package dev.welvotra.leashall.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.FabricLauncher;

// The Fabric game started in this JVM (once: Mixin starts once per JVM), driven by console lines.
final class GameConsole {
    /**
     * A knot holder is printed as three tokens ("knot@X Y Z"), so the first alternative must come
     * before the single-token name.
     */
    private static final Pattern LEASHED_TO = Pattern.compile(" leashedTo=(knot@\\S+ \\S+ \\S+|\\S+)");
    /**
     * Each field ends at a comma, so show output must keep the order holderType, holderUuid,
     * fencePos and the comma after fencePos.
     */
    private static final Pattern CUSTOM = Pattern.compile("holderType=(\\w+), holderUuid=([^,]+), fencePos=([^,]+),");
    /**
     * This takes plain decimals only. A component printed with an exponent such as 1.0E-4 does not
     * match.
     */
    private static final Pattern VELOCITY = Pattern.compile("vel=\\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)");

    private final Function<String, String> console;

    private GameConsole(Function<String, String> console) {
        this.console = console;
    }

    static GameConsole start(boolean client, Path worldDirectory) throws Exception {
        return new GameConsole(FabricLauncher.start(client, worldDirectory));
    }

    /** Runs each line; a line the console answers with an error fails the test. */
    String run(String... lines) {
        List<String> answers = new ArrayList<>();
        for (String line : lines) {
            String answer = console.apply(line);
            if (answer.startsWith("error:")) {
                throw new AssertionError(line + " -> " + answer);
            }
            answers.add(answer);
        }
        // Answers are joined in the same order as the lines given.
        return String.join("\n", answers);
    }

    /** The {@code show} line of that entity. */
    String show(String name) {
        // Only the first line counts. The entity's line is expected first in the answer to show.
        return run("show " + name).lines().findFirst().orElseThrow();
    }

    int droppedLeads() {
        List<String> lines = run("show").lines().toList();
        // The last line of a bare "show" must read "dropped leads: N", or parseInt throws.
        return Integer.parseInt(lines.get(lines.size() - 1).replace("dropped leads: ", ""));
    }

    int particles(String player) {
        Matcher matcher = Pattern.compile("particles=(\\d+)").matcher(show(player));
        // This gives -1 when the show line has no particles field, so it is never confused with 0.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    double[] velocity(String name) {
        Matcher matcher = VELOCITY.matcher(show(name));
        if (!matcher.find()) {
            throw new AssertionError("no velocity for " + name);
        }
        return new double[] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))};
    }

    /** The vanilla leash holder shown for that entity (a knot is {@code knot@X Y Z}), or null. */
    String leashedTo(String name) {
        Matcher matcher = LEASHED_TO.matcher(show(name));
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The custom leash's holder shown for that entity: its name, {@code fence X Y Z}, {@code NONE}; null with no attachment. */
    String customHolder(String name) {
        Matcher matcher = CUSTOM.matcher(show(name));
        if (!matcher.find()) {
            return null;
        }
        // ENTITY yields the raw holderUuid text. NONE and any other type come back as the type
        // name itself.
        return switch (matcher.group(1)) {
            case "ENTITY" -> matcher.group(2);
            case "FENCE" -> "fence " + matcher.group(3);
            default -> matcher.group(1);
        };
    }
}
