package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.sable.ShipWaves;
import dev.galvimex.whitecap.compat.simpleclouds.SimpleClouds;
import dev.galvimex.whitecap.net.SeaSync;
import dev.galvimex.whitecap.server.ServerProbe;
import dev.galvimex.whitecap.server.WaveServer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common-side entry point for Whitecap.
 *
 * <p>Registers the {@link SeaSync} payloads on the mod bus, and the
 * {@link WaveServer} on the game bus; on the client dist it starts {@link Whitecap}.
 */
@Mod(WhitecapCommon.MOD_ID)
public final class WhitecapCommon {

    /** Mod id — must match {@code @Mod}. */
    public static final String MOD_ID = "whitecap";

    /** Shared log channel. */
    public static final Logger LOGGER = LoggerFactory.getLogger("Whitecap");

    public WhitecapCommon(IEventBus modEventBus) {
        // SeaSync::register is added as a mod-bus listener so the payloads are registered in that
        // phase, not on the game bus.
        modEventBus.addListener(SeaSync::register);       // mod bus
        NeoForge.EVENT_BUS.register(WaveServer.INSTANCE); // game bus
        // Optional compatibilities — touch their API only when that mod is present.
        if (ModList.get().isLoaded("sable")) {
            // ShipWaves is only touched inside this check, so its classes are never loaded when
            // that mod is absent.
            ShipWaves.install();
        }
        if (ModList.get().isLoaded("simpleclouds")) {
            // Same guard as above: SimpleClouds is reached only when simpleclouds is loaded.
            SimpleClouds.install();
        }
        // Dev-only server probe (enabled by -Dwhitecap.serverprobe=true)
        if (ServerProbe.ENABLED) {
            // A fresh probe is registered only when ServerProbe.ENABLED is set; otherwise nothing
            // is added to the game bus.
            NeoForge.EVENT_BUS.register(new ServerProbe());
            LOGGER.info("[Whitecap] Dev server probe armed "
                    + "(-Dwhitecap.serverprobe=true).");
        }
        // The client side starts only on the client dist; a dedicated server never loads it.
        if (FMLEnvironment.dist.isClient()) {
            Whitecap.init(modEventBus);
        }
    }
}
