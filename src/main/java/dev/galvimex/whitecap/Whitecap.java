package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.sable.SableCompat;
import dev.galvimex.whitecap.compat.simpleclouds.SimpleClouds;
import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.field.WhitecapField;
import dev.galvimex.whitecap.foreign.ForeignWaves;
import dev.galvimex.whitecap.hull.HullProbe;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.net.SeaSync;
import dev.galvimex.whitecap.physics.BoatTilt;
import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.physics.ClientBoatSea;
import dev.galvimex.whitecap.physics.EntityBob;
import dev.galvimex.whitecap.physics.PhysicsProbe;
import dev.galvimex.whitecap.physics.SurfSpray;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.SkyState;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.sound.OceanSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/** Client-side setup: the renderer and its lifecycle hooks. */
public final class Whitecap {

    /** The mod's log channel, shared with the common side. */
    public static final Logger LOGGER = WhitecapCommon.LOGGER;

    /** Ticks Whitecap must stay stood down before the field is dropped (ten seconds at 20 ticks a second). */
    private static final int STAND_DOWN_DROP_TICKS = 200;

    /** Client ticks counted while a level is loaded. */
    private int tickCounter;

    /** The tick the current stand-down began, or -1 while the sheet is live. */
    private int standDownSinceTick = -1;

    /**
     * Whether this stand-down's holdings are already gone. One drop per stand-down, so an empty store
     * is not re-walked every tick.
     */
    private boolean fieldDropped;

    /** The shader breakage count the player was last told about. */
    private int toldBreakages;

    /**
     * Whether the shader-pack notice has gone out. Unlike the stand-down state, it is not cleared
     * at level unload or logout.
     */
    private boolean toldShaderPack;

    /** The tick a shader pack was first seen active, or -1 while none is. */
    private int packSinceTick = -1;

    /**
     * Instances are made only by init, which registers the one whose fields hold the tick
     * counters.
     */
    private Whitecap() {}

    /**
     * Meant to run once: each call registers a fresh Whitecap and WaveRider, so a second call
     * would double their tick handlers.
     */
    public static void init(IEventBus modEventBus) {
        // The client config is read up front.
        WhitecapConfig.get();

        // Any server is accepted, with or without Whitecap or another version of it: displayTest
        // IGNORE_ALL_VERSION in neoforge.mods.toml.
        // A server's sea replaces the sliders until the player disconnects.
        SeaSync.setReceiver(SeaState::onServerSea);
        // Shader registration goes on the mod bus; every other listener below goes on the game
        // bus.
        WhitecapShaders.register(modEventBus);
        // Registration order decides the run order among same-priority handlers on the game bus.
        // The dev tours rely on coming after these.
        NeoForge.EVENT_BUS.register(WhitecapRenderer.INSTANCE);
        NeoForge.EVENT_BUS.register(WhitecapField.INSTANCE);
        NeoForge.EVENT_BUS.register(new WaveRider());
        NeoForge.EVENT_BUS.register(EntityBob.INSTANCE);
        NeoForge.EVENT_BUS.register(BoatTilt.INSTANCE);
        NeoForge.EVENT_BUS.register(new SurfSpray());
        NeoForge.EVENT_BUS.register(OceanSounds.INSTANCE);
        // The hull capture window opens and closes with the render stages.
        NeoForge.EVENT_BUS.register(Hulls.INSTANCE);
        // The boat the player drives rides the waves the client draws.
        BoatWaves.setClientSea(new ClientBoatSea());
        // Registered as an instance because its tick handlers keep per-session counters in fields.
        NeoForge.EVENT_BUS.register(new Whitecap());

        // Client commands are registered through a static listener, so no instance is needed for
        // them.
        NeoForge.EVENT_BUS.addListener(WhitecapCommands::onRegisterClientCommands);

        // SimpleClouds installs only when present, so a game without it never needs its
        // classes on the classpath.
        if (ModList.get().isLoaded("simpleclouds")) {
            SimpleClouds.install();
        }
        // Same guard as SimpleClouds: SableCompat is only touched when the mod is loaded.
        if (ModList.get().isLoaded("sable")) {
            SableCompat.install();
        }

        // Wakes' decals are refreshed at the head of each frame.
        if (ModList.get().isLoaded("wakes")) {
            // The decal counters are per frame, so they are reset at the start of each frame.
            NeoForge.EVENT_BUS.addListener(WakeDecals::onFrame);
        }

        // The dev autotour, registered after every production hook. Only one tour runs: the
        // physics probe first, then the perf tour, then the wakes tour, then the hulls tour, else
        // the plain one.
        if (DevTour.ENABLED) {
            // Registered last so a tour's handlers at the same priority run after the production
            // ones.
            NeoForge.EVENT_BUS.register(
                PhysicsProbe.ENABLED
                    ? new PhysicsTour()
                    : PerfTour.PLANNED
                        ? new PerfTour()
                        : WakesTour.PLANNED ? new WakesTour()
                        : HullProbe.ENABLED ? new HullTour() : new DevTour());
            Whitecap.LOGGER.info("[Whitecap] Dev autotour armed (-Dwhitecap.autotour=true).");
        }
        if (Perf.ENABLED) {
            Perf.init();
        }
        // The hull depth audit reads its pixels at a render stage (-Dwhitecap.tourplan=hulls).
        if (HullProbe.ENABLED) {
            // Registered as a class, so only its static handlers are subscribed.
            NeoForge.EVENT_BUS.register(HullProbe.class);
        }
        // This only logs; nothing changes for these renderers.
        if (ModList.get().isLoaded("sodium") || ModList.get().isLoaded("embeddium")) {
            Whitecap.LOGGER.info("[Whitecap] Sodium/Embeddium detected: the ocean renders normally. "
                + "Whitecap draws its own water surface in its own pass with its own shader and inherits "
                + "no terrain state, which is the entire point of the design.");
        }

        Whitecap.LOGGER.info("[Whitecap] Initialised.");
    }

    /** The mod's version, from its metadata. */
    public static String version() {
        // "?" when no container with the mod id is found.
        return ModList.get().getModContainerById(WhitecapCommon.MOD_ID)
            .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    /**
     * Whether Whitecap stands down this frame.
     *
     * Under a shader pack, unless the shipped shader is being tested, it stands down when disabled or
     * when the pack has not taken the waves. Otherwise it stands down when the sheet shader is missing,
     * or when it is disabled and not being tested.
     */
    public static boolean standingDown() {
        // Read once, so the pack branch and the fallback branch judge the same testing state.
        boolean testing = WhitecapRenderer.INSTANCE.testing();
        // A pack that is active but not yet polled counts as absent until the next once-a-second
        // poll.
        if (IrisDetect.shaderPackActive() && !testing) {
            // Under a pack the waves only exist when the pack has taken them.
            return !WhitecapConfig.get().enabled || !ForeignWaves.packReady();
        }
        // A missing sheet shader stands down even while testing, since there is nothing to draw
        // with.
        if (WhitecapShaders.sheet() == null) {
            return true;
        }
        // Off by choice stands down, unless the shader is being tested.
        return !testing && !WhitecapConfig.get().enabled;
    }

    /** Whether the sheet is hidden: a shader pack is active and the shipped shader is not being tested. */
    public static boolean sheetHidden() {
        // Unlike standingDown, this ignores the enabled setting and whether the pack has taken the
        // waves.
        return IrisDetect.shaderPackActive() && !WhitecapRenderer.INSTANCE.testing();
    }

    /**
     * Order matters: sky and hulls advance first, then the host's sea is published, the counter
     * moves, Iris is polled, notices go out, and last the stand-down timer runs.
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        // The sky and stand-down state advance only after the game's own tick has run.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Between worlds: nothing to render against.
            SkyState.reset();
            return;
        }
        // The sky state only advances while the game is not paused.
        if (!mc.isPaused()) {
            // Sky and hulls share one camera position read on the same tick.
            SkyState.tick(level, mc.gameRenderer.getMainCamera().getPosition());
            Hulls.INSTANCE.tick(level, mc.gameRenderer.getMainCamera().getPosition());
        }
        // A single-player host's sliders and sky are its integrated server's sea.
        if (mc.hasSingleplayerServer()) {
            WhitecapConfig cfg = WhitecapConfig.get();
            // Republished every tick while hosting, so slider changes reach the integrated server
            // within a tick.
            WaveServer.publishHost(new WaveServer.Host(cfg.sea(), cfg.surfPush(), cfg.oceanOnly, SkyState.host()));
        }
        // Counts only ticks with a level loaded, so the stand-down timer and pack timer pause
        // between worlds.
        tickCounter++;
        // The first poll comes on the 20th loaded tick, so a pack counts as absent for about the
        // first second.
        if (tickCounter % 20 == 0) {
            // Iris is checked once a second.
            IrisDetect.poll();
        }
        // Run before the stand-down check so notices go out even on ticks that drop the field.
        tellPlayer(mc);
        if (standingDown()) {
            // The first stand-down tick only starts the clock; the drop comes at least 200 ticks
            // later, e.g. started at 40, dropped at 240.
            if (standDownSinceTick < 0) {
                standDownSinceTick = tickCounter;
            } else if (!fieldDropped && tickCounter - standDownSinceTick >= STAND_DOWN_DROP_TICKS) {
                // Dropped once per stand-down; fieldDropped keeps the empty store from being
                // walked again each tick.
                WhitecapRenderer.INSTANCE.store().dropAll();
                fieldDropped = true;
            }
        } else {
            // Any live tick resets the timer, so a stand-down must be unbroken for the full 200
            // ticks to drop the field.
            standDownSinceTick = -1;
            fieldDropped = false;
        }
    }

    /** Opens the frame's clock at the start of each render tick, ahead of other listeners. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onFrameStart(RenderFrameEvent.Pre event) {
        // Only the start of the frame records, so each frame's clock is opened once, before any
        // renderer reads it.
        FrameClock.begin(event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Tells the player in chat when the shipped shader failed to build, once per breakage, and once
     * when a shader pack has kept the waves out for more than five seconds.
     */
    private void tellPlayer(Minecraft mc) {
        // With no player or with chat notices off, nothing is tracked, and the pack timer does not
        // start either.
        LocalPlayer player = mc.player;
        WhitecapConfig cfg = WhitecapConfig.get();
        if (player == null || !cfg.chatNotices) {
            return;
        }
        int breakages = WhitecapShaders.breakages();
        // Told only while the sheet is still missing; a breakage already rebuilt by the time of
        // this tick is counted as told without a message.
        if (breakages != toldBreakages && WhitecapShaders.sheet() == null) {
            toldBreakages = breakages;
            player.displayClientMessage(notice("whitecap.notice.shader_failed"), false);
        }
        if (!IrisDetect.shaderPackActive()) {
            // Any tick without a pack resets the timer, so the pack must stay active for the whole
            // wait.
            packSinceTick = -1;
        } else if (packSinceTick < 0) {
            // Marks the first tick the pack is seen. The notice needs more than 100 ticks after
            // it: seen at 40, told no earlier than 141.
            packSinceTick = tickCounter;
        }
        // A pack that has taken the waves is not a pack that has failed them: only the ones
        // that have not are told to do something.
        if (!toldShaderPack
            && cfg.enabled
            && packSinceTick >= 0
            && tickCounter - packSinceTick > 100
            && !ForeignWaves.packReady()) {
            // Set once and never reset, so this notice is shown at most once per client run.
            toldShaderPack = true;
            player.displayClientMessage(notice("whitecap.notice.shader_pack"), false);
        }
    }

    /**
     * An aqua "[Whitecap] " prefix, followed by the translated message in gray.
     */
    private static Component notice(String key) {
        return Component.literal("[Whitecap] ")
            .withStyle(ChatFormatting.AQUA)
            .append(Component.translatable(key)
                .withStyle(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // Only a client level's unload drops the field.
        if (event.getLevel().isClientSide()) {
            // The stand-down state is reset with the field, so the next level starts its own
            // 200-tick count.
            WhitecapRenderer.INSTANCE.store().dropAll();
            standDownSinceTick = -1;
            fieldDropped = false;
        }
    }

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out leaves no level to tick, so sky and field are cleared here as well as at
        // unload, and the server's sea is forgotten.
        SkyState.reset();
        SeaState.onDisconnect();
        // Hulls are cleared only here, not at level unload.
        Hulls.INSTANCE.clear();
        WhitecapRenderer.INSTANCE.store().dropAll();
        standDownSinceTick = -1;
        fieldDropped = false;
    }
}
