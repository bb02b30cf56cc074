package dev.galvimex.whitecap.example;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * J23: the dev autotour the mod armed at its start ({@code -Dwhitecap.autotour=true}, the plan picked by
 * {@code -Dwhitecap.tourplan=physics|perf|wakes|hulls}, else the plain tour). The tour's handlers are on the
 * game bus from the join, so it has been rigging and settling through the ticks already run; here the game
 * runs ticks and frames while the tour drives it: it finds its sites in this world, steps through its
 * segments (each logs as it goes) and ends by leaving the level and stopping the game, which ends the run
 * (the other parts and the chat lines are for runs without a tour). Tours are long, so the run is bounded by
 * {@code -Dwhitecap.example.tourTicks} (default 60000); a tick count is printed every 2000 ticks. With
 * {@code -Dwhitecap.perf=true} the perf probe logs its windows and phases along the way (J24).
 */
final class Tours {
    /**
     * Integer.getInteger falls back to 60000 when the property is unset or not a number.
     */
    private static final int CAP = Integer.getInteger("whitecap.example.tourTicks", 60_000);

    private Tours() {}

    /** Runs the armed tour to its end; false, doing nothing, when none is armed. */
    static boolean run(MinecraftServer server, Minecraft mc) {
        // The same property DevTour.ENABLED reads, so this agrees with whether a tour was armed.
        if (!Boolean.getBoolean("whitecap.autotour")) {
            System.out.println("J23 tours: none armed (add -Dwhitecap.autotour=true, and -Dwhitecap.tourplan=physics|perf|wakes|hulls)");
            return false;
        }
        System.out.println("J23 tours: the " + System.getProperty("whitecap.tourplan", "plain") + " tour runs, armed since the join "
                + server.getTickCount() + " ticks ago (at most " + CAP + " more ticks)");
        long start = System.currentTimeMillis();
        int ticks = 0;
        // The game runs as long as the tour has not stopped it, as the game's own loop would.
        while (mc.isRunning() && ticks < CAP) {
            Client.tick(server, mc);
            // Counted before the check, so the first line comes at tick 2000, not at tick 0.
            if (++ticks % 2000 == 0) System.out.println("  tour: " + ticks + " ticks");
        }
        // Still running after the loop means the cap ended it, not the tour.
        System.out.println("J23 tours: " + (mc.isRunning() ? "the cap of " + CAP + " ticks was reached with the tour still running"
                : "the tour left the level and stopped the game after " + ticks + " more ticks")
                + " (" + (System.currentTimeMillis() - start) / 1000 + " s)");
        // Leaves and stops whichever way the loop ended, so the run ends here either way.
        mc.disconnect();
        server.stop();
        return true;
    }
}
