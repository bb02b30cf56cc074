// Stand-in for Minecraft 1.21.1's DeltaTracker (not served by any registry here): the frame's partial tick.
// Timer is Minecraft's clock; a host that drives frames by hand sets its partial tick (setPartialTick, not in
// Minecraft).
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    class Timer implements DeltaTracker {
        private float deltaTickResidual;
        private float pausedDeltaTickResidual;
        private boolean paused;
        private boolean frozen;

        public Timer(float ticksPerSecond, long time, FloatUnaryOperator targetMsptProvider) {}

        /** 20 ticks a second from now. */
        public Timer() { this(20.0F, System.currentTimeMillis(), mspt -> mspt); }

        /** Host-side: the partial tick of the next frames, for a host that steps ticks and frames itself. */
        public void setPartialTick(float partialTick) { deltaTickResidual = partialTick; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally && frozen) return 1.0F;
            return paused ? pausedDeltaTickResidual : deltaTickResidual;
        }
    }
}
