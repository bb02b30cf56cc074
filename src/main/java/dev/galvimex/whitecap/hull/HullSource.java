package dev.galvimex.whitecap.hull;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Where ship hulls come from.
 *
 * <p>Kept apart from {@link Hulls} so the core only ever references this interface; a source is
 * installed with {@link Hulls#install}.
 */
public interface HullSource {

    /**
     * Invoked once per client tick.
     */
    void tick(ClientLevel level, Vec3 cam);

    /**
     * Stages the hulls visible this frame into {@code sink}. Called from the render thread.
     */
    void collect(Vec3 cam, Frustum frustum, Hulls.Sink sink);

    /** Whether a ship currently carries this entity. */
    boolean aboard(Entity e);

    /**
     * A block in the level changed.
     */
    void blockChanged(ClientLevel level, BlockPos pos, BlockState previous, BlockState now);

    /** Drop everything. */
    void clear();

    /** A short status line for this source. */
    String describe();

    /** Provides nothing. */
    HullSource NONE = new HullSource() {
        @Override
        public void tick(ClientLevel level, Vec3 cam) {

        }

        @Override
        public void collect(Vec3 cam, Frustum frustum, Hulls.Sink sink) {

        }

        @Override
        public boolean aboard(Entity e) {
            return false;
        }

        @Override
        public void blockChanged(ClientLevel level, BlockPos pos, BlockState previous, BlockState now) {

        }

        @Override
        public void clear() {

        }

        @Override
        public String describe() {
            return "none";
        }
    };
}
