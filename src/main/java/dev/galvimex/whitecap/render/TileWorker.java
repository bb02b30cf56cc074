package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import dev.galvimex.whitecap.Whitecap;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Builds tiles on one daemon thread, keeping the build arenas alive between builds
 * so they can be reused.
 */
final class TileWorker {

    /**
     * Starting capacity of a fresh arena; an arena is only made when the spare pool is empty.
     */
    private static final int ARENA_BYTES = 32768;

    private final LinkedBlockingQueue<TileBuilder.Job> jobs = new LinkedBlockingQueue<>();
    private final ConcurrentLinkedQueue<TileBuilder.Built> done = new ConcurrentLinkedQueue<>();
    /** Arenas free for the next build. {@link #release} returns them; either thread takes them. */
    private final ConcurrentLinkedQueue<ByteBufferBuilder> spare = new ConcurrentLinkedQueue<>();
    /** How many arenas this worker owns in total. */
    private final AtomicInteger arenas = new AtomicInteger();

    private final Object building = new Object();

    private final TileBuilder builder = new TileBuilder();

    /**
     * Jobs stamped with any other epoch are built as cancelled.
     */
    private volatile int epoch;
    /** How many builds have failed. */
    private volatile int failures;
    /** The job being built right now; null between builds. */
    @Nullable
    private volatile TileBuilder.Job working;
    @Nullable
    private Thread thread;
    /** Only the first restart is logged. */
    private boolean restarted;

    /** Hand one build to the worker, starting the thread on first use. Any thread. */
    void submit(TileBuilder.Job job) {
        // Only the first call starts the thread; later calls just enqueue.
        if (thread == null) start();
        jobs.add(job);
    }

    /** Replace the worker thread if it has died, reporting its lost build as failed. */
    void keepAlive() {
        if (thread == null) return;
        if (thread.isAlive()) return;
        // Only the dead thread wrote working, so this read sees the job it dropped, which is
        // reported as failed so its tile is not waited on forever.
        TileBuilder.Job lost = working;
        working = null;
        if (lost != null) {
            failures++;
            done.add(failed(lost));
        }
        if (!restarted) {
            restarted = true;
            Whitecap.LOGGER.error("[Whitecap] the tile worker thread died; starting a new one");
        }
        start();
    }

    /** The next finished build, or null. The render thread uploads it. */
    @Nullable TileBuilder.Built poll() {
        return done.poll();
    }

    int arenas() {
        return arenas.get();
    }

    int failures() {
        return failures;
    }

    /** Throw away everything queued, free every buffer that waits, set the newest epoch.
     *  The one in progress is thrown away when it finishes, because the epoch moved. */
    void cancelAll(int newEpoch) {
        // Set the epoch before clearing so that any job added after the clear but still carrying
        // an old epoch is built as cancelled, not as a real tile.
        epoch = newEpoch;
        jobs.clear();

        // Wait for a build in progress to finish before draining.
        synchronized (building) {}
        TileBuilder.Built b;
        while ((b = done.poll()) != null) release(b);
        ByteBufferBuilder arena;
        while ((arena = spare.poll()) != null) {
            arena.close();
            arenas.decrementAndGet();
        }
    }

    /** Free a build's mesh and return its arena to the pool. Render thread. */
    void release(TileBuilder.Built b) {
        if (b.mesh != null) {
            b.mesh.close();
            b.mesh = null;
        }
        if (b.arena != null) {
            spare.add(b.arena);
            b.arena = null;
        }
    }

    private void start() {
        thread = new Thread(this::run, "Whitecap Tile Worker");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    private void run() {
        while (true) {
            TileBuilder.Job job;
            try {
                // An interrupt ends the thread, and keepAlive starts a new one the next time it
                // runs.
                job = jobs.take();
            } catch (InterruptedException e) {
                return;
            }
            // Holding the lock for the whole build lets cancelAll wait on it, so a finished build
            // is always in done before that method drains it.
            synchronized (building) {
                working = job;
                done.add(build(job));
                working = null;
            }
        }
    }

    /** A cancelled build costs nothing: no arena is taken. */
    private TileBuilder.Built build(TileBuilder.Job job) {
        // A job from an older epoch, or for a tile whose generation moved on, returns a cancelled
        // result without touching the arena pool.
        if (job.epoch != epoch || job.tile.generation != job.generation) {
            TileBuilder.Built out = new TileBuilder.Built(job);
            out.cancelled = true;
            return out;
        }
        ByteBufferBuilder arena = spare.poll();
        try {
            if (arena == null) {
                arena = new ByteBufferBuilder(ARENA_BYTES);
                arenas.incrementAndGet();
            }
            TileBuilder.Built out = builder.build(job, arena);
            // The build made no mesh, so the arena goes straight back to the pool instead of
            // waiting for release.
            if (out.arena == null) spare.add(arena); // nothing made; no mesh holds it
            return out;
        } catch (Throwable t) {
            // An arena that failed partway through a build is closed rather than reused, and the
            // owned count drops with it.
            if (arena != null) {
                arena.close();
                arenas.decrementAndGet();
            }
            // Only the first failure is logged; /whitecap status shows the count.
            if (failures++ == 0) {
                Whitecap.LOGGER.error(
                        "[Whitecap] tile build failed at chunk ({}, {}); the tile is left"
                        + " empty, and any more failures are only counted in /whitecap status",
                        job.tile.cx, job.tile.cz, t);
            }
            return failed(job);
        }
    }

    private static TileBuilder.Built failed(TileBuilder.Job job) {
        TileBuilder.Built out = new TileBuilder.Built(job);
        out.failed = true;
        return out;
    }
}
