// Stand-in for Fabric Loader's ClientModInitializer: the `client` entry point, called only under a client start.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
