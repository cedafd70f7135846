// Stand-in for Fabric Loader's Knot class loader: loads the game's and the mod's classes itself, each through the mixin transformer.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    // Where the game and the mod were built (the launcher's own classes folder or jar); libraries stay with the parent.
    private final URLClassLoader ownClasses;
    private final ProtectionDomain domain;
    private IMixinTransformer transformer;

    KnotClassLoader(URL ownRoot, ClassLoader parent) {
        super("knot", parent);
        // The game and the mod share one root here; Fabric's Knot takes the game jars and each
        // mod's own path.
        this.ownClasses = new URLClassLoader(new URL[] {ownRoot}, null);
        this.domain = new ProtectionDomain(new CodeSource(ownRoot, (Certificate[]) null), null, this, null);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    URL[] getOwnRoots() {
        return ownClasses.getURLs();
    }

    boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = getOwnClassBytes(name);
                if (bytes != null) {
                    loaded = defineTransformed(name, bytes);
                } else {
                    try {
                        loaded = getParent().loadClass(name);
                    } catch (ClassNotFoundException missing) {
                        // no class file anywhere: Mixin may generate it (null bytes in, a synthetic class out)
                        loaded = defineTransformed(name, null);
                        if (loaded == null) {
                            throw missing;
                        }
                    }
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> defineTransformed(String name, byte[] bytes) {
        byte[] transformed = transformer.transformClassBytes(name, name, bytes);
        return transformed == null ? null : defineClass(name, transformed, 0, transformed.length, domain);
    }

    // The untransformed bytes of a game or mod class; null for the launcher's own classes and for library classes.
    byte[] getOwnClassBytes(String name) {
        if (name.startsWith(FabricLauncher.class.getPackageName() + ".")) {
            return null;
        }
        URL url = ownClasses.findResource(name.replace('.', '/') + ".class");
        return url == null ? null : readBytes(url);
    }

    // The untransformed bytes of any class Mixin asks about: game, mod, library or JDK; null when there is none.
    byte[] getAnyClassBytes(String name) {
        URL url = ownClasses.findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            url = getParent().getResource(name.replace('.', '/') + ".class");
        }
        return url == null ? null : readBytes(url);
    }

    private static byte[] readBytes(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException failure) {
            throw new IllegalStateException("cannot read " + url, failure);
        }
    }
}
