// Stand-in for Fabric Loader's ModInitializer: the `main` entry point, called once the game's classes are woven.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
