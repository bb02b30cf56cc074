// Stand-in for Minecraft 1.21.1's DeltaTracker (not served by any registry here): the frame's partial tick.
// A host that drives frames by hand sets its partial tick (setPartialTick, not in Minecraft).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    class Timer implements DeltaTracker {
        private float deltaTickResidual;

        /** Host-side: the partial tick of the next frames, for a host that steps ticks and frames itself. */
        public void setPartialTick(float partialTick) { deltaTickResidual = partialTick; }

        /**
         * runsNormally is ignored here, unlike in Minecraft.
         */
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return deltaTickResidual; }
    }
}
