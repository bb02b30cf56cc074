// Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener (not served by any registry here).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        // Minecraft waits on Unit.INSTANCE and profiles the call; here neither.
        return barrier.wait(Boolean.TRUE).thenRunAsync(() -> onResourceManagerReload(resourceManager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager resourceManager);
}
