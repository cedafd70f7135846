// Stand-in for Fabric Loader's launcher: reads fabric.mod.json, weaves the mod's mixins into the game with the real Mixin library, calls the entry points and starts the game.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class FabricLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    private static ClassLoader gameLoader;

    private FabricLauncher() {
    }

    /** {@code server|client WORLD_DIR}: starts the game and runs its console on standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.err.println("usage: FabricLauncher server|client WORLD_DIR");
            System.exit(2);
        }
        call(launch(args[0].equals("client")), "standin.Game", "run", new Class<?>[] {String[].class}, (Object) args);
    }

    /** Starts the game on that world (once per JVM: Mixin starts once) and answers each console line as the console would. */
    public static Function<String, String> start(boolean client, Path worldDirectory) throws Exception {
        Object game = call(launch(client), "standin.Game", "start", new Class<?>[] {Path.class, boolean.class}, worldDirectory, client);
        return line -> {
            try {
                return (String) game.getClass().getMethod("execute", String.class).invoke(game, line);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        };
    }

    // Sets up Mixin with the Knot loader, then, inside that loader, calls the mod's entry points.
    private static synchronized ClassLoader launch(boolean client) throws Exception {
        if (gameLoader != null) {
            throw new IllegalStateException("the Fabric game starts once per JVM");
        }
        // Reads one fabric.mod.json from the classpath; Fabric Loader discovers every mod and its
        // dependencies.
        JsonObject mod = readModJson();
        LOGGER.info("Loading mod {} {}", mod.get("id").getAsString(), mod.get("version").getAsString());

        URL ownRoot = FabricLauncher.class.getProtectionDomain().getCodeSource().getLocation();
        KnotClassLoader loader = new KnotClassLoader(ownRoot, FabricLauncher.class.getClassLoader());
        MixinServiceKnot.loader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String config : strings(mod.getAsJsonArray("mixins"))) {
            Mixins.addConfiguration(config);
        }
        MixinServiceKnot.enterDefaultPhase();

        Thread.currentThread().setContextClassLoader(loader);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        call(loader, "net.fabricmc.fabric.impl.FabricGame", "initialize", new Class<?>[] {boolean.class, List.class, List.class},
                client, strings(entrypoints.getAsJsonArray("main")), strings(entrypoints.getAsJsonArray("client")));
        gameLoader = loader;
        return loader;
    }

    private static JsonObject readModJson() throws IOException {
        URL url = FabricLauncher.class.getClassLoader().getResource("fabric.mod.json");
        if (url == null) {
            throw new IllegalStateException("no fabric.mod.json on the classpath");
        }
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            // Entries must be plain class names. fabric.mod.json also allows object entries, and
            // for those getAsString throws.
            array.forEach(element -> values.add(element.getAsString()));
        }
        return values;
    }

    // A static method of a class loaded (and woven) by the game loader.
    private static Object call(ClassLoader loader, String className, String method, Class<?>[] types, Object... args) throws Exception {
        try {
            return Class.forName(className, true, loader).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }
}
