package dev.galvimex.whitecap.example;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * J23: the dev autotour the mod armed at its start ({@code -Dwhitecap.autotour=true}, the plan picked by
 * {@code -Dwhitecap.tourplan=physics|perf|wakes|hulls}, else the plain tour). The game runs ticks and frames
 * while the tour drives it: it rigs the game, finds its sites in this world, steps through its segments
 * (each logs as it goes) and ends by leaving the level and stopping the game. Tours are long, so the run is
 * bounded by {@code -Dwhitecap.example.tourTicks} (default 60000); a tick count is printed every 2000 ticks.
 * With {@code -Dwhitecap.perf=true} the perf probe logs its windows and phases along the way (J24).
 */
final class Tours {
    private static final int CAP = Integer.getInteger("whitecap.example.tourTicks", 60_000);

    private Tours() {}

    static void run(MinecraftServer server, Minecraft mc) {
        if (!Boolean.getBoolean("whitecap.autotour")) {
            System.out.println("J23 tours: no autotour armed (add -Dwhitecap.autotour=true, and -Dwhitecap.tourplan=physics|perf|wakes|hulls)");
            return;
        }
        System.out.println("J23 tours: the " + System.getProperty("whitecap.tourplan", "plain") + " tour runs (at most " + CAP + " ticks)");
        long start = System.currentTimeMillis();
        int ticks = 0;
        // The game runs as long as the tour has not stopped it, as the game's own loop would.
        while (mc.isRunning() && ticks < CAP) {
            Client.tick(server, mc);
            if (++ticks % 2000 == 0) System.out.println("  tour: " + ticks + " ticks");
        }
        System.out.println("J23 tours: " + (mc.isRunning() ? "the cap of " + CAP + " ticks was reached with the tour still running"
                : "the tour left the level and stopped the game after " + ticks + " ticks")
                + " (" + (System.currentTimeMillis() - start) / 1000 + " s)");
    }
}
