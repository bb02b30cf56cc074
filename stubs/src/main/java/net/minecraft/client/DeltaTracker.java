// Stand-in for Minecraft 1.21.1's DeltaTracker (not served by any registry here): the frame's tick deltas and
// partial tick. Timer is Minecraft's clock (advanceTime from wall-clock milliseconds); a host that drives frames
// by hand may set the partial tick instead (setPartialTick, not in Minecraft).
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) { this.value = value; }

        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float deltaTickResidual;
        private float realtimeDeltaTicks;
        private float pausedDeltaTickResidual;
        private long lastMs;
        private long lastUiMs;
        private final float msPerTick;
        private final FloatUnaryOperator targetMsptProvider;
        private boolean paused;
        private boolean frozen;

        public Timer(float ticksPerSecond, long time, FloatUnaryOperator targetMsptProvider) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastUiMs = this.lastMs = time;
            this.targetMsptProvider = targetMsptProvider;
        }

        /** 20 ticks a second from now. */
        public Timer() { this(20.0F, System.currentTimeMillis(), mspt -> mspt); }

        /** Moves the clock to {@code time} (ms); returns how many whole ticks are due. */
        public int advanceTime(long time, boolean advanceGameTime) {
            realtimeDeltaTicks = (float) (time - lastUiMs) / msPerTick;
            lastUiMs = time;
            if (!advanceGameTime) return 0;
            deltaTicks = (float) (time - lastMs) / targetMsptProvider.apply(msPerTick);
            lastMs = time;
            deltaTickResidual += deltaTicks;
            int ticks = (int) deltaTickResidual;
            deltaTickResidual -= ticks;
            return ticks;
        }

        /** Host-side: the partial tick of the next frames, for a host that steps ticks and frames itself. */
        public void setPartialTick(float partialTick) { deltaTickResidual = partialTick; }

        public void updatePauseState(boolean paused) {
            if (paused) pausedDeltaTickResidual = deltaTickResidual;
            this.paused = paused;
        }

        public void updateFrozenState(boolean frozen) { this.frozen = frozen; }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally && frozen) return 1.0F;
            return paused ? pausedDeltaTickResidual : deltaTickResidual;
        }

        @Override public float getRealtimeDeltaTicks() { return realtimeDeltaTicks > 7.0F ? 0.5F : realtimeDeltaTicks; }
    }
}
