/*
 * Checks that custom leashes outlast a save and a fresh server start by running the Fabric
 * launcher twice in child JVMs over one temporary world. The first run ties a boat, a player and a
 * minecart to Alex's leads and saves. Between the runs, the test rewrites the minecart's saved
 * holder type in entities.dat. The second run reloads the world, kills Bob and prints entities,
 * and the assertions read those printed lines.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Custom leashes survive save and a restart. Mixin starts once per JVM, so each start is its own
// process, run as users run it: the launcher with the console on standard input.
class FabricKeepingDataTest {
    /**
     * JUnit makes a new empty directory for this test and deletes it afterwards; both runs use it,
     * so the second run loads what the first one saved.
     */
    @TempDir
    Path serverDirectory;

    @Test
    void customLeashesSurviveSaveAndRestartButAnUnknownHolderTypeAndAHeldPlayerKeepsItAfterDying() throws Exception {
        Path world = serverDirectory.resolve("world");
        runGame(world, "join Alex 0 64 0", "give Alex lead 3", "join Bob 2 64 0", "summon oak_boat Boat 1 64 2",
                "summon minecart Cart -1 64 2", "use Alex Boat", "use Alex Bob", "use Alex Cart", "save", "stop");
        // This edit needs the first process to have exited, because it changes the file that save
        // wrote; the second run is then expected to report ANCHOR as an unknown type.
        setSavedHolderType(world.resolve("entities.dat"), "Cart", "ANCHOR");

        String output = runGame(world, "join Alex 0 64 0", "join Bob 2 64 0", "show Boat", "show Cart", "kill Bob", "show Bob", "stop");

        List<String> lines = output.lines().toList();
        // The trailing comma after Alex makes the match need the whole holder name, so a name that
        // only starts with Alex would not pass.
        assertTrue(line(lines, "Boat").contains("holderType=ENTITY, holderUuid=Alex,"), output);
        assertTrue(line(lines, "Cart").contains("holderType=NONE,"), output);
        assertTrue(output.contains("unknown holder type 'ANCHOR'"), output);
        // Bob was killed before show, so this checks that the leash attachment is still on the
        // player after death.
        assertTrue(line(lines, "Bob").contains("holderType=ENTITY, holderUuid=Alex,"), output);
    }

    /**
     * Returns the first printed line for that entity; the " type=" suffix keeps a name from
     * matching other lines that begin with it, and a missing line gives "" so the assertion fails
     * with the full output instead of throwing.
     */
    private static String line(List<String> lines, String name) {
        return lines.stream().filter(line -> line.startsWith(name + " type=")).findFirst().orElse("");
    }

    // A save made by a version that knows another holder type.
    private static void setSavedHolderType(Path file, String entityName, String holderType) throws IOException {
        CompoundTag root = NbtIo.read(file);
        // orElseThrow makes a save without the expected nesting fail at once instead of leaving
        // the file unchanged.
        CompoundTag entities = root.getCompound("entities").orElseThrow();
        for (String key : entities.keySet()) {
            CompoundTag entity = entities.getCompound(key).orElseThrow();
            // Entities are matched on their saved name field; every match is rewritten, and a name
            // that is not found leaves the file as it was.
            if (entity.getString("name").orElse("").equals(entityName)) {
                entity.getCompound("fabric:attachments").orElseThrow().getCompound("leashall:custom_leash").orElseThrow()
                        .putString("holderType", holderType);
            }
        }
        NbtIo.write(root, file);
    }

    private static String runGame(Path world, String... lines) throws Exception {
        // Runs the same java binary and class path as the test JVM, with stderr merged into
        // stdout, so logged warnings end up in the returned text.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.FabricLauncher", "server", world.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            // All commands are written at once and the stream is closed; each script ends with
            // stop so the server can exit.
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
