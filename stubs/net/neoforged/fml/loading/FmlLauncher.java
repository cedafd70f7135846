// Stand-in for FML's launcher: finds the mods of neoforge.mods.toml, constructs them, then starts the game.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForgeGameHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import standin.Game;
import standin.GameHooks;

public final class FmlLauncher {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    // how a class file names the @Mod annotation it carries
    private static final String MOD_DESCRIPTOR = "L" + Mod.class.getName().replace('.', '/') + ";";

    private static List<ModContainer> loaded;

    static {
        // the bus logs through log4j-api alone: its simple logger, without the warning that no log4j-core is found
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private FmlLauncher() {
    }

    /** {@code server|client WORLD_DIR}: loads the mods, then starts the game on that world and runs its console. */
    public static void main(String[] args) throws Exception {
        loadMods(args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        Game.run(args);
    }

    /** Constructs every mod of neoforge.mods.toml and hooks NeoForge into the game; once per JVM. */
    public static synchronized List<ModContainer> loadMods(Dist dist) throws Exception {
        if (loaded != null) {
            throw new IllegalStateException("FML has already loaded the mods in this JVM");
        }
        FMLEnvironment.dist = dist;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Only the first neoforge.mods.toml that the class loader finds is read, so only the mods
        // listed there are loaded, unlike FML, which reads the mods file of each mod jar it
        // discovers.
        URL modsToml = Objects.requireNonNull(classLoader.getResource(MODS_TOML), MODS_TOML + " is not on the classpath");
        Path root = openRoot(modsToml.toURI());
        CommentedConfig toml = TomlFormat.instance().createParser().parse(modsToml);

        List<ModContainer> mods = new ArrayList<>();
        for (Config modInfo : toml.<List<Config>>get("mods")) {
            String modId = modInfo.get("modId");
            ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
            construct(findModClass(root, modId, classLoader), container, dist);
            mods.add(container);
        }
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        GameHooks.ALL.add(new NeoForgeGameHooks(mods));
        loaded = List.copyOf(mods);
        return loaded;
    }

    // the folder or jar that holds neoforge.mods.toml, where the mod's classes are
    private static Path openRoot(URI modsToml) throws IOException {
        if (modsToml.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(modsToml, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                // opened before; Path.of finds it
            }
        }
        return Path.of(modsToml).getParent().getParent();
    }

    private static Class<?> findModClass(Path root, String modId, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        List<Path> candidates;
        try (Stream<Path> files = Files.walk(root)) {
            candidates = files.filter(file -> file.toString().endsWith(".class")).filter(FmlLauncher::namesModAnnotation).toList();
        }
        for (Path file : candidates) {
            String relative = root.relativize(file).toString();
            String className = relative.substring(0, relative.length() - ".class".length()).replace(file.getFileSystem().getSeparator(), ".");
            Class<?> type = Class.forName(className, false, classLoader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                return type;
            }
        }
        throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") in " + root);
    }

    /**
     * Picks candidate classes by searching each class file's raw bytes for the annotation's
     * descriptor, where FML reads annotations with ASM into each mod file's scan data.
     */
    private static boolean namesModAnnotation(Path classFile) {
        try {
            return new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR);
        } catch (IOException e) {
            return false;
        }
    }

    // FML hands a mod constructor any of: its mod bus, its container, the dist
    private static Object construct(Class<?> modClass, ModContainer container, Dist dist) throws ReflectiveOperationException {
        Map<Class<?>, Object> available = Map.of(IEventBus.class, container.getEventBus(), ModContainer.class, container, Dist.class, dist);
        // Takes the first public constructor whose parameters all fit, so a class with several
        // public constructors is accepted, unlike FML, which requires exactly one.
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(available::get).toArray();
            if (Arrays.stream(arguments).allMatch(Objects::nonNull)) {
                return constructor.newInstance(arguments);
            }
        }
        throw new IllegalStateException(modClass + " has no public constructor taking the mod bus, ModContainer or Dist");
    }
}
