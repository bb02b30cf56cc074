// Stand-in for Minecraft 1.21.1's PreparableReloadListener (not served by any registry here): only what Whitecap
// calls. reload(...) takes no profilers here (there are none); the rest is Minecraft's shape.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** Prepares on the background executor, waits at the barrier for every other listener, then applies on the game executor. */
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, Executor backgroundExecutor,
                                   Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
