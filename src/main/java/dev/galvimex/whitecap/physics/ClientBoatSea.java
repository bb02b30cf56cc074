package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveModel;

import net.minecraft.world.level.Level;

/**
 * Client-side wave source for boat physics, reading the renderer's wave field. Active in the physics
 * ride mode unless Whitecap stands down.
 */
public final class ClientBoatSea implements BoatWaves.Sea {
    @Override
    public boolean active() {
        // Boat physics only runs in the physics ride mode.
        return RideMode.resolve() == RideMode.PHYSICS && !Whitecap.standingDown();
    }

    @Override
    public float surfaceY(Level level, double seconds, double x, double z) {
        return WaveSurface.surfaceY(WhitecapRenderer.INSTANCE.store(), SeaState.params(level, 1f), seconds, x, z);
    }

    @Override
    public WaveModel.Sampler sampler() {
        return WaveSurface.sampler();
    }

    @Override
    public float baseSurfaceY(Level level, double x, double z) {
        return WaveSurface.baseSurfaceY(WhitecapRenderer.INSTANCE.store(), x, z);
    }

    @Override
    public float maxLift(double x, double z) {
        // Uses the current sea state's maximum displacement everywhere; the position is ignored.
        return SeaState.current().maxDisplacement();
    }

    @Override
    public WaveBuoyancy.Limit limit() {
        return RideMode.limit();
    }

    // Uses the local config value.
    @Override
    public double surfPush() {
        return WhitecapConfig.get().surfPush();
    }

    // Nothing to prepare on the client.
    @Override
    public void near(double x, double z) {}
}
