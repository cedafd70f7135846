// Stand-in for NeoForge's IPayloadContext: where a payload is handled; work is run on the receiving side's game thread.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadContext {
    /**
     * NeoForge's returns a CompletableFuture; this returns nothing.
     */
    void enqueueWork(Runnable task);
}
