package dev.galvimex.whitecap.example;

import java.util.Locale;

import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** The game client's part of the host: the resource reload, and each tick followed by a frame. */
final class Client {
    private Client() {}

    /** The mods register their reload listeners; then the game loads its resources. */
    static void reloadResources(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance();
        // Listeners are registered before the reload, so they take part in this one.
        modBus.post(new RegisterClientReloadListenersEvent(mc.getResourceManager()));
        mc.reloadResourcePacks();
    }

    /** One game tick: the server's, then the client's; then a frame. */
    static void tick(MinecraftServer server, Minecraft mc) {
        server.tickServer();
        // The client runs with a partial tick of 0.5.
        mc.runTick(0.5F);
    }

    /** Ticks until the sheet has tiles drawn, and says what it drew. */
    static void settle(MinecraftServer server, Minecraft mc) throws InterruptedException {
        int ticks = tickUntil(server, mc, () -> WhitecapRenderer.INSTANCE.drawnLastFrame() > 0);
        System.out.println(String.format(Locale.ROOT, "client: sheet shader %s; after %d more ticks %d tiles drawn in the last frame",
                WhitecapShaders.sheet() != null ? "loaded" : "missing (" + WhitecapShaders.problem() + ")",
                ticks, WhitecapRenderer.INSTANCE.drawnLastFrame()));
    }

    /** Ticks until the condition holds, for at most 15 s (the sheet's tiles are built off the game thread, in real time); how many. */
    static int tickUntil(MinecraftServer server, Minecraft mc, java.util.function.BooleanSupplier done) throws InterruptedException {
        int ticks = 0;
        // A wall-clock deadline, because the tiles are built off the game thread in real time. The
        // 5 ms sleep lets them progress between ticks. The condition is checked before each tick,
        // so it returns 0 when it already holds. A timeout returns the count as it stands, with no
        // error.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            tick(server, mc);
            ticks++;
        }
        return ticks;
    }
}
