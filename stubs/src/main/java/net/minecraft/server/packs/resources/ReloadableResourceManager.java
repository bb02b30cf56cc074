// Stand-in for Minecraft 1.21.1's ReloadableResourceManager (not served by any registry here): one resource pack,
// the class path: location ns:path is read from assets/<ns>/<path>. Holds the reload listeners the game and
// the mods register, and runs them: all prepare, meet at the barrier, then all apply.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private static final String PACK_ID = "classpath";

    private final ClassLoader loader;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** Reads from the thread's context class loader, or this class's own. */
    public ReloadableResourceManager() {
        this(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ReloadableResourceManager.class.getClassLoader());
    }

    public ReloadableResourceManager(ClassLoader loader) { this.loader = loader; }

    private static String path(ResourceLocation location) {
        return "assets/" + location.getNamespace() + "/" + location.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader.getResource(path(location));
        return url == null ? Optional.empty() : Optional.of(new Resource(PACK_ID, url::openStream));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        try {
            List<Resource> out = new ArrayList<>();
            for (URL url : Collections.list(loader.getResources(path(location)))) out.add(new Resource(PACK_ID, url::openStream));
            Collections.reverse(out);
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    /**
     * Runs every registered listener against this manager. With direct executors ({@code Runnable::run}) the
     * whole reload has happened when this returns; the game executor must be the render thread.
     */
    public CompletableFuture<Void> reload(Executor backgroundExecutor, Executor gameExecutor) {
        List<PreparableReloadListener> now = List.copyOf(listeners);
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        int[] waiting = {now.size()};
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                synchronized (waiting) {
                    if (--waiting[0] == 0) allPrepared.complete(null);
                }
                return allPrepared.thenApply(v -> value);
            }
        };
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener l : now) done.add(l.reload(barrier, this, backgroundExecutor, gameExecutor));
        if (now.isEmpty()) allPrepared.complete(null);
        return CompletableFuture.allOf(done.toArray(CompletableFuture[]::new));
    }

    /**
     * The body is empty here, while Minecraft's closes the packs it reads from.
     */
    @Override
    public void close() {}
}
