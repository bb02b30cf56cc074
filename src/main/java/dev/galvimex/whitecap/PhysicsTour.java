/*
 * Runs a scripted physics test from the client and quits the game when it is done. A tick-driven
 * state machine in onClientTick goes through four steps: it sets up the world, waits 200 ticks,
 * finds the sites (on the server thread, or fixed ones for a remote server), then plays a queue of
 * Seg segments one at a time until the queue is empty. Each segment goes begin, then pre on each
 * tick's start, frame on each rendered frame, and tick until it returns true, then end. Work that
 * must happen on the integrated server is posted with server.execute, so values written there are
 * volatile or synchronized. Segments add text results to the shared verdicts list, and finish logs
 * that list, leaves the world and stops the client 100 ticks later.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.sable.ShipProbe;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.physics.BoatTilt;
import dev.galvimex.whitecap.physics.EntityBob;
import dev.galvimex.whitecap.physics.PhysicsProbe;
import dev.galvimex.whitecap.physics.RideMode;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.SeaSpectrum;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Quaternionf;

/**
 * Scripted physics run: boat rides, bobbing entities, server-vs-client parity
 * and ship checks against the wave field. Each segment logs a verdict; rides
 * write CSVs under {@code physics/} and take screenshots, and the client stops
 * itself at the end.
 *
 * <p>Groups are picked with {@code -Dwhitecap.physics.only=a,b}; without it
 * every group runs except {@code kickneg}, {@code fallneg} and {@code remote}.
 */
public final class PhysicsTour {
    /**
     * Read once when the class loads. When the property is unset this is empty, and want falls
     * back to its default set of groups.
     */
    private static final String ONLY = System.getProperty("whitecap.physics.only", "");

    /**
     * With no selection, every group runs except the three opt-in ones. Otherwise the property is
     * split on commas and each entry is trimmed, so "-Dwhitecap.physics.only=kick, parity" enables
     * "kick" and "parity" but not "boat". "drop" is refused whenever the raw text contains
     * "fallneg" anywhere, so asking for fallneg never also queues the plain drop ride.
     */
    private static boolean want(String group) {
        if (ONLY.isEmpty()) return !group.equals("kickneg") && !group.equals("fallneg")
                && !group.equals("remote");
        if (group.equals("drop") && ONLY.contains("fallneg")) return false;
        for (String g : ONLY.split(",")) if (g.trim().equals(group)) return true;
        return false;
    }

    /**
     * In chunks. stillWater scans 16 times this many blocks in each direction, which is 160 blocks
     * at this value.
     */
    private static final int RENDER_DISTANCE = 10;
    /**
     * Eye height above the feet. Home subtracts it from HOME_EYE_Y to get the feet Y: 69.62 − 1.62
     * = 68.0.
     */
    private static final double EYE = 1.62;

    /** Where the run ends up. */
    private static final double HOME_X = -799.5, HOME_EYE_Y = 69.62, HOME_Z = -839.5;

    /** Speed, per tick, at which the crest rides push the boat along the primary swell. */
    private static final double CREST_SPEED = 0.55 * Math.sqrt(68.62761146122529) / 20.0;

    /** Offset from the boat's position to the level the hull is measured at. */
    private static final double DRAFT = WaveBuoyancy.DRAFT;

    /** The boat's private status field, read reflectively. */
    private static final Field BOAT_STATUS = field(Boat.class, "status");

    /** The server's count of ticks a ridden vehicle has floated above ground. */
    private static final Field FLOAT_COUNT = field(ServerGamePacketListenerImpl.class, "aboveGroundVehicleTickCount");

    /**
     * PADDLE holds forward at a fixed yaw and turns round when stalled. SURF_CREST sets the boat's
     * velocity along the primary swell. DRIFT gives no input. BEACH holds forward, and the ride
     * ends after 40 ticks on land.
     */
    private enum Drive { PADDLE, SURF_CREST, DRIFT, BEACH }

    /**
     * state is 0 for one-time setup, 1 while timer counts the settle ticks down, 2 while waiting
     * for sites, 3 while segments run, and 4 after finish. The switch does nothing in state 4.
     */
    private int state, timer;

    /** The places the run rides and measures at. */
    private record Sites(
            int sea,
            BlockPos ocean,         // deep ocean, else any ocean
            float openYaw,
            BlockPos beach,         // the sand
            BlockPos surfZone,      // water just seaward of the sand
            float shoreYaw,         // heading toward the beach
            BlockPos crestRun) {}

    /**
     * Written on the server thread by the locate task and polled on the client thread in state 2.
     * It is volatile so the client sees the finished record.
     */
    private volatile Sites sites;
    /**
     * Polled from the front in state 3. RemoteSync's callback appends the rest of the remote run
     * to it, and BeachScout pushes its ride to the front so that ride runs next.
     */
    private final ArrayDeque<Seg> script = new ArrayDeque<>();
    /**
     * Fixed when the class loads. When it is false and there is no integrated server, the tick
     * handler never leaves the point where it checks for a server.
     */
    private static final boolean REMOTE = want("remote");
    /**
     * Null between segments. State 3 polls the next one only while this is null, so exactly one
     * segment is active at a time.
     */
    private Seg current;

    /** Client ticks left before the game stops once the run is over; -1 until then. */
    private int quitTimer = -1;
    /** Synchronized: the ships group adds its summaries from the server thread. */
    private final List<String> verdicts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Weak, so this handle does not itself keep the level reachable. quitTimer checks it after two
     * GC requests.
     */
    private WeakReference<ClientLevel> leftLevel;

    /** What to queue once the remote sync knows whether the server runs Whitecap. */
    private Consumer<Boolean> pendingRemote;

    /**
     * Fires at the start of each client tick. Segments use pre to set the player's input and
     * rotation, and Ride also sets boat yaw or velocity, so the values apply in this same tick.
     */
    @SubscribeEvent
    public void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (current != null && mc.player != null) current.pre(mc);
    }

    /**
     * Lets segments sample positions interpolated with the frame's partial tick, which is how
     * drawn hulls, items and feet are compared with the drawn wave.
     */
    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (current != null && mc.player != null && mc.level != null) {
            current.frame(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    /**
     * Drives the whole run. The quit countdown goes first, then the unexpected-disconnect check,
     * then the per-state work.
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Once finish has started the countdown, nothing else in this handler runs.
        if (quitTimer >= 0) {
            // The check runs at 60, which is 40 ticks after the world was left at 100. This gives
            // the client time to let go of its references before GC is requested.
            if (quitTimer == 60 && leftLevel != null) {
                // Check that the level we were standing in was released.
                System.gc();
                System.gc();
                Whitecap.LOGGER.info("[WhitecapPhys] the level left behind is {}",
                        leftLevel.get() == null ? "released" : "STILL REACHABLE after leaving it");
            }
            // Pre-decrement: starting from 100, the game stops on the hundredth tick after finish.
            if (--quitTimer == 0) {
                Whitecap.LOGGER.info("[WhitecapPhys] physics run complete, exiting");
                mc.stop();
            }
            return;
        }
        // A segment that ends normally clears current, so losing the level
        // while one is still running was not asked for: record it and stop.
        if (current != null && state == 3 && (mc.level == null || mc.player == null)) {
            // Gives the segment a chance to log why it ended. Ride also closes its CSV here.
            // finish then writes the verdicts gathered so far.
            current.disconnected(mc);
            finish(mc);
            return;
        }
        // Nothing can run without a world and a player, so the states wait here, for example while
        // the world is still loading.
        if (mc.level == null || mc.player == null) return;
        // Without an integrated server the run only goes on when the remote
        // group was asked for.
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null && !REMOTE) return;
        // Close any screen that opens uninvited; the Pause segment opens its own.
        if (mc.screen != null && !(current instanceof Pause)) mc.setScreen(null);

        switch (state) {
            // Runs once. It sets client options, resets the config, creates the output folders and
            // freezes the weather, time and mobs.
            case 0 -> {
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                mc.options.renderDistance().set(RENDER_DISTANCE);
                // View bobbing would shake the measurements.
                mc.options.bobView().set(false);
                // Puts the config back to its defaults so a previous session's settings cannot
                // colour the measurements.
                defaults(WhitecapConfig.get());
                new File(mc.gameDirectory, "screenshots/physics").mkdirs();
                new File(mc.gameDirectory, "physics").mkdirs();
                // With no integrated server, the settings go out as chat commands. Otherwise the
                // server's objects are changed directly, inside a task on the server thread.
                if (server == null) {
                    command(mc, "gamerule doDaylightCycle false");
                    command(mc, "gamerule doWeatherCycle false");
                    command(mc, "gamerule doMobSpawning false");
                    command(mc, "weather clear 1000000");
                    command(mc, "time set 5000");
                    command(mc, "gamemode creative");
                } else {
                    server.execute(() -> {
                        server.getGameRules().getRule(GameRules.RULE_DAYLIGHT)
                                .set(false, server);
                        server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE)
                                .set(false, server);
                        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                                .set(false, server);
                        // Arguments are clear time, weather time, raining and thundering, so this
                        // means a long clear spell with no rain. The same call appears in every
                        // cleanup.
                        server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                        server.overworld().setDayTime(5000);
                        server.setFlightAllowed(true);
                        // A client-side copy of the server's flight setting. Ride.begin and
                        // Ride.end keep it in step with setFlightAllowed.
                        PhysicsProbe.flightDisallowed = false;
                        ServerPlayer sp = player(server);
                        if (sp != null) sp.setGameMode(GameType.CREATIVE);
                    });
                }
                timer = 200;          // let the world settle first
                state = 1;
                // The audit only logs and adds failures to the verdicts, so running it here does
                // not delay the script.
                auditMixins();
            }
            // The decrement comes before the test, so starting from 200 this returns 199 times and
            // moves on on the 200th tick.
            case 1 -> {
                if (--timer > 0) return;
                state = 2;
                // Remote runs take the fixed REMOTE_SITES at once. Local runs post locate to the
                // server thread, and state 2 waits for the volatile result.
                if (server == null) sites = REMOTE_SITES;
                else server.execute(() -> sites = locate(server));
            }
            case 2 -> {
                // Stays in state 2 until the server task has stored the sites.
                if (sites == null) return;
                // Builds the queue once. If buildScript queues nothing, state 3 finds the queue
                // empty on its first tick and finishes at once.
                if (server == null) buildRemoteScript(sites); else buildScript(sites);
                state = 3;
            }
            case 3 -> {
                // A new segment is begun and ticked in the same client tick. An empty queue ends
                // the run.
                if (current == null) {
                    current = script.poll();
                    if (current == null) {
                        finish(mc);
                        return;
                    }
                    Whitecap.LOGGER.info("[WhitecapPhys] segment {}", current.name);
                    current.begin(mc, server);
                }
                // end runs in the same tick tick returns true. Clearing current lets the next
                // segment start on the following tick.
                if (current.tick(mc, server)) {
                    current.end(mc, server);
                    current = null;
                }
            }
            default -> { }
        }
    }

    /** Logs the whitecap$ handlers merged into each mixin target; a target
     *  with none fails the audit. */
    private void auditMixins() {
        // Checks Boat, Level, the server packet listener and six client rendering classes.
        Class<?>[] targets = {
                Boat.class, Level.class, ServerGamePacketListenerImpl.class,
                net.minecraft.client.renderer.entity.BoatRenderer.class,
                net.minecraft.client.Camera.class,
                net.minecraft.client.renderer.entity.EntityRenderDispatcher.class,
                net.minecraft.client.renderer.entity.FishingHookRenderer.class,
                net.minecraft.client.renderer.LevelRenderer.class,
                net.minecraft.client.renderer.ScreenEffectRenderer.class,
        };
        for (Class<?> c : targets) {
            List<String> merged = new ArrayList<>();
            // getDeclaredMethods lists only methods declared on the class itself, so a handler
            // merged into a superclass does not count for a subclass in this list.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().contains("whitecap$")) merged.add(m.getName());
            }
            String line = c.getSimpleName() + ": " + (merged.isEmpty() ? "NO WHITECAP HANDLERS" : merged);
            Whitecap.LOGGER.info("[WhitecapPhys] mixin audit {}", line);
            if (merged.isEmpty()) verdicts.add("mixin audit FAILED: " + line);
        }
    }

    /**
     * Copies verdicts before iterating because the ships segment can still be adding summaries
     * from the server thread. It resets the config, puts back keyboard input in place of the
     * scripted Steer, and sets state 4 so the switch stops doing anything.
     */
    private void finish(Minecraft mc) {
        Whitecap.LOGGER.info("[WhitecapPhys] ==== VERDICTS ====");
        for (String v : List.copyOf(verdicts)) Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
        Whitecap.LOGGER.info("[WhitecapPhys] probe: {}", PhysicsProbe.describe());
        defaults(WhitecapConfig.get());
        if (mc.player != null) mc.player.input = new KeyboardInput(mc.options);
        current = null;
        state = 4;

        // Leave the world, keeping a weak handle to check later that the
        // level was released.
        if (mc.level != null) {
            // The weak handle is taken before disconnect so the later check looks at the very
            // level that was left.
            leftLevel = new WeakReference<>(mc.level);
            mc.level.disconnect();
            mc.disconnect();
        }
        // Starts the exit countdown that onClientTick runs at the top of each tick.
        quitTimer = 100;
    }

    // ---------------------------------------------------------------- script

    private void buildScript(Sites s) {
        // Without an ocean nothing is queued, not even Home, so state 3 finishes on its next tick.
        if (s.ocean == null) {
            Whitecap.LOGGER.warn("[WhitecapPhys] no ocean found; nothing to test");
            return;
        }
        // The +0.5 centres the start on the block, so x −929 becomes −928.5.
        double ox = s.ocean.getX() + 0.5, oz = s.ocean.getZ() + 0.5;
        // The heading along the primary swell's direction. For a swell moving toward +X, (1, 0)
        // gives yawOf = atan2(−1, 0) = −90°.
        float crestYaw = yawOf((float) primary()[0], (float) primary()[1]);

        // 1 ---- Paddled rides in open water and the surf zone.
        if (want("boat")) {
            // Arguments are name, sites, start x and z, heading, tick budget after mounting, how
            // to drive, whether the server allows flight, and a config tweak applied after
            // defaults.
            script.add(new Ride("boat_open", s, ox, oz, s.openYaw, 600, Drive.PADDLE, true, null));
            if (s.surfZone != null) {
                Ride surf = new Ride("boat_surf", s, s.surfZone.getX() + 0.5, s.surfZone.getZ() + 0.5,
                        s.shoreYaw, 500, Drive.PADDLE, true, null);
                // The rider looks out to the side.
                surf.broadside = true;
                script.add(surf);

                // 2 ---- Drift across the surf zone with and without the
                // surf push; the difference is the push.
                script.add(new Ride("drift_push", s, s.surfZone.getX() + 0.5,
                        s.surfZone.getZ() + 0.5, s.shoreYaw, 300, Drive.DRIFT, true, null));
                // The same drift with surfPush set to 0. Both verdicts report towardBeach, so the
                // difference between the two is how far the push moved the boat.
                script.add(new Ride("drift_nopush", s, s.surfZone.getX() + 0.5,
                        s.surfZone.getZ() + 0.5, s.shoreYaw, 300, Drive.DRIFT, true,
                        c -> c.surfPush = 0f));
            }
            // 3 ---- The same line with visual-only boat physics.
            script.add(new Ride("boat_visual", s, ox, oz, s.openYaw, 400, Drive.PADDLE, true,
                    c -> c.setBoatPhysics(WhitecapConfig.BoatPhysics.VISUAL)));
            // 4 ---- A rough line: bigger waves, same accuracy bar.
            script.add(new Ride("boat_rough", s, ox, oz, s.openYaw, 400, Drive.PADDLE, true,
                    c -> {
                        c.swellHeight = 1.4f;
                        c.surfStrength = 2f;
                    }));
            if (s.surfZone != null) {
                // 5 ---- The surf zone in rough seas.
                script.add(new Ride("boat_surf_rough", s, s.surfZone.getX() + 0.5,
                        s.surfZone.getZ() + 0.5, s.shoreYaw, 400, Drive.PADDLE, true,
                        c -> { c.swellHeight = 1.4f; c.surfStrength = 2f; }));
            }
        }

        // Crest rides against the floating kick, with the server's exemption
        // on and off, starting where the crest run was found.
        double kx = s.crestRun == null ? ox : s.crestRun.getX() + 0.5;
        double kz = s.crestRun == null ? oz : s.crestRun.getZ() + 0.5;
        if (want("kick")) {
            // flightAllowed is false here, so the server's floating check applies, and only the
            // exemption can keep a wave-lifted boat from the kick counter.
            script.add(new Ride("kick", s, kx, kz, crestYaw, 1000, Drive.SURF_CREST, false,
                    c -> {
                        c.swellHeight = 3.0f;
                        c.surfStrength = 2f;
                    }));
            // Same as kick but with the server exemption off, so the floating counter is allowed
            // to climb.
            Ride ruled = new Ride("kick_ruled", s, kx, kz, crestYaw, 1000, Drive.SURF_CREST, false,
                    c -> {
                        c.swellHeight = 3.0f;
                        c.surfStrength = 2f;
                    });
            ruled.exempt = false;
            script.add(ruled);
        }
        if (want("kickneg")) {
            // Identical to kick_ruled but only runs when named explicitly, since want leaves
            // kickneg out by default.
            Ride neg = new Ride("kickneg", s, kx, kz, crestYaw, 1000, Drive.SURF_CREST, false,
                    c -> {
                        c.swellHeight = 3.0f;
                        c.surfStrength = 2f;
                    });
            neg.exempt = false;
            script.add(neg);
        }

        // Server vs client wave height at the same points and instant, in
        // open water and over the surf.
        if (want("parity")) {
            // Arguments after the point are 200 measured ticks, deckY 0 meaning no deck, and no
            // storm.
            script.add(new Parity("parity_open", s, ox, oz, 200, 0, false, null));
            if (s.surfZone != null) {
                Parity surf = new Parity("parity_surf", s, s.surfZone.getX() + 0.5,
                        s.surfZone.getZ() + 0.5, 200, 0, false, c -> c.surfStrength = 2f);
                // seekSurf moves the grid at tick 60 to the strongest surf column nearby before
                // measuring.
                surf.seekSurf = true;
                script.add(surf);
            }
            // The same under a thunderstorm, the second under a plank deck.
            script.add(new Parity("parity_open_storm", s, ox - 30, oz, 200, 0, true,
                    c -> c.swellHeight = 3.0f));
            // deckY sea + 2 lays a 9x9 plank deck two blocks above sea level over the grid, 40
            // blocks east of the ocean point.
            script.add(new Parity("parity_cover_storm", s, ox + 40, oz, 200, s.sea + 2, true,
                    c -> c.swellHeight = 3.0f));
        }

        // The server's own boats, tracked on the server against its field
        // and drawn on the client.
        if (want("serverboats")) {
            // Eight boats in a spiral around the point for 600 ticks. The surf variant uses six
            // boats for 400 ticks.
            script.add(new ServerBoats("serverboats_open", s, ox + 30, oz, 8, 600, false));
            if (s.surfZone != null) {
                script.add(new ServerBoats("serverboats_surf", s, s.surfZone.getX() + 0.5,
                        s.surfZone.getZ() + 0.5, 6, 400, false));
            }
            script.add(new ServerBoats("serverboats_storm", s, ox + 30, oz, 8, 600, true));
        }

        // A crest ride in a thunderstorm.
        if (want("stormride")) {
            Ride ride = new Ride("stormride", s, kx, kz, crestYaw, 1200, Drive.SURF_CREST, false,
                    c -> c.swellHeight = 3.0f);
            ride.storm = true;
            script.add(ride);
        }
        // The storm ride again, with a plank dock laid under the boat once
        // it rises high enough, to see what a landing from there does.
        if (want("drop") || want("fallneg")) {
            // One ride covers both groups and is named fallneg when that group was asked for.
            // dockOnLift 4.6 lays a plank dock under the boat once it rises more than 4.6 blocks
            // above the base.
            Ride drop = new Ride(want("fallneg") ? "fallneg" : "drop_storm", s, kx, kz, crestYaw, 1200,
                    Drive.SURF_CREST, false, c -> c.swellHeight = 3.0f);
            drop.storm = true;
            drop.dockOnLift = 4.6;
            script.add(drop);
        }

        // A storm ride onto the beach.
        if (want("beach") && s.surfZone != null) {
            // The scout only finds the shore and start point. It then puts the real storm ride at
            // the front of the queue.
            script.add(new BeachScout("beach_storm", s, false));
        }

        // Ships, when Sable is loaded.
        if (want("ships")) {
            // When the ships mod is absent, the run records a skipped verdict instead of queuing
            // the segment.
            if (ModList.get().isLoaded("sable")) {
                script.add(new Ships("ships", s));
            } else {
                verdicts.add("ships: SKIPPED, Sable is not loaded (put its jar in run/mods, -Pneoforge_version=21.1.228)");
            }
        }

        // Dropped items and an empty boat bobbing with the water.
        if (want("bob")) script.add(new Bob("bob", s, ox + 20, oz));

        // Fishing: the bobber's lift.
        if (want("fish")) script.add(new Fish("fish", s, ox - 20, oz));

        // Swimming: drawn feet against the drawn wave.
        if (want("swim")) script.add(new Swim("swim", s, ox, oz + 20));

        // Storm: the swell through calm, thunder and rain.
        if (want("storm")) script.add(new Storm("storm", s, ox, oz - 20));

        // A boat over soul sand, with the mod on and off.
        if (want("launch")) {
            script.add(new Launch("launch_on", s, ox + 20, oz + 20, true));
            script.add(new Launch("launch_off", s, ox + 20, oz + 20, false));
        }

        // The water under a plank deck in a storm.
        if (want("deck")) script.add(new Deck("deck", s,
                (int) Math.floor(ox) - 30, (int) Math.floor(oz) + 30));

        // Pausing: the surface drawn behind the menu.
        if (want("pause")) script.add(new Pause("pause", s, ox, oz - 40));

        // Back home to finish.
        script.add(new Home());

        Whitecap.LOGGER.info("[WhitecapPhys] script: {} segments; sites {}", script.size(), s);
    }

    /** Fixed sites in the remote run's world. */
    private static final Sites REMOTE_SITES = new Sites(63,
            new BlockPos(-928, 68, -968), -90f,
            new BlockPos(-832, 68, -872), new BlockPos(-810, 63, -872), 90f,
            new BlockPos(-1072, 63, -1064));

    /** Remote run: sync first, then queue what the server supports. */
    private void buildRemoteScript(Sites s) {
        // Only RemoteSync is queued now. The rest depends on whether the server announces a sea,
        // and is appended later through pendingRemote.
        double ox = s.ocean.getX() + 0.5, oz = s.ocean.getZ() + 0.5;
        float crestYaw = yawOf((float) primary()[0], (float) primary()[1]);

        script.add(new RemoteSync());
        Whitecap.LOGGER.info("[WhitecapPhys] remote script: the rest follows what the server announced; sites {}", s);

        // Receives true when a SeaPayload arrived. The segments it appends run after RemoteSync
        // ends, because state 3 polls the queue again once the sync's end has run.
        pendingRemote = synced -> {
            if (!synced) {
                // No Whitecap on the server: a plain ride, then just stay connected.
                script.add(new Ride("remote_visual", s, ox, oz, s.openYaw, 400,
                        Drive.PADDLE, false, null));
                script.add(new RemoteHold(600));
                return;
            }
            script.add(new RemoteParity("remote_parity_open", s, ox, oz));
            script.add(new RemoteParity("remote_parity_surf",
                    s, s.surfZone.getX() + 0.5, s.surfZone.getZ() + 0.5));
            Ride storm = new Ride("remote_storm", s, s.crestRun.getX() + 0.5,
                    s.crestRun.getZ() + 0.5, crestYaw, 1200, Drive.SURF_CREST, false, null);
            storm.storm = true;
            storm.serverSwell = 3f;
            script.add(storm);
            script.add(new BeachScout("remote_beach", s, true));
            script.add(new RemoteBoats("remote_boats", s, ox + 30, oz));
            script.add(new RemoteChange());
        };
    }

    /** Waits for the server's sea announcement, then queues the rest of the remote run. */
    private final class RemoteSync extends Seg {
        RemoteSync() { super("remote_sync"); }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            // Sets this client's own slider to 2.0, so the verdict can show whether the drawn
            // swell follows the server's announcement or the local slider.
            WhitecapConfig.get().swellHeight = 2f;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Waits for the announcement but gives up after 200 ticks. The first tick with a
            // payload finishes at once, so t tells how long the sync took.
            t++;
            SeaPayloadView v = SeaPayloadView.now();
            if (v == null && t < 200) return false;
            String verdict = String.format(Locale.ROOT,
                    "%s: after %d ticks the server %s; ride mode %s, limits %s, sea drawn swell %.2f surf %.2f"
                            + " (own slider 2.00)",
                    name, t, v == null ? "announced NOTHING (no Whitecap there)" : "announced " + v,
                    RideMode.resolve(), RideMode.limit(),
                    SeaState.params(mc.level, 1f).swellHeight(),
                    SeaState.params(mc.level, 1f).surfStrength());
            verdicts.add(verdict);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", verdict);
            for (String line : WhitecapCommands.status(mc.level)) {
                Whitecap.LOGGER.info("[WhitecapPhys] status: {}", line);
            }
            // Cleared after use, so the rest of the remote run is queued once at most.
            if (pendingRemote != null) pendingRemote.accept(v != null);
            pendingRemote = null;
            return true;
        }
    }

    private final class RemoteChange extends Seg {
        /**
         * −1 means not yet. t is at least 1 by the time any of them is set, so the > 0 tests mean
         * "happened".
         */
        int sentAt = -1, arrivedAt = -1, restoredAt = -1, backAt = -1;

        RemoteChange() { super("remote_change"); }

        /** Change the server's sea, time how long it takes to reach this
         *  client, then put it back. */
        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            SeaPayload p = SeaState.synced();
            float swell = p == null ? Float.NaN : p.sea().swellHeight();
            // Asks the server to raise the sea at tick 20, then waits for it to arrive.
            if (t == 20) {
                command(mc, "wcdev sea 1.4 2.0");
                sentAt = t;
            }
            // Arrival needs both the synced payload's swell to equal the 1.4 sent and the drawn
            // parameters to be above 1. The restore is sent in the same tick, so restoredAt equals
            // arrivedAt.
            if (sentAt > 0 && arrivedAt < 0 && swell == 1.4f
                    && SeaState.params(mc.level, 1f).swellHeight() > 1f) {
                arrivedAt = t;
                command(mc, "wcdev sea 0.7 1.0");
                restoredAt = t;
            }
            // The round trip is done once the payload reports 0.7 again.
            if (restoredAt > 0 && backAt < 0 && swell == 0.7f) backAt = t;
            // Ends when the restore arrives, or after 400 ticks so a server that never answers
            // cannot stall the run.
            return backAt > 0 || t >= 400;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = String.format(Locale.ROOT,
                    "%s: the server's sea moved to swell 1.40 surf 2.00 and reached this client"
                            + " (drawn and ridden) %s; back to 0.70 %s",
                    name, arrivedAt < 0 ? "NEVER" : (arrivedAt - sentAt) + " ticks after the command",
                    backAt < 0 ? "NEVER" : (backAt - restoredAt) + " ticks after");
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
        }
    }

    /** Only checks that the connection stays open. */
    private final class RemoteHold extends Seg {
        private final int ticks;

        RemoteHold(int ticks) {
            super("remote_hold");
            this.ticks = ticks;
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Pre-increment: returns true on the ticks-th call.
            return ++t >= ticks;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = name + ": still connected after " + ticks
                    + " more ticks, ride mode " + RideMode.resolve();
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
        }
    }

    /** What the server announced for this sea, as received. */
    private record SeaPayloadView(SeaPayload p) {
        /**
         * Null while nothing has been synced. RemoteSync uses that to tell whether the server runs
         * Whitecap.
         */
        static SeaPayloadView now() {
            SeaPayload p = SeaState.synced();
            return p == null ? null : new SeaPayloadView(p);
        }
        /**
         * The text that RemoteSync puts into its verdict.
         */
        @Override public String toString() {
            return String.format(Locale.ROOT,
                    "swell %.2f surf %.2f quality %d rain x%.2f thunder x%.2f,"
                            + " exempt %b, server boats %b, ships %b",
                    p.sea().swellHeight(), p.sea().surfStrength(), p.sea().quality(),
                    p.sea().rainSwell(), p.sea().thunderSwell(),
                    p.has(SeaPayload.EXEMPT),
                    p.has(SeaPayload.SERVER_BOATS),
                    p.has(SeaPayload.SHIPS));
        }
    }

    /**
     * Client side of the remote parity check: the client logs an 11x11 grid
     * of wave heights to CSV, and {@code /wcdev parity} has the server log the
     * same grid, to be joined on the instant afterwards.
     */
    private final class RemoteParity extends Seg {
        /**
         * 11 × 11 = 121 points per tick, spaced 0.73 blocks apart. TICKS is passed to the server
         * command as its sampling length.
         */
        private static final int N = 11;
        private static final double STEP = 0.73;
        private static final int TICKS = 200;
        private final Sites s;
        private final double x, z;
        private PrintWriter csv;

        RemoteParity(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            command(mc, "gamemode creative");
            // Yaw 0 and pitch 60 look down on the grid, so the tiles around it are loaded and
            // drawn.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 60",
                    x, s.sea + 6.0, z));
            try {
                csv = new PrintWriter(new File(mc.gameDirectory, "physics/" + name + "_client.csv"));
                csv.println("seconds,x,z,height,base,swell,surf,faded");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Held in place every tick. Otherwise the flying player would drift and the camera
            // distance used for fade would change.
            pin(mc, x, s.sea + 6.0, z, 0f, 60f);
            t++;

            // Grid origin, rounded as the command prints it, so both ends
            // derive the same points.
            double x0 = Math.round((x - STEP * (N - 1) / 2.0 + 0.013) * 1e4) / 1e4;
            double z0 = Math.round((z - STEP * (N - 1) / 2.0 + 0.029) * 1e4) / 1e4;

            // The command goes out at tick 100. The client logs from tick 90 to 340, a window that
            // brackets ticks 100 to 100 + TICKS, so the two CSVs overlap on the instant column.
            if (t == 100) {
                command(mc, String.format(Locale.ROOT, "wcdev parity %.4f %.4f %.4f %d %d %s",
                        x0, z0, STEP, N, TICKS, name));
            }
            if (t < 90) return false;

            ClientLevel level = mc.level;
            double sec = WaveTime.seconds(level, 1f);
            WaveParams sea = SeaState.params(level, 1f);
            TileStore store = WhitecapRenderer.INSTANCE.store();
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            for (int j = 0; j < N; j++) {
                for (int i = 0; i < N; i++) {
                    double px = x0 + i * STEP, pz = z0 + j * STEP;
                    double dx = px - cam.x, dz = pz - cam.z;
                    // Points inside the far-field taper are logged with faded=true, not skipped,
                    // so the join can filter them.
                    boolean faded = WaveModel.fieldFade(
                            (float) Math.sqrt(dx * dx + dz * dz), store.effectiveRadius()) != 1f;
                    // base is read right after surfaceY because the sampler keeps the values of
                    // the last point it sampled. Reading it first would give the previous point's
                    // base.
                    float h = WaveSurface.surfaceY(store, sea, sec, px, pz);
                    csv.printf(Locale.ROOT, "%.4f,%.4f,%.4f,%.6f,%.6f,%.4f,%.4f,%b%n",
                            sec, px, pz, h, WaveSurface.sampler().base(),
                            sea.swellHeight(), sea.surfStrength(), faded);
                }
            }
            return t >= 340;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            csv.close();
            verdicts.add(name + ": client grid logged to physics/" + name
                    + "_client.csv; join it with the server's run-server/physics/server_"
                    + name + ".csv on the instant");
        }
    }

    /** Boats the server spawns, as drawn on this client. */
    private final class RemoteBoats extends Seg {
        private final Sites s;
        private final double x, z;
        private final List<Double> drawnErr = new ArrayList<>(), received = new ArrayList<>(),
                waveLift = new ArrayList<>();

        RemoteBoats(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            command(mc, "gamemode creative");
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 20",
                    x, s.sea + 5.0, z));
        }

        /** Every unridden boat in the box around the spot. */
        @Override
        void frame(Minecraft mc, float pt) {
            // Boats are spawned at tick 20, so the first 140 ticks let them appear and settle
            // before frames are scored.
            if (t < 140) return;
            var box = new AABB(x - 40, s.sea - 4, z - 40,
                    x + 40, s.sea + 10, z + 40);
            // Only unridden boats in an 80 × 14 × 80 box around the spot, so the player's own
            // vehicle is never counted.
            for (Boat boat : mc.level.getEntitiesOfClass(Boat.class, box, b -> !b.isVehicle())) {
                Vec3 p = boat.getPosition(pt);
                float wave = WaveSurface.surfaceY(mc.level, pt, p.x, p.z);
                if (Float.isNaN(wave)) continue;
                double base = WaveSurface.sampler().base();
                // The hull error uses the drawn bob offset. received is the physical lift the
                // client got from the server, and waveLift is the wave's own lift, so the verdict
                // can set the two side by side.
                drawnErr.add(Math.abs(p.y + EntityBob.offset(boat, pt)
                        + DRAFT - wave));
                received.add(p.y + DRAFT - base);
                waveLift.add(wave - base);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, s.sea + 5.0, z, -90f, 20f);
            t++;
            // The schedule: spawn boats at 20, start server tracking at 40, take a screenshot at
            // 250, end at 640.
            if (t == 20) command(mc, "wcdev boats 8");
            if (t == 40) command(mc, "wcdev track " + name);
            if (t == 250) shot(mc, name);
            return t >= 640;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // Stops the server tracking, then removes everything the dev commands tagged wcdev.
            command(mc, "wcdev stop");
            command(mc, "kill @e[tag=wcdev]");
            String v = String.format(Locale.ROOT,
                    "%s: client: drawn hull vs drawn wave |err| p50 %.3f p95 %.3f (n %d),"
                            + " lift received as physics p50 %.3f p95 %.3f against the wave's"
                            + " p50 %.3f p95 %.3f; the server's own tracking is its [WhitecapServer] line",
                    name, pct(drawnErr, 50), pct(drawnErr, 95), drawnErr.size(),
                    pct(received, 50), pct(received, 95),
                    pct(waveLift, 50), pct(waveLift, 95));
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
        }
    }

    // ------------------------------------------------------------ base class

    private abstract class Seg {
        final String name;
        int t;

        Seg(String name) {
            this.name = name;
        }

        /**
         * Every hook but tick does nothing by default, so a segment overrides only the stages it
         * needs.
         */
        void begin(Minecraft mc, MinecraftServer server) { }
        void pre(Minecraft mc) { }
        void frame(Minecraft mc, float partialTick) { }
        abstract boolean tick(Minecraft mc, MinecraftServer server);
        void end(Minecraft mc, MinecraftServer server) { }

        /** The client left the world under us: record it. */
        void disconnected(Minecraft mc) {
            verdicts.add(name + ": DISCONNECTED unexpectedly at tick " + t);
        }
    }

    // ---------------------------------------------------------------- rides

    private final class Ride extends Seg {
        /**
         * A boat ride. begin spawns a boat and mounts the player, or summons one by command on a
         * remote server. tick waits for the mount, then scores every tick against the wave and
         * writes a CSV row. pre steers, frame scores the drawn hull, and end writes the verdict
         * and cleans up.
         */
        final Sites s;
        final double x, z;
        /**
         * Not final: PADDLE turns it by 180° when the boat runs aground.
         */
        float yaw;
        final Drive drive;
        final boolean flightAllowed;
        final int ticks;
        final Consumer<WhitecapConfig> tweak;
        boolean mounted;
        /**
         * mountWait counts ticks spent waiting for the mount. stalled counts consecutive slow
         * ticks while paddling.
         */
        int mountWait, stalled;
        PrintWriter csv;

        // Client-side accumulators.
        final List<Double> err = new ArrayList<>(), vanillaErr = new ArrayList<>();
        /**
         * The last eight client Y values, newest at index 0. The server gap is measured to the
         * closest of them, so up to eight ticks of lag between the two threads is not counted as
         * error.
         */
        final double[] clientY = new double[8];
        int airTicks, snaps, maxFloatCount, frames, wetFrames;
        int overKickTicks;
        double maxLift, maxServerGap, maxClimb;
        /**
         * The previous tick's status. An IN_AIR followed by IN_WATER counts as one landing snap.
         */
        Boat.Status lastStatus;
        /** Server-reported values, sampled by an async task. */
        volatile double serverY = Double.NaN;
        volatile boolean serverFloating;
        volatile int serverFloatCount;
        /**
         * Per-kind screenshot counts, capped in shots at 2 crest, 1 trough and 3 surf shots.
         */
        int shotsCrest, shotsTrough, shotsSurf;

        /** {@link PhysicsProbe#clamped} when the ride began, so the verdict
         *  counts only this ride's clamps. */
        int clampsAtStart;

        /** {@link PhysicsProbe#levelHook} when the ride began, likewise. */
        int hooksAtStart;

        /**
         * Boat positions at mounting and on the last tick, used by towardBeach.
         */
        double startX, startZ, endX, endZ;
        final List<Double> tilt = new ArrayList<>();
        /** Drawn hull vs drawn wave, per frame. */
        final List<Double> drawn = new ArrayList<>();
        /**
         * Turns the rider's view 80° off the boat's heading. The boat itself keeps its heading.
         */
        boolean broadside;
        boolean storm;

        /** Whether the server exempts wave-lifted boats from its floating check. */
        boolean exempt = true;

        /** Sea the remote server is set to for this ride; NaN leaves it alone. */
        float serverSwell = Float.NaN, serverSurf = 1f;
        /**
         * Limits the remote mount command to 15 attempts.
         */
        int remoteMountTries;

        /** Lift above base at which a plank dock is laid under the boat; NaN for none. */
        double dockOnLift = Double.NaN;
        /**
         * Null until the dock is laid. A non-null value also stops any second dock.
         */
        volatile BlockPos dockAt;
        /**
         * Ticks the boat spent ON_LAND within 5 blocks of the dock centre.
         */
        int dockTicks;
        /**
         * Highest the boat got above the top face of the dock, one block above dockAt.
         */
        double overDock = Double.NEGATIVE_INFINITY;
        /** The boat already ridden when the ride began, so it is not taken as this ride's mount. */
        int staleBoat = -1;

        // Read from the server: fall distances, health, and whether the
        // boat went missing.
        volatile float serverBoatFall, serverPlayerFall, serverHealth = Float.NaN;
        /**
         * Set on the server thread when the rider's vehicle is no longer a boat. The verdict
         * reports it as a lost or broken boat.
         */
        volatile boolean serverBoatGone;
        float maxBoatFall, maxPlayerFall;
        /**
         * minHealth starts at MAX_VALUE, so the verdict prints NaN when no health was ever read.
         */
        float startHealth = Float.NaN, minHealth = Float.MAX_VALUE;
        int underTicks, landTicks;
        /**
         * Largest wave lift above the base over measured ticks.
         */
        double maxWaveLift;
        /** Measured ticks, and consecutive ticks with water under the boat. */
        int settledTicks, onWater;

        Ride(String name, Sites s, double x, double z, float yaw, int ticks, Drive drive,
             boolean flightAllowed, Consumer<WhitecapConfig> tweak) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
            this.yaw = yaw;
            this.ticks = ticks;
            this.drive = drive;
            this.flightAllowed = flightAllowed;
            this.tweak = tweak;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            // The config is reset, then the ride's tweak is applied, so a tweak from an earlier
            // segment never carries over.
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            if (tweak != null) tweak.accept(cfg);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Remembers the boat already under the player, so tick does not take it for this
            // ride's new mount.
            if (mc.player.getVehicle() != null) staleBoat = mc.player.getVehicle().getId();
            mc.player.getAbilities().flying = false;
            // Moves the client player at once. The server teleport below follows on its own
            // thread.
            mc.player.setPos(x, s.sea + 0.5, z);

            // Baselines for counters that PhysicsProbe keeps across the whole run, so the verdict
            // reports only this ride's share.
            clampsAtStart = PhysicsProbe.clamped;
            hooksAtStart = PhysicsProbe.levelHook;
            try {
                csv = new PrintWriter(new File(mc.gameDirectory, "physics/" + name + ".csv"));
                csv.println("tick,clientY,serverY,base,wave,level,err,lift,surf,status,"
                        + "serverFloating,floatCount,serverBoatFall,serverPlayerFall,health");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Remote: the wcdev commands go out only when the server announced a sea. The boat is
            // summoned 0.4 below sea level, and tick mounts it by command.
            if (server == null) {
                // Only a server running Whitecap knows the wcdev commands.
                boolean whitecap = SeaState.synced() != null;
                if (whitecap) {
                    // Concatenating the boolean sends "wcdev exempt true" or "wcdev exempt false".
                    command(mc, "wcdev exempt " + exempt);
                    if (!Float.isNaN(serverSwell)) {
                        command(mc, "wcdev sea " + serverSwell + " " + serverSurf);
                    }
                    command(mc, "wcdev track " + name);
                }
                if (storm) command(mc, "weather thunder 1000000");
                command(mc, "gamemode survival");
                command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f 15",
                        x, s.sea + 0.5, z, yaw));
                command(mc, String.format(Locale.ROOT, "summon minecraft:boat %.2f %.2f %.2f {Rotation:[%.1ff,0f]}",
                        x, s.sea - 0.4, z, yaw));
                return;
            }
            // Local: the flight rule, the exemption and the weather are set, then the player is
            // teleported and put in a new boat, all in one server task.
            server.execute(() -> {
                server.setFlightAllowed(flightAllowed);
                PhysicsProbe.flightDisallowed = !flightAllowed;
                WaveServer.INSTANCE.config().exemptWaveBoats = exempt;
                // Arguments are clear time 0, a long weather time, raining and thundering, which
                // starts a thunderstorm.
                if (storm) server.overworld().setWeatherParameters(0, 1_000_000, true, true);
                ServerPlayer sp = player(server);
                if (sp == null) return;
                ServerLevel ow = server.overworld();
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
                sp.teleportTo(ow, x, s.sea + 0.5, z, yaw, 15f);
                Boat boat = EntityType.BOAT.create(ow);
                if (boat == null) return;
                boat.moveTo(x, s.sea - 0.4, z, yaw, 0f);
                ow.addFreshEntity(boat);
                // The true argument forces the mount.
                sp.startRiding(boat, true);
            });
        }

        @Override
        void pre(Minecraft mc) {
            // Does nothing until tick has seen the mount. The pattern binds the current vehicle as
            // b.
            if (!(mounted && mc.player.getVehicle() instanceof Boat b)) return;
            if (drive == Drive.BEACH) {
                b.setYRot(yaw);
                mc.player.input = Steer.forward();
            } else if (drive == Drive.PADDLE) {
                // Forward always; when the boat stops moving we are aground:
                // turn round rather than sit out the timer against the sand.
                stalled = (t > 20 && b.getDeltaMovement().horizontalDistanceSqr() < 0.0025) ? stalled + 1 : 0;
                if (stalled > 5) {
                    yaw += 180f;
                    stalled = 0;
                    Whitecap.LOGGER.info("[WhitecapPhys] {}: aground, turning round", name);
                }
                b.setYRot(yaw);
                mc.player.input = Steer.forward();
            } else if (drive == Drive.DRIFT) {
                mc.player.input = Steer.none();
            } else {
                b.setYRot(yaw);
                double sec = WaveTime.seconds(mc.level, 1f);
                double[] pr = primary();
                // Phase along the primary swell, in wavelengths; chase the
                // point a quarter wave on with a bounded speed offset.
                double ph = (b.getX() * pr[0] + b.getZ() * pr[1] - pr[3] * sec) / pr[2];
                double d = 0.25 - (ph - Math.floor(ph));
                d -= Math.floor(d + 0.5);
                // The correction is proportional to how far behind the target the boat is, clamped
                // to −0.10…0.15 blocks per tick. With a 20-block wavelength and d = 0.15, 0.15 ×
                // 20 × 0.05 = 0.15, which sits at the upper clamp, giving sp = (0.228 + 0.15) /
                // 0.9 ≈ 0.42.
                double off = Math.max(-0.10, Math.min(0.15, d * pr[2] * 0.05));
                double sp = (CREST_SPEED + off) / 0.9;
                b.setDeltaMovement(pr[0] * sp, b.getDeltaMovement().y, pr[1] * sp);
                mc.player.input = Steer.none();
            }
            // The rider's own view. Boat yaw was set above for every drive except DRIFT.
            mc.player.setYRot(broadside ? yaw + 80f : yaw);
            mc.player.setXRot(15f);
        }

        @Override
        void frame(Minecraft mc, float partialTick) {
            // Counts every mounted frame and every frame with the camera in water fog. From ride
            // tick 40 it also records how far the drawn hull, bob offset and draft included, is
            // from the drawn wave.
            if (!(mounted && mc.player.getVehicle() instanceof Boat boat)) return;
            frames++;
            if (mc.gameRenderer.getMainCamera().getFluidInCamera() == FogType.WATER) {
                wetFrames++;
            }
            if (t < 40) return;
            Vec3 p = boat.getPosition(partialTick);
            float wave = WaveSurface.surfaceY(mc.level, partialTick, p.x, p.z);
            if (Float.isNaN(wave)) return;
            drawn.add(Math.abs(p.y + EntityBob.offset(boat, partialTick)
                    + DRAFT - wave));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            if (!mounted) {
                // On a remote server mount the summoned boat by command,
                // every ten ticks for a while.
                if (server == null && mountWait % 10 == 5 && remoteMountTries++ < 15) {
                    command(mc, "ride @s mount @e[type=minecraft:boat,sort=nearest,limit=1,distance=..4]");
                }
                Entity vehicle = mc.player.getVehicle();
                // Any boat but the stale one counts. t restarts at 0 so the tick budget is
                // measured from the mount.
                if (vehicle instanceof Boat b0 && b0.getId() != staleBoat) {
                    mounted = true;
                    t = 0;
                    Whitecap.LOGGER.info("[WhitecapPhys] {}: flight allowed {}, floating checked {}, mode {}, limits {}, server sea {}",
                            name, flightAllowed, RideMode.floatingChecked(),
                            RideMode.resolve(), RideMode.limit(), SeaState.synced());
                    startX = b0.getX();
                    startZ = b0.getZ();
                } else if (++mountWait > 200) {
                    verdicts.add(name + ": never got into the boat");
                    return true;
                }
                return false;
            }
            // The rider left the boat, for example because the boat broke, so the ride ends early
            // with a verdict.
            if (!(mc.player.getVehicle() instanceof Boat boat)) {
                verdicts.add(name + ": lost the boat at tick " + t);
                return true;
            }

            t++;
            // The server task runs later on its own thread, so the server-side fields read below
            // may come from an earlier tick. Remote runs read health from the client player
            // instead.
            if (server != null) sampleServer(server); else serverHealth = mc.player.getHealth();
            ClientLevel level = mc.level;
            double sec = WaveTime.seconds(level, 1f);
            WaveParams sea = SeaState.params(level, 1f);
            TileStore store = WhitecapRenderer.INSTANCE.store();
            // base and surfPart are read right after this sample, because the sampler keeps the
            // last point's values.
            float wave = WaveSurface.surfaceY(store, sea, sec, boat.getX(), boat.getZ());
            double base = WaveSurface.sampler().base();
            double surf = WaveSurface.sampler().surfPart();
            Boat.Status status = status(boat);

            // Scored only after 40 ticks over water, and in a storm only
            // once the thunder is fully up.
            boolean settled = !storm || level.getThunderLevel(1f) > 0.999f;
            // A NaN wave means no water under the boat, which resets the run of water ticks.
            onWater = Float.isNaN(wave) ? 0 : onWater + 1;
            boolean measured = onWater > 40 && settled;
            if (measured) {
                settledTicks++;
                if (status == Boat.Status.IN_AIR) airTicks++;
                if (status == Boat.Status.UNDER_WATER || status == Boat.Status.UNDER_FLOWING_WATER) {
                    underTicks++;
                }
                // Counted only on measured ticks, so the first splashdown after mounting does not
                // count as a snap.
                if (lastStatus == Boat.Status.IN_AIR && status == Boat.Status.IN_WATER) snaps++;
            }
            lastStatus = status;
            // Consecutive ON_LAND ticks. BEACH rides end once this reaches 40.
            landTicks = status == Boat.Status.ON_LAND ? landTicks + 1 : 0;

            // Lay the dock under the boat the first time it rises past dockOnLift.
            if (!Double.isNaN(dockOnLift) && dockAt == null && measured && !Float.isNaN(wave)) {
                double lift = boat.getY() + DRAFT - base;
                if (lift > dockOnLift) {
                    // The dock sits at sea level under the boat's block, and dock fills 9 × 9
                    // around it. The lambda captures this local position, not the field.
                    BlockPos at = new BlockPos(Mth.floor(boat.getX()), s.sea, Mth.floor(boat.getZ()));
                    dockAt = at;
                    server.execute(() -> dock(server.overworld(), at, Blocks.OAK_PLANKS.defaultBlockState()));
                    Whitecap.LOGGER.info("[WhitecapPhys] {}: {} blocks up, a dock is laid under the boat at {}",
                            name, String.format(Locale.ROOT, "%.2f", lift), at);
                }
            }
            // Within 5 blocks of the dock centre, the height above the deck's top face is tracked
            // and ticks spent resting on it are counted.
            if (dockAt != null && Math.abs(boat.getX() - dockAt.getX() - 0.5) <= 5
                    && Math.abs(boat.getZ() - dockAt.getZ() - 0.5) <= 5) {
                overDock = Math.max(overDock, boat.getY() - (dockAt.getY() + 1));
                if (status == Boat.Status.ON_LAND) dockTicks++;
            }

            // Local copy of the volatile, so the first-seen and minimum values use the same
            // reading.
            float hp = serverHealth;
            if (!Float.isNaN(hp)) {
                if (Float.isNaN(startHealth)) startHealth = hp;
                minHealth = Math.min(minHealth, hp);
            }
            maxBoatFall = Math.max(maxBoatFall, serverBoatFall);
            maxPlayerFall = Math.max(maxPlayerFall, serverPlayerFall);

            // Moves every entry one place toward the end, dropping the oldest, then stores this
            // tick's Y at the front.
            System.arraycopy(clientY, 0, clientY, 1, clientY.length - 1);
            clientY[0] = boat.getY();
            endX = boat.getX();
            endZ = boat.getZ();
            double sy = serverY;
            // Only the smallest distance to any of the last eight client Ys counts, so a server
            // value that matches a recent client value gives a gap near zero.
            if (!Double.isNaN(sy) && measured) {
                double gap = Double.MAX_VALUE;
                for (double c : clientY) gap = Math.min(gap, Math.abs(sy - c));
                maxServerGap = Math.max(maxServerGap, gap);
            }
            maxFloatCount = Math.max(maxFloatCount, serverFloatCount);

            Quaternionf q = BoatTilt.INSTANCE.rotation(boat, 1f);
            // Tilt angle is 2·acos(|w|) of the rotation quaternion. Clamping to 1 keeps rounding
            // from producing NaN, and a null rotation counts as 0°. For w = 0.9962, acos ≈ 0.0872
            // rad, giving about 10°.
            if (onWater > 40) tilt.add(q == null ? 0.0 : Math.toDegrees(2.0 * Math.acos(Math.min(1.0, Math.abs(q.w)))));

            double lvl = Double.NaN, e = Double.NaN, lift = Double.NaN;
            if (!Float.isNaN(wave)) {
                lift = boat.getY() + DRAFT - base;
                // The expected level is the base plus the wave's lift, but never more than the
                // lift allowed for the current ride limit. err is the hull's distance from that
                // level, while vanillaErr is the whole wave lift that a boat left on the base
                // plane would miss.
                double target = WaveBuoyancy.targetLift(base, RideMode.limit());
                lvl = base + Math.min(wave - base, target);
                e = boat.getY() + DRAFT - lvl;
                if (measured) {
                    maxWaveLift = Math.max(maxWaveLift, wave - base);
                    err.add(Math.abs(e));
                    vanillaErr.add(wave - base);
                    maxLift = Math.max(maxLift, lift);
                    maxClimb = Math.max(maxClimb, boat.getDeltaMovement().y);
                    // Lift at which the kick rule applies, measured from the
                    // block the base lies in.
                    double kickRule = 1.9781250000000001 - (base - Math.floor(base));
                    if (lift >= kickRule) overKickTicks++;
                }
                // Screenshots are considered on every tick with water, measured or not.
                shots(mc, wave - base, surf);
            }
            // One row per mounted tick. Values that need water are written as NaN when there is
            // none.
            csv.printf(Locale.ROOT, "%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%s,%b,%d,%.3f,%.3f,%.1f%n",
                    t, boat.getY(), sy, base, wave, lvl, e, lift, surf, status,
                    serverFloating, serverFloatCount, serverBoatFall, serverPlayerFall, hp);
            // The tick budget always ends the ride. BEACH rides also end after 40 straight ticks
            // on land.
            return t >= ticks || (drive == Drive.BEACH && landTicks >= 40);
        }

        /** Crest / trough / surf photographs, spread across the ride. */
        private void shots(Minecraft mc, double waveLift, double surf) {
            // Nothing before tick 60. The else-if chain allows at most one screenshot per tick,
            // with crests checked first, and every 200th tick gets a plain one if nothing else was
            // taken.
            if (t < 60) return;
            float swell = SeaState.current().swellHeight();
            if (shotsCrest < 2 && waveLift > swell * 0.80 && t % 5 == 0) {
                shot(mc, name + "_crest" + shotsCrest++);
            } else if (shotsTrough < 1 && waveLift < 0.05 && surf < 0.02) {
                shot(mc, name + "_trough" + shotsTrough++);
            } else if (shotsSurf < 3 && surf > 0.2 && t % 7 == 0) {
                shot(mc, name + "_surf" + shotsSurf++);
            } else if (t % 200 == 0) {
                shot(mc, name + "_t" + t);
            }
        }

        /** Fills the 9x9 square centred on {@code at} with {@code state}. */
        private static void dock(ServerLevel ow, BlockPos at, BlockState state) {
            for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
                ow.setBlock(at.offset(dx, 0, dz), state, 3);
            }
        }

        private double towardBeach() {
            // The displacement is projected onto the beach direction. For shoreYaw 90 the unit
            // vector is (−1, 0), so ending 3 blocks further toward −X gives +3.
            double r = Math.toRadians(s.shoreYaw); // unit vector toward the beach: (-sin, +cos)
            return (endX - startX) * -Math.sin(r) + (endZ - startZ) * Math.cos(r);
        }

        /** Samples the server's view of the rider and the boat, on the server thread. */
        private void sampleServer(MinecraftServer server) {
            // Posts the read as a task on the server thread, whose fields are volatile. The read
            // sets serverBoatGone and skips the boat values when the rider has no boat.
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                serverPlayerFall = sp.fallDistance;
                serverHealth = sp.getHealth();
                Entity vehicle = sp.getVehicle();
                if (!(vehicle instanceof Boat b)) {
                    serverBoatGone = true;
                    return;
                }
                serverBoatFall = b.fallDistance;
                serverY = b.getY();
                // Counted as floating when every block in the boat's box, grown by 1/16 and
                // stretched 0.55 down, is air.
                serverFloating = b.level().getBlockStates(b.getBoundingBox()
                        .inflate(0.0625).expandTowards(0, -0.55, 0)).allMatch(BlockBehaviour.BlockStateBase::isAir);
                try {
                    serverFloatCount = FLOAT_COUNT.getInt(sp.connection);
                } catch (IllegalAccessException ex) {
                    serverFloatCount = -1;
                }
            });
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            csv.close();
            // pct at 100 gives the maximum. Clamps and hooks are counted from the baselines taken
            // in begin.
            String v = String.format(Locale.ROOT,
                    "%s: %d ticks, tracking |err| p50 %.3f p95 %.3f max %.3f (vanilla would be off by the wave: p50 %.3f p95 %.3f); max lift %.3f, fastest climb %.3f/tick, ticks over the kick rule %d, ceiling clamps %d; IN_AIR ticks %d, landing snaps %d; server-vs-client Y max gap %.4f; server floating counter max %d; rider frames underwater %d of %d; tilt deg p50 %.1f p95 %.1f max %.1f; drawn hull vs drawn wave |err| p50 %.3f p95 %.3f; physics hooks %d; moved %.2f toward the beach; connected",
                    name, t, pct(err, 50), pct(err, 95), pct(err, 100),
                    pct(vanillaErr, 50), pct(vanillaErr, 95),
                    maxLift, maxClimb, overKickTicks, PhysicsProbe.clamped - clampsAtStart,
                    airTicks, snaps, maxServerGap, maxFloatCount, wetFrames, frames,
                    pct(tilt, 50), pct(tilt, 95), pct(tilt, 100),
                    pct(drawn, 50), pct(drawn, 95),
                    PhysicsProbe.levelHook - hooksAtStart, towardBeach());
            if (!Double.isNaN(dockOnLift)) {
                // Reports the dock only for rides that were given a dockOnLift height.
                v += dockAt == null
                        ? "; the boat never got high enough for the dock"
                        : String.format(Locale.ROOT,
                        "; dock laid under it: the boat was at most %.2f over the deck"
                                + " and sat on it %d ticks", overDock, dockTicks);
            }
            // Storm and beach rides also report fall distances, health, buried ticks and whether
            // the boat survived, or whether a beach ride reached land.
            if (storm || drive == Drive.BEACH) {
                v += String.format(Locale.ROOT,
                        "; %s: measured over %d settled ticks, wave lift max %.3f;"
                                + " server: boat fall max %.3f, rider fall max %.3f,"
                                + " health %.1f -> min %.1f; buried (under water) ticks %d; %s",
                        storm ? "thunderstorm" : "fair", settledTicks, maxWaveLift,
                        maxBoatFall, maxPlayerFall, startHealth,
                        minHealth == Float.MAX_VALUE ? Float.NaN : minHealth,
                        underTicks,
                        drive == Drive.BEACH ? (landTicks >= 40
                                ? "ASHORE, boat " + (serverBoatGone ? "BROKEN" : "intact")
                                : "never got ashore in " + t + " ticks")
                        : "boat " + (serverBoatGone ? "LOST" : "intact"));
            }
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            mc.player.input = Steer.none();
            // Copied so the server cleanup task below captures the position laid during this ride.
            BlockPos laidDock = dockAt;
            // Remote cleanup by command. The wcdev settings are reset only where the server knows
            // those commands, and the boat is removed by killing boats within 8 blocks.
            if (server == null) {
                // Undo the wcdev settings only on a server running Whitecap.
                if (SeaState.synced() != null) {
                    command(mc, "wcdev stop");
                    command(mc, "wcdev exempt true");
                    command(mc, "wcdev sea 0.7 1.0");
                }
                command(mc, "ride @s dismount");
                command(mc, "kill @e[type=minecraft:boat,distance=..8]");
                if (storm) command(mc, "weather clear 1000000");
                command(mc, "gamemode creative");
                return;
            }
            // Local cleanup puts back flight and the exemption, clears the storm and the dock,
            // then dismounts the player, discards the boat and lets the player fly.
            server.execute(() -> {
                server.setFlightAllowed(true);
                PhysicsProbe.flightDisallowed = false;
                WaveServer.INSTANCE.config().exemptWaveBoats = true;
                if (storm) server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                if (laidDock != null) dock(server.overworld(), laidDock, Blocks.AIR.defaultBlockState());
                ServerPlayer sp = player(server);
                if (sp == null) return;
                Entity boat = sp.getVehicle();
                sp.stopRiding();
                if (boat != null) boat.discard();
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
            });
        }

        @Override
        void disconnected(Minecraft mc) {
            // csv is null when begin failed before opening it.
            if (csv != null) csv.close();
            String v = String.format(Locale.ROOT,
                    "%s: KICKED at ride tick %d (server floating counter was %d, max lift %.3f, ticks over the kick rule %d)",
                    name, t, maxFloatCount, maxLift, overKickTicks);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
        }
    }

    // ------------------------------------------------------------- bobbers

    /**
     * Dropped items and an empty boat: the drawn bob against the drawn wave.
     * Items deeper than the top water block are counted, not scored.
     */
    private final class Bob extends Seg {
        final Sites s;
        final double x, z;
        /**
         * Entity ids are added by the spawn task on the server thread. The client then looks up
         * the same ids in its own level.
         */
        final List<Integer> ids = new ArrayList<>();
        final List<Double> itemErr = new ArrayList<>(), boatErr = new ArrayList<>(), lifts = new ArrayList<>();
        int shotsTaken, itemDeep;

        Bob(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, x - 7, s.sea + 2.5, z, -90f, 18f);
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                // Spread out so each item sits at a different point of the wave.
                ItemStack[] stacks = {
                        new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.COD),
                        new ItemStack(Items.OAK_LOG), new ItemStack(Items.PUMPKIN),
                        new ItemStack(Items.CHEST)
                };
                for (int i = 0; i < stacks.length; i++) {
                    // Five items 0.9 apart in x and 1 apart in z, placed 0.1 below the plane
                    // Launch uses. For sea 63 that is 62.889 − 0.1 = 62.789.
                    ItemEntity it = new ItemEntity(ow, x - 1.5 + i * 0.9,
                            s.sea - 1 + 8.0 / 9.0 - 0.1, z - 2 + i, stacks[i]);
                    // Unlimited lifetime and zero speed keep the items in place and present for
                    // the whole segment.
                    it.setUnlimitedLifetime();
                    it.setDeltaMovement(Vec3.ZERO);
                    ow.addFreshEntity(it);
                    ids.add(it.getId());
                }
                // An empty boat, reported apart from the items.
                Boat boat = EntityType.BOAT.create(ow);
                if (boat != null) {
                    boat.moveTo(x + 1.5, s.sea - 0.4, z + 2.5, 30f, 0f);
                    ow.addFreshEntity(boat);
                    ids.add(boat.getId());
                }
            });
        }

        @Override
        void frame(Minecraft mc, float pt) {
            // Frames before tick 80 are skipped while the entities spawn and settle.
            if (t < 80) return;
            for (int id : ids) {
                Entity e = mc.level.getEntity(id);
                if (e == null) continue;
                Vec3 p = e.getPosition(pt);
                double off = EntityBob.offset(e, pt);
                float wave = WaveSurface.surfaceY(mc.level, pt, p.x, p.z);
                if (Float.isNaN(wave)) continue;
                double base = WaveSurface.sampler().base();
                double lift = wave - base;
                // The boat is scored by hull position against the wave. Items are scored by their
                // drawn bob offset against the wave's lift, but only while within a block of the
                // base. Deeper ones are only counted.
                if (e instanceof Boat) boatErr.add(Math.abs(p.y + off + DRAFT - wave));
                else if (p.y >= base - 1.0) itemErr.add(Math.abs(off - lift));
                else itemDeep++;
                lifts.add(lift);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x - 7, s.sea + 2.5, z, -90f, 18f);
            t++;
            // Screenshots at ticks 135, 180, 225 and 270: at or after 100, on multiples of 45,
            // four at most.
            if (t >= 100 && shotsTaken < 4 && t % 45 == 0) shot(mc, name + "_" + shotsTaken++);
            return t >= 300;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = String.format(Locale.ROOT,
                    "%s: items in the top block |drawn lift - wave lift| p50 %.4f p95 %.4f (n %d, %d item-frames deeper); empty boat, drawn hull vs drawn wave |err| p50 %.4f p95 %.4f (n %d); wave lift p50 %.3f max %.3f",
                    name, pct(itemErr, 50), pct(itemErr, 95), itemErr.size(), itemDeep,
                    pct(boatErr, 50), pct(boatErr, 95), boatErr.size(),
                    pct(lifts, 50), pct(lifts, 100));
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            // Removes the spawned entities by id on the server.
            server.execute(() -> {
                for (int id : ids) {
                    Entity e = server.overworld().getEntity(id);
                    if (e != null) e.discard();
                }
            });
        }
    }

    /** Fishing: the bobber's drawn lift. */
    private final class Fish extends Seg {
        final Sites s;
        final double x, z;
        int shotsTaken;
        final List<Double> lifts = new ArrayList<>();

        Fish(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Stands the player 1.2 above sea level, looking 30° down toward the water.
            teleport(server, x, s.sea + 1.2, z, -90f, 30f);
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp != null) sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
            });
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, s.sea + 1.2, z, -90f, 30f);
            t++;
            // Casts once, from the client, at tick 30.
            if (t == 30) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            FishingHook hook = mc.player.fishing;
            // The offset is recorded only after tick 120, once the cast bobber has landed.
            // Screenshots follow at ticks 160, 200 and 240.
            if (hook != null && t > 120) {
                lifts.add(EntityBob.offset(hook, 1f));
                if (shotsTaken < 3 && t % 40 == 0) shot(mc, name + "_" + shotsTaken++);
            }
            return t >= 300;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = String.format(Locale.ROOT,
                    "%s: float drawn lift p50 %.3f max %.3f over %d ticks; line corrections %d",
                    name, pct(lifts, 50), pct(lifts, 100), lifts.size(), PhysicsProbe.lineFixed);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            // Using the rod again reels the line in if it is still out.
            if (mc.player.fishing != null) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp != null) sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            });
        }
    }

    // -------------------------------------------------------------- swimming

    /**
     * Swimming: the player's drawn feet against the drawn wave, beside
     * vanilla's feet against the base plane.
     */
    private final class Swim extends Seg {
        final Sites s;
        final double x, z;
        final List<Double> drawnErr = new ArrayList<>(), vanillaRel = new ArrayList<>(), drawnRel = new ArrayList<>();
        int shotsCrest, shotsTrough;

        Swim(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                sp.setGameMode(GameType.SURVIVAL);
                // Puts the player 0.8 below sea level in survival, so they really swim.
                sp.teleportTo(server.overworld(), x, s.sea - 0.8, z, 0f, 20f);
            });
            mc.player.getAbilities().flying = false;
        }

        @Override
        void pre(Minecraft mc) {
            // Holds jump and nothing else each tick, keeping the player treading at the surface.
            mc.player.input = Steer.tread();
            mc.player.setYRot(0f);
            mc.player.setXRot(20f);
        }

        @Override
        void frame(Minecraft mc, float pt) {
            if (t < 60) return;
            Vec3 p = mc.player.getPosition(pt);
            float wave = WaveSurface.surfaceY(mc.level, pt, p.x, p.z);
            if (Float.isNaN(wave)) return;
            double base = WaveSurface.sampler().base();
            double off = EntityBob.offset(mc.player, pt);
            // vanillaRel is the feet against the flat base. drawnRel is the drawn feet against the
            // drawn wave. Their difference reduces to the bob offset minus the wave lift.
            vanillaRel.add(p.y - base);
            drawnRel.add(p.y + off - wave);
            drawnErr.add(Math.abs((p.y + off - wave) - (p.y - base)));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // From tick 81, up to two crest shots and one trough shot are taken.
            if (t > 80) {
                float wave = WaveSurface.surfaceY(mc.level, 1f, mc.player.getX(), mc.player.getZ());
                if (!Float.isNaN(wave)) {
                    double lift = wave - WaveSurface.sampler().base();
                    float swell = SeaState.current().swellHeight();
                    if (shotsCrest < 2 && lift > swell * 0.80 && t % 5 == 0) {
                        shot(mc, name + "_crest" + shotsCrest++);
                    } else if (shotsTrough < 1 && lift < 0.05) {
                        shot(mc, name + "_trough" + shotsTrough++);
                    }
                }
            }
            return t >= 400;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // Magnitudes of the signed heights, so the percentiles measure distance from the
            // surface.
            List<Double> absV = abs(vanillaRel), absD = abs(drawnRel);
            String v = String.format(Locale.ROOT,
                    "%s: drawn-feet-to-wave vs vanilla feet-to-plane: |diff| p50 %.4f p95 %.4f (n %d); vanilla |feet-plane| p50 %.3f p95 %.3f, drawn |feet-wave| p50 %.3f p95 %.3f; underwater frames n/a (camera lifted)",
                    name, pct(drawnErr, 50), pct(drawnErr, 95), drawnErr.size(),
                    pct(absV, 50), pct(absV, 95), pct(absD, 50), pct(absD, 95));
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            mc.player.input = Steer.none();
            server.execute(() -> {
                ServerPlayer sp = player(server);
                // Puts back creative, since begin switched the player to survival.
                if (sp != null) sp.setGameMode(GameType.CREATIVE);
            });
        }
    }

    /**
     * Storm: the sea through calm, thunder and rain, each noted once the
     * weather has settled, with the largest per-tick swell change.
     */
    private final class Storm extends Seg {
        final Sites s;
        final double x, z;
        /**
         * phase goes 0 wait-calm, 1 record calm, 2 wait-thunder, 3 record thunder, 4 wait-rain, 5
         * record rain, then 6 ends. phaseT restarts at each change.
         */
        int phase, phaseT;
        double maxLift;
        /**
         * −1 marks no previous tick, so the first swell change is not counted.
         */
        float lastSwell = -1f;
        double maxStep;
        final List<String> notes = new ArrayList<>();

        Storm(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, x, s.sea + 2.2, z, s.openYaw, 6f);
            server.execute(() -> server.overworld().setWeatherParameters(1_000_000, 0, false, false));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, s.sea + 2.2, z, s.openYaw, 6f);
            t++;
            phaseT++;
            ClientLevel level = mc.level;
            WaveParams sea = SeaState.params(level, 1f);
            // Largest change in swell between consecutive ticks, which shows whether the weather
            // ramps the swell smoothly.
            if (lastSwell >= 0f) maxStep = Math.max(maxStep, Math.abs(sea.swellHeight() - lastSwell));
            lastSwell = sea.swellHeight();
            // Highest crest along the view line, 4 to 16 blocks out.
            double yaw = Math.toRadians(s.openYaw);
            for (int d = 4; d <= 16; d += 2) {
                double px = x - Math.sin(yaw) * d;
                double pz = z + Math.cos(yaw) * d;
                float w = WaveSurface.surfaceY(level, 1f, px, pz);
                if (!Float.isNaN(w)) maxLift = Math.max(maxLift, w - WaveSurface.sampler().base());
            }
            String[] names = {"calm", "thunder", "rain"};
            switch (phase) {
                case 0, 2, 4 -> {
                    // Wait for the weather to settle.
                    boolean settled = phase == 0 ? level.getRainLevel(1f) < 0.001f
                            : phase == 2 ? level.getThunderLevel(1f) > 0.999f
                            : level.getThunderLevel(1f) < 0.001f && level.getRainLevel(1f) > 0.999f;
                    // Reads as (settled and more than 60 ticks) or more than 900 ticks, so a stuck
                    // weather state cannot hang the run. maxLift restarts so the next recording
                    // sees only its own crests.
                    if (settled && phaseT > 60 || phaseT > 900) {
                        phase++;
                        phaseT = 0;
                        maxLift = 0;
                    }
                }
                case 1, 3, 5 -> {
                    // Maps phases 1, 3 and 5 to calm, thunder and rain.
                    String n = names[phase / 2];
                    if (phaseT == 150) shot(mc, name + "_" + n);
                    if (phaseT >= 240) {
                        notes.add(String.format(Locale.ROOT,
                                "%s: swell %.3f surf %.3f maxDisp %.3f, highest crest seen %.3f (rain %.2f thunder %.2f)",
                                n, sea.swellHeight(), sea.surfStrength(), sea.maxDisplacement(), maxLift,
                                level.getRainLevel(1f), level.getThunderLevel(1f)));
                        phase++;
                        phaseT = 0;
                        // After recording calm, thunder starts. After thunder, rain starts with
                        // thundering set false.
                        if (phase == 2) {
                            server.execute(() -> server.overworld().setWeatherParameters(0, 24000, true, true));
                        } else if (phase == 4) {
                            server.execute(() -> server.overworld().setWeatherParameters(0, 24000, true, false));
                        }
                    }
                }
                default -> {
                    return true;
                }
            }
            return false;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = name + ": " + String.join("; ", notes)
                    + String.format(Locale.ROOT, "; largest per-tick swell change %.4f", maxStep);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            server.execute(() -> server.overworld().setWeatherParameters(1_000_000, 0, false, false));
        }
    }

    /**
     * A boat over a soul sand bed, with the mod on or off: how far it rises
     * above the sea plane.
     */
    private final class Launch extends Seg {
        final Sites s;
        final double x, z;
        final boolean modOn;
        boolean mounted;
        int mountWait;
        double peak = Double.NEGATIVE_INFINITY;
        volatile BlockPos bed;
        volatile BlockState bedWas;
        PrintWriter csv;

        Launch(String name, Sites s, double x, double z, boolean modOn) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
            this.modOn = modOn;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            // Setting enabled switches the mod off for launch_off, the comparison run over the
            // same column.
            cfg.enabled = modOn;
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            mc.player.getAbilities().flying = false;
            try {
                csv = new PrintWriter(new File(mc.gameDirectory, "physics/" + name + ".csv"));
                csv.println("tick,clientY,vy,status");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                ServerLevel ow = server.overworld();
                int bx = Mth.floor(x), bz = Mth.floor(z);
                // Make the column down to the bottom source water, then put
                // soul sand at the bottom.
                int y = s.sea - 1;
                for (; y > ow.getMinBuildHeight()
                        && ow.getFluidState(new BlockPos(bx, y, bz)).is(FluidTags.WATER); y--) {
                    ow.setBlock(new BlockPos(bx, y, bz), Blocks.WATER.defaultBlockState(), 3);
                }
                BlockPos b = new BlockPos(bx, y, bz);
                bedWas = ow.getBlockState(b);
                bed = b;
                ow.setBlock(b, Blocks.SOUL_SAND.defaultBlockState(), 3);
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
                // The player and boat start over the column's centre, 0.4 below sea level as in
                // Ride.
                sp.teleportTo(ow, bx + 0.5, s.sea + 0.5, bz + 0.5, 0f, 15f);
                Boat boat = EntityType.BOAT.create(ow);
                if (boat == null) return;
                boat.moveTo(bx + 0.5, s.sea - 0.4, bz + 0.5, 0f, 0f);
                ow.addFreshEntity(boat);
                sp.startRiding(boat, true);
            });
        }

        @Override
        void pre(Minecraft mc) {
            mc.player.input = Steer.none();
            mc.player.setYRot(0f);
            mc.player.setXRot(15f);
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Same mount wait as Ride, but any boat counts because begin always dismounts nothing
            // first.
            if (!mounted) {
                if (mc.player.getVehicle() instanceof Boat) {
                    mounted = true;
                    t = 0;
                } else if (++mountWait > 200) {
                    verdicts.add(name + ": never got into the boat");
                    return true;
                }
                return false;
            }
            t++;
            if (mc.player.getVehicle() instanceof Boat boat) {
                peak = Math.max(peak, boat.getY());
                csv.printf(Locale.ROOT, "%d,%.4f,%.4f,%s%n", t, boat.getY(),
                        boat.getDeltaMovement().y, status(boat));
            }
            return t >= 400;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            csv.close();
            // The plane is sea − 1 + 8/9. For sea 63 it is 62.889, so a peak Y of 64.5 reports
            // 1.61 blocks.
            double plane = s.sea - 1 + 8.0 / 9.0;
            String v = String.format(Locale.ROOT, "%s: mod %s, the boat rose at most %.2f blocks over the sea plane",
                    name, modOn ? "on" : "off", peak - plane);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            mc.player.input = Steer.none();
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp != null) {
                    Entity boat = sp.getVehicle();
                    sp.stopRiding();
                    if (boat != null) boat.discard();
                    sp.getAbilities().flying = true;
                    sp.onUpdateAbilities();
                }
                // Puts back the block that the soul sand replaced.
                if (bed != null) server.overworld().setBlock(bed, bedWas, 3);
            });
        }
    }

    /** Ends the run at home. */
    private final class Home extends Seg {
        Home() {
            super("home");
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (server == null) {
                command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 10",
                        HOME_X, HOME_EYE_Y - EYE, HOME_Z));
            } else {
                // Both paths put the feet 1.62 below the eye height, at Y 68.0.
                teleport(server, HOME_X, HOME_EYE_Y - EYE, HOME_Z, 0, 10);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, HOME_X, HOME_EYE_Y - EYE, HOME_Z, 0, 10);
            // Held for 40 ticks, then the queue is empty and the run finishes.
            return ++t >= 40;
        }
    }

    /**
     * The pause menu: whether the game pauses, and whether a swell change
     * made behind the menu shows in the drawn sea.
     */
    private final class Pause extends Seg {
        final Sites s;
        final double x, z;
        boolean paused;
        float before = Float.NaN, after = Float.NaN;

        Pause(String name, Sites s, double x, double z) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, x, s.sea + 6, z, s.openYaw, 20f);
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, s.sea + 6, z, s.openYaw, 20f);
            t++;
            // Opened at tick 100. onClientTick leaves screens open while Pause is the current
            // segment.
            if (t == 100) mc.setScreen(new PauseScreen(true));
            if (t == 120) {
                // At tick 120 it records whether the game paused and the drawn swell, then moves
                // the slider. At tick 140 it reads the swell again and closes the menu.
                paused = mc.isPaused();
                before = SeaState.current().swellHeight();
                // Move the slider while the menu is open.
                WhitecapConfig.get().swellHeight = 2f;
            }
            if (t == 140) {
                after = SeaState.current().swellHeight();
                mc.setScreen(null);
            }
            return t >= 160;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = String.format(Locale.ROOT,
                    "%s: game paused %b; swell drawn behind the menu %.2f before the slider moved to 2.00 and %.2f after",
                    name, paused, before, after);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            // The slider change is undone for the segments after this one.
            defaults(WhitecapConfig.get());
        }
    }

    /**
     * Render vs physics: the client samples an 11x11 grid of wave heights
     * around a point, and a server task samples the same points with the
     * same sea and instant through the server's field.
     */
    private final class Parity extends Seg {
        private static final int N = 11;
        private static final double STEP = 0.73; // non-integer spacing, off the block lattice
        private final Sites s;
        /**
         * Not final: seekSurf moves the grid centre at tick 60.
         */
        private double x, z;                     // seek-surf may move them to the hotspot
        private final int ticks;
        private final Consumer<WhitecapConfig> tweak;
        private final int deckY;
        private final boolean storm;
        private boolean seekSurf;
        /** Written on the server thread. */
        private volatile double worstSea;

        private int faded;  // points in the far-field taper, skipped
        private double maxLift, maxSurf;
        private volatile double worstClock;

        /** Points where only one side, or neither, had water, kept apart
         *  from the height differences. */
        private final List<Double> diff = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted on the server thread: clientOnly when only the client had a height, serverOnly
         * when only the server did, neither when both were NaN.
         */
        private final AtomicInteger clientOnly = new AtomicInteger();
        private final AtomicInteger serverOnly = new AtomicInteger();
        private final AtomicInteger neither = new AtomicInteger();

        Parity(String name, Sites s, double x, double z, int ticks, int deckY,
               boolean storm, Consumer<WhitecapConfig> tweak) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
            this.ticks = ticks;
            this.deckY = deckY;
            this.storm = storm;
            this.tweak = tweak;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            if (tweak != null) tweak.accept(cfg);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, x, s.sea + 6, z, 0, 60f);
            // Arguments 0 and a long weather time, with raining and thundering on, start a storm
            // that end clears.
            if (storm) server.execute(() -> server.overworld().setWeatherParameters(0, 1_000_000, true, true));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, s.sea + 6, z, 0, 60f);
            t++;
            // Lay the deck once the player has arrived.
            if (deckY != 0 && t == 50) {
                server.execute(() -> {
                    ServerLevel ow = server.overworld();
                    for (int dz = -4; dz <= 4; dz++) {
                        for (int dx = -4; dx <= 4; dx++) {
                            ow.setBlock(new BlockPos(Mth.floor(x) + dx, deckY, Mth.floor(z) + dz),
                                    Blocks.OAK_PLANKS.defaultBlockState(), 3);
                        }
                    }
                });
            }
            // Scans 13 × 13 chunks around the point. Within a tile, column i maps to x = i & 15
            // and z = i >> 4, so i = 37 is block 5, 2. The grid moves to the centre of the
            // strongest column, and it stays put when no column beats 0.
            if (seekSurf && t == 60) {
                // Move to where the surf energy, weighted by the ridge
                // envelope, is highest in the loaded tiles.
                TileStore store = WhitecapRenderer.INSTANCE.store();
                double best = 0;
                int cx0 = Mth.floor(x) >> 4, cz0 = Mth.floor(z) >> 4;
                for (int cz = cz0 - 6; cz <= cz0 + 6; cz++) {
                    for (int cx = cx0 - 6; cx <= cx0 + 6; cx++) {
                        Tile tile = store.tile(ChunkPos.asLong(cx, cz));
                        if (tile == null || tile.colEnergy == null) continue;
                        for (int i = 0; i < 256; i++) {
                            if (Float.isNaN(tile.colSurfH[i])) continue;
                            double work = tile.colEnergy[i] * WaveModel.ridgeEnv(tile.colD[i]);
                            if (work <= best) continue;
                            best = work;
                            x = (cx << 4) + (i & 15) + 0.5;
                            z = (cz << 4) + (i >> 4) + 0.5;
                        }
                    }
                }
                Whitecap.LOGGER.info("[WhitecapPhys] {}: the surf works hardest at {} {} (energy x envelope {}): measuring there",
                        name, x, z, best);
            }
            // For the first 99 ticks each tick asks the server's field to prefetch around the
            // point, and nothing is measured.
            if (t < 100) {
                // Have the server load its tiles around the point first.
                server.execute(() -> {
                    ServerWaveField f = WaveServer.INSTANCE.field(server.overworld());
                    if (f != null) f.prefetch(x, z, 2);
                });
                return false;
            }

            ClientLevel level = mc.level;
            double sec = WaveTime.seconds(level, 1f);
            WaveParams sea = SeaState.params(level, 1f);
            TileStore store = WhitecapRenderer.INSTANCE.store();
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            float radius = store.effectiveRadius();

            // Offsets run from −5 to +5 steps. For i = 0 the point is x − 3.65 + 0.013, off the
            // block lattice.
            double[] px = new double[N * N], pz = new double[N * N];
            float[] hc = new float[N * N];
            for (int j = 0; j < N; j++) {
                for (int i = 0; i < N; i++) {
                    int k = j * N + i;
                    // A constant sub-step offset off the lattice.
                    px[k] = x + (i - N / 2) * STEP + 0.013;
                    pz[k] = z + (j - N / 2) * STEP + 0.029;
                    double dx = px[k] - cam.x, dz = pz[k] - cam.z;
                    // Points in the taper are set to NaN on the client, so in the server loop they
                    // land in serverOnly or neither.
                    if (WaveModel.fieldFade((float) Math.sqrt(dx * dx + dz * dz), radius) != 1f) {
                        faded++;
                        hc[k] = Float.NaN;
                        continue;
                    }
                    hc[k] = WaveSurface.surfaceY(store, sea, sec, px[k], pz[k]);
                    if (!Float.isNaN(hc[k])) {
                        maxLift = Math.max(maxLift, hc[k] - WaveSurface.sampler().base());
                        maxSurf = Math.max(maxSurf, WaveSurface.sampler().surfPart());
                    }
                }
            }
            // The client's game time, sent with the sample, lets the server task note how far the
            // two clocks differ.
            long clientTime = level.getGameTime();

            // Fresh arrays are made each tick and captured by the task, so a slow server task
            // cannot see a later tick's samples. Heights are compared using the client's sea and
            // instant, so the difference comes only from how each side samples the field.
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                ServerWaveField f = WaveServer.INSTANCE.field(ow);
                if (f == null) return;
                // Note how far the two ends' own seas and clocks differ,
                // then compare heights using the client's sea and instant.
                WaveParams theirs = f.params(x, z);
                worstSea = Math.max(worstSea,
                        Math.abs(theirs.swellHeight() - sea.swellHeight())
                                + Math.abs(theirs.surfStrength() - sea.surfStrength()));
                worstClock = Math.max(worstClock,
                        Math.abs(ow.getGameTime() - clientTime));

                for (int k = 0; k < px.length; k++) {
                    float hs = f.surfaceY(sea, sec, px[k], pz[k]);
                    boolean cn = Float.isNaN(hc[k]), sn = Float.isNaN(hs);
                    if (cn && sn) neither.incrementAndGet();
                    else if (sn) clientOnly.incrementAndGet();
                    else if (cn) serverOnly.incrementAndGet();
                    else diff.add((double) Math.abs(hs - hc[k]));
                }
            });
            // 100 warm-up ticks plus the measured ticks, so 300 by default.
            return t >= 100 + ticks;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            List<Double> d;
            // Copied under the list's lock because server tasks may still be adding to it.
            synchronized (diff) { d = new ArrayList<>(diff); }
            String v = String.format(Locale.ROOT,
                    "%s: server vs client wave height at the same point and instant, |diff| max %.6f p99 %.6f p50 %.6f"
                            + " over %d samples (wave lift up to %.3f, surf band up to %.3f);"
                            + " only the client had water %d, only the server %d, neither %d;"
                            + " points in the taper skipped %d;"
                            + " the two ends' own seas differ by at most %.5f, clocks by %.0f ticks",
                    name, pct(d, 100), pct(d, 99), pct(d, 50), d.size(), maxLift, maxSurf,
                    clientOnly.get(), serverOnly.get(), neither.get(), faded,
                    worstSea, worstClock);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            defaults(WhitecapConfig.get());
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                // Removes the deck and clears the storm that begin set.
                if (deckY != 0) {
                    for (int dz = -4; dz <= 4; dz++) {
                        for (int dx = -4; dx <= 4; dx++) {
                            ow.setBlock(new BlockPos(Mth.floor(x) + dx, deckY, Mth.floor(z) + dz),
                                    Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
                if (storm) ow.setWeatherParameters(1_000_000, 0, false, false);
            });
        }
    }

    /**
     * Server boats: the server tracks its own boats against its field, the
     * client measures how the same boats are drawn.
     */
    private final class ServerBoats extends Seg {
        final Sites s;
        final double x, z;
        final int count, ticks;
        final boolean storm;
        /**
         * The spawn and tick tasks run on the server thread while frame reads on the client
         * thread, so the id and server-result lists are synchronized and copied before iteration.
         */
        final List<Integer> ids = Collections.synchronizedList(new ArrayList<>());
        final List<Double> serverErr = Collections.synchronizedList(new ArrayList<>());
        final List<Double> serverLift = Collections.synchronizedList(new ArrayList<>());
        final List<Double> drawnErr = new ArrayList<>(), received = new ArrayList<>(), waveLift = new ArrayList<>();
        volatile int airTicks, boatTicks, lost;
        PrintWriter csv;

        ServerBoats(String name, Sites s, double x, double z, int count, int ticks, boolean storm) {
            super(name);
            this.s = s;
            this.x = x;
            this.z = z;
            this.count = count;
            this.ticks = ticks;
            this.storm = storm;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, x - 12, s.sea + 5, z, -90f, 20f);
            try {
                csv = new PrintWriter(new File(mc.gameDirectory, "physics/" + name + ".csv"));
                csv.println("tick,id,x,y,z,base,wave,level,err,status");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                if (storm) ow.setWeatherParameters(0, 1_000_000, true, true);
                // A spiral of boats around the spot.
                for (int i = 0; i < count; i++) {
                    // Boat i sits at angle i × 2.39996 rad and radius 3 + 1.6i. Boat 2 is 6.2
                    // blocks out at about 4.80 rad, facing along its angle.
                    double a = i * 2.39996;
                    double r = 3.0 + 1.6 * i;
                    Boat boat = EntityType.BOAT.create(ow);
                    if (boat == null) continue;
                    boat.moveTo(x + Math.cos(a) * r, s.sea - 0.4, z + Math.sin(a) * r,
                            (float) Math.toDegrees(a), 0f);
                    ow.addFreshEntity(boat);
                    ids.add(boat.getId());
                }
            });
        }

        @Override
        void frame(Minecraft mc, float pt) {
            // Frames are scored from tick 100, once the boats exist on the client.
            if (t < 100) return;
            List<Integer> snapshot;
            synchronized (ids) { snapshot = new ArrayList<>(ids); }
            for (int id : snapshot) {
                if (!(mc.level.getEntity(id) instanceof Boat boat)) continue;
                Vec3 p = boat.getPosition(pt);
                float wave = WaveSurface.surfaceY(mc.level, pt, p.x, p.z);
                if (Float.isNaN(wave)) continue;
                double base = WaveSurface.sampler().base();
                drawnErr.add(Math.abs(p.y + EntityBob.offset(boat, pt) + DRAFT - wave));
                received.add(p.y + DRAFT - base);
                waveLift.add(wave - base);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x - 12, s.sea + 5, z, -90f, 20f);
            t++;
            // Copied because the task runs later and must log the tick it was posted for.
            int tt = t;
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                ServerWaveField f = WaveServer.INSTANCE.field(ow);
                if (f == null) return;
                double sec = WaveTime.seconds(ow, 1f);
                WaveParams sea = f.params(x, z);
                List<Integer> snapshot;
                synchronized (ids) { snapshot = new ArrayList<>(ids); }
                for (int id : snapshot) {
                    Entity e = ow.getEntity(id);
                    if (!(e instanceof Boat b) || b.isRemoved()) {
                        // A missing boat after tick 40 counts once per tick it stays missing, so
                        // lost counts boat-ticks.
                        if (tt > 40) lost++;
                        continue;
                    }
                    float w = f.surfaceY(sea, sec, b.getX(), b.getZ());
                    if (Float.isNaN(w)) continue;
                    double base = f.sampler().base();
                    // The expected level follows the server's exemption: no cap when exempt,
                    // otherwise the FALL limit.
                    WaveBuoyancy.Limit limit = WaveServer.INSTANCE.exempts() ? WaveBuoyancy.Limit.NONE
                            : WaveBuoyancy.Limit.FALL;
                    // The lift is clamped between 0 and the target, so a trough never puts the
                    // expected level below the base. Example: base 62.889 and wave 63.5 with the
                    // target above 0.611 give 63.5.
                    double lvl = base + Math.max(0.0, Math.min(w - base, WaveBuoyancy.targetLift(base, limit)));
                    double err = b.getY() + DRAFT - lvl;
                    Boat.Status st = status(b);
                    if (tt > 100) {
                        boatTicks++;
                        if (st == Boat.Status.IN_AIR) airTicks++;
                        serverErr.add(Math.abs(err));
                        serverLift.add(b.getY() + DRAFT - base);
                    }
                    // Inside the lambda, this is the ServerBoats instance. end closes the CSV
                    // under the same lock, so a row is never written into a closed file.
                    synchronized (this) {
                        csv.printf(Locale.ROOT, "%d,%d,%.3f,%.4f,%.3f,%.4f,%.4f,%.4f,%.4f,%s%n",
                                tt, id, b.getX(), b.getY(), b.getZ(), base, w, lvl, err, st);
                    }
                }
            });
            if (t == 250) shot(mc, name);
            return t >= ticks;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            List<Double> se, sl;
            synchronized (serverErr) { se = new ArrayList<>(serverErr); }
            synchronized (serverLift) { sl = new ArrayList<>(serverLift); }
            String v = String.format(Locale.ROOT,
                    "%s: %d server boats%s; server tracking |err| p50 %.3f p95 %.3f max %.3f over %d boat-ticks,"
                            + " physical lift max %.3f, IN_AIR %d, lost %d; client: drawn hull vs drawn wave"
                            + " |err| p50 %.3f p95 %.3f, lift received as physics p50 %.3f p95 %.3f against the"
                            + " wave's p50 %.3f p95 %.3f",
                    name, ids.size(), storm ? " in a thunderstorm" : "",
                    pct(se, 50), pct(se, 95), pct(se, 100), boatTicks,
                    pct(sl, 100), airTicks, lost,
                    pct(drawnErr, 50), pct(drawnErr, 95),
                    pct(received, 50), pct(received, 95),
                    pct(waveLift, 50), pct(waveLift, 95));
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            // Closes under the lock shared with the server task's writes.
            synchronized (this) { csv.close(); }
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                synchronized (ids) {
                    for (int id : ids) {
                        Entity e = ow.getEntity(id);
                        if (e != null) e.discard();
                    }
                }
                if (storm) ow.setWeatherParameters(1_000_000, 0, false, false);
            });
        }
    }

    // ------------------------------------------------------ walkable decks

    /**
     * A 9x9 plank deck three blocks over the sea in a storm: how often, and
     * how far, the water under it stands above the planks' underside.
     */
    private final class Deck extends Seg {
        private static final int HALF = 4;     // 9x9 deck
        private final Sites s;
        /**
         * underside is the Y of the plank layer, 3 above sea level, and its bottom face is at that
         * Y.
         */
        private final int cx, cz, underside;
        private int samples, above;
        private double worst = Double.NEGATIVE_INFINITY, shotAt = Double.NEGATIVE_INFINITY;

        Deck(String name, Sites s, int cx, int cz) {
            super(name);
            this.s = s;
            this.cx = cx;
            this.cz = cz;
            this.underside = s.sea + 3;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            cfg.swellHeight = 3.0f;
            mc.options.setCameraType(CameraType.FIRST_PERSON);

            // Look straight down on the deck first.
            teleport(server, cx + 0.5, underside + 14, cz + 0.5, 0, 90f);
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                for (int dz = -HALF; dz <= HALF; dz++) {
                    for (int dx = -HALF; dx <= HALF; dx++) {
                        ow.setBlock(new BlockPos(cx + dx, underside, cz + dz),
                                Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    }
                }
                ow.setWeatherParameters(0, 1_000_000, true, true);
            });
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // From above for 300 ticks, then from the side.
            if (t <= 300) pin(mc, cx + 0.5, underside + 14, cz + 0.5, 0, 90f);
            else pin(mc, cx - 13.5, underside + 3, cz + 0.5, -90f, 12f);

            // Sampling runs from tick 201 to 400.
            if (t <= 200) return false;
            // The side view starts its screenshot threshold again, so it takes its own shots.
            if (t == 301) shotAt = Double.NEGATIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            // Samples the 10 × 10 block corners from −4 to +5, which covers the edges of all 81
            // deck blocks.
            for (int dz = -HALF; dz <= HALF + 1; dz++) {
                for (int dx = -HALF; dx <= HALF + 1; dx++) {
                    float y = WaveSurface.surfaceY(mc.level, 1f, cx + dx, cz + dz);
                    if (Float.isNaN(y)) continue;
                    samples++;
                    high = Math.max(high, y - underside);
                    if (y > underside) above++;
                }
            }
            worst = Math.max(worst, high);
            // A new screenshot when the highest water beats the last one by 0.05. Ticks 301 to 305
            // are skipped while the camera moves.
            if (high > shotAt + 0.05 && (t <= 300 || t > 305)) {
                shotAt = high;
                shot(mc, name + (t <= 300 ? "_above" : "_side"));
            }
            return t >= 400;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            String v = String.format(Locale.ROOT,
                    "%s: storm swell %.2f; the water under the deck stood above the planks'"
                            + " underside in %d of %d corner samples, at most %+.3f blocks from it;"
                            + " side shot at %+.3f",
                    name, SeaState.current().swellHeight(),
                    above, samples, worst, shotAt);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                for (int dz = -HALF; dz <= HALF; dz++) {
                    for (int dx = -HALF; dx <= HALF; dx++) {
                        ow.setBlock(new BlockPos(cx + dx, underside, cz + dz),
                                Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                ow.setWeatherParameters(1_000_000, 0, false, false);
            });
        }
    }

    /**
     * Searches the loaded tiles in rings outward from (px, pz) for a 3x5
     * patch of still source water with air above it, inside a 7x9 area that
     * is dry or still throughout.
     * @return the block just above the water at the patch's centre, or null
     */
    private static BlockPos stillWater(Minecraft mc, int px, int pz) {
        TileStore store = WhitecapRenderer.INSTANCE.store();
        ClientLevel level = mc.level;
        // 160 blocks at render distance 10, giving a 321-wide grid and 322-wide tables.
        int r = 16 * mc.options.renderDistance().get();
        int n = 2 * r + 1, w = n + 1;
        // Summed-area tables: quiet counts known columns that are dry or
        // still, calm the still ones.
        int[] quiet = new int[w * w], calm = new int[w * w];
        // Surface height of each still column, NaN elsewhere.
        float[] base = new float[n * n];
        long last = Long.MIN_VALUE;
        Tile t = null;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int x = px - r + i, z = pz - r + j;
                long key = ChunkPos.asLong(x >> 4, z >> 4);
                if (key != last) {
                    t = store.tile(key);
                    last = key;
                }
                // Index of the column inside its 16 × 16 tile, row-major by z.
                int ci = (z & 15) << 4 | (x & 15);
                boolean known = t != null && t.colSurfH != null;
                float b = known ? t.colSurfH[ci] : Float.NaN;
                // Still means a known surface with zero amplitude and zero energy. A known column
                // with no surface counts as dry.
                boolean still = !Float.isNaN(b) && t.colAmp[ci] == 0f && t.colEnergy[ci] == 0f;
                boolean q = known && (Float.isNaN(b) || still);
                base[j * n + i] = still ? b : Float.NaN;
                // Summed-area tables keep a zero row and column in front, so cell k holds the
                // count of the rectangle up to and including column i and row j.
                int k = (j + 1) * w + i + 1;
                quiet[k] = (q ? 1 : 0) + quiet[k - 1] + quiet[k - w] - quiet[k - w - 1];
                calm[k] = (still ? 1 : 0) + calm[k - 1] + calm[k - w] - calm[k - w - 1];
            }
        }
        // Rings of growing Chebyshev radius d, stopping at r − 4 so the 7 × 9 window stays inside
        // the grid. A centre passes if all 15 cells of its 3 × 5 patch are still and all 63 cells
        // of its 7 × 9 area are quiet.
        for (int d = 0; d <= r - 4; d++) {
            for (int dj = -d; dj <= d; dj++) {
                for (int di = -d; di <= d; di++) {
                    if (Math.max(Math.abs(di), Math.abs(dj)) != d) continue;
                    int ci = r + di, cj = r + dj;
                    if (boxSum(calm, w, ci - 1, cj - 2, ci + 1, cj + 2) != 15) continue;
                    if (boxSum(quiet, w, ci - 3, cj - 4, ci + 3, cj + 4) != 63) continue;
                    float b0 = base[cj * n + ci];
                    // Index of the block above the surface. For 62.889, floor(62.888) + 1 = 63,
                    // and for exactly 63.0, floor(62.999) + 1 is also 63.
                    int top = Mth.floor(b0 - 0.001) + 1;
                    // Every column of the patch level with the centre, a
                    // water source under two blocks of air.
                    boolean fits = true;
                    for (int j = -2; j <= 2 && fits; j++) {
                        for (int i = -1; i <= 1 && fits; i++) {
                            BlockPos water = new BlockPos(px + di + i, top - 1, pz + dj + j);
                            // The float equality needs every patch column's surface to match the
                            // centre's exactly, on top of the block checks.
                            fits = base[(cj + j) * n + ci + i] == b0
                                    && level.getFluidState(water).isSource()
                                    && level.getFluidState(water).is(FluidTags.WATER)
                                    && level.getBlockState(water.above()).isAir()
                                    && level.getBlockState(water.above(2)).isAir();
                        }
                    }
                    if (fits) {
                        BlockPos at = new BlockPos(px + di, top, pz + dj);
                        Whitecap.LOGGER.info("[WhitecapPhys] still water for the raft at {} ({}), {} blocks from {} {}",
                                at,
                                level.getBiome(at).unwrapKey().map(k -> k.location().toString()).orElse("?"),
                                d, px, pz);
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inclusive rectangle total from four corners of a padded table. For the single cell 0..0 ×
     * 0..0 it reduces to table[w + 1].
     */
    private static int boxSum(int[] inclusive, int w, int i0, int j0, int i1, int j1) {
        return inclusive[(j1 + 1) * w + i1 + 1] - inclusive[j0 * w + i1 + 1]
                - inclusive[(j1 + 1) * w + i0] + inclusive[j0 * w + i0];
    }

    /**
     * Builds (or removes) a stone platform in the sky with a 7x9 basin of
     * water three blocks deep at its centre.
     */
    private static void skyPond(ServerLevel ow, BlockPos at, boolean remove) {
        // Builds a 71 × 73 stone floor at at.y − 4, with 9 × 11 walls around a 7 × 9 basin of
        // water three blocks deep, so the water's top block is at at.y − 1.
        BlockState air = Blocks.AIR.defaultBlockState(), rock = Blocks.STONE.defaultBlockState();
        int x = at.getX(), y0 = at.getY() - 4, z = at.getZ();
        // Clear the basin first, so its water does not spill as the walls go.
        if (remove) for (int i = -3; i <= 3; i++) for (int j = -4; j <= 4; j++) {
            for (int h = 1; h <= 3; h++) ow.setBlock(
                    new BlockPos(x + i, y0 + h, z + j), air, 3);
        }
        for (int i = -35; i <= 35; i++) {
            for (int j = -36; j <= 36; j++) {
                ow.setBlock(new BlockPos(x + i, y0, z + j), remove ? air : rock, 3);
                if (Math.abs(i) <= 4 && Math.abs(j) <= 5) {
                    boolean basin = Math.abs(i) <= 3 && Math.abs(j) <= 4;
                    for (int h = 1; h <= 3; h++) {
                        BlockState b = remove ? air
                                : basin ? Blocks.WATER.defaultBlockState() : rock;
                        ow.setBlock(new BlockPos(x + i, y0 + h, z + j), b, 3);
                    }
                }
            }
        }
    }

    /**
     * Sable ships on the sea: launched, then through calm, a storm, a ride on
     * deck and a raft on still water, with ShipProbe summarising each phase.
     */
    private final class Ships extends Seg {
        final Sites s;
        /**
         * Length of the long calm and storm phases, 12000 ticks unless the property is set.
         */
        final int phaseTicks = Integer.getInteger("whitecap.ships.ticks", 12000);
        int phase, phaseT;
        final double viewX, viewZ;
        final BlockPos pond;
        BlockPos still;
        final List<Double> deckY = new ArrayList<>();

        Ships(String name, Sites s) {
            super(name);
            this.s = s;
            viewX = s.ocean.getX() + 16.5;
            viewZ = s.ocean.getZ() - 14.5;
            // 220 blocks south of the ocean point at Y 204, with the basin's water reaching Y 203.
            pond = new BlockPos(s.ocean.getX(), 204, s.ocean.getZ() + 220);
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            defaults(WhitecapConfig.get());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            teleport(server, viewX, s.sea + 12, viewZ, 0f, 35f);
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // Watches the spot for 300 ticks, then launches the hulls.
            if (t <= 300) {
                pin(mc, viewX, s.sea + 12, viewZ, 0f, 35f);
                if (t == 300) launch(mc, server);
                return false;
            }
            phaseT++;
            // The camera is held until the deck phase. From there the player's own Y is logged,
            // after 40 ticks on board.
            if (phase < 5) {
                pin(mc, viewX, s.sea + 12, viewZ, 0f, 35f);
            } else if (phase == 5 && phaseT > 40) {
                deckY.add(mc.player.getY());
            }
            // Posted every tick on the server thread, so ShipProbe can gather the phase's
            // statistics before next summarises them.
            server.execute(() -> ShipProbe.sample(server.overworld(), player(server)));
            File game = mc.gameDirectory;
            switch (phase) {
                // Each next waits out a phase length, then summarises it, runs the setup and names
                // the following phase: settle 400, baseline 600, calm with full strength, storm
                // rise 200, storm, deck 1200 with the player boarded, still 1600 after sinking.
                case 0 -> next(server, game, 400, "baseline", () -> { });
                case 1 -> next(server, game, 600, "calm", () -> ShipProbe.strength(1f));
                case 2 -> {
                    if (phaseT == phaseTicks / 2) shot(mc, name + "_calm");
                    next(server, game, phaseTicks, "stormrise",
                            () -> server.overworld().setWeatherParameters(0, 1_000_000, true, true));
                }
                case 3 -> next(server, game, 200, "storm", () -> { });
                case 4 -> {
                    if (phaseT == phaseTicks / 2) shot(mc, name + "_storm");
                    next(server, game, phaseTicks, "deck", () -> {
                        ServerPlayer sp = player(server);
                        if (sp == null) return;
                        sp.setGameMode(GameType.SURVIVAL);
                        sp.getAbilities().flying = false;
                        sp.onUpdateAbilities();
                        ShipProbe.board(server.overworld(), sp, "ship7x3x17");
                    });
                    // next moves the phase forward on the client thread, so this stops flying on
                    // the same tick the deck phase begins.
                    if (phase == 5) mc.player.getAbilities().flying = false;
                }
                case 5 -> {
                    if (phaseT == 600) shot(mc, name + "_deck");
                    next(server, game, 1200, "still", () -> ShipProbe.sink(server.overworld()));
                }
                case 6 -> {
                    // On the phase's first tick the sky pond is built and the player flown above
                    // it.
                    if (phaseT == 1) {
                        server.execute(() -> {
                            skyPond(server.overworld(), pond, false);
                            ServerPlayer sp = player(server);
                            if (sp == null) return;
                            sp.setGameMode(GameType.CREATIVE);
                            sp.teleportTo(server.overworld(), pond.getX() + 0.5, pond.getY() + 9,
                                    pond.getZ() - 6.5, 0f, 40f);
                            sp.getAbilities().flying = true;
                            sp.onUpdateAbilities();
                        });
                    }
                    pin(mc, pond.getX() + 0.5, pond.getY() + 9, pond.getZ() - 6.5, 0f, 40f);
                    // From tick 200 it looks for still water every 20 ticks. A find launches a
                    // raft over it, and with none by tick 600 the segment ends with a verdict.
                    if (still == null && phaseT >= 200 && phaseT % 20 == 0) {
                        still = stillWater(mc, pond.getX(), pond.getZ());
                        if (still != null) {
                            BlockPos w = still;
                            // The corner is one block west and two north of the patch centre, one
                            // block up, for a 3 × 5 raft.
                            server.execute(() -> ShipProbe.launch(server, server.overworld(), "still3x1x5",
                                    w.getX() - 1, w.getY() + 1, w.getZ() - 2, 3, 5, 0));
                        } else if (phaseT >= 600) {
                            verdicts.add("ships still: the field does not read the sky pond as still water");
                            return true;
                        }
                    }
                    if (phaseT == 1100) shot(mc, name + "_still");
                    next(server, game, 1600, "done", () -> { });
                }
                default -> {
                    return true;
                }
            }
            return false;
        }

        /** Clears leftovers and launches the three test hulls. */
        private void launch(Minecraft mc, MinecraftServer server) {
            File game = mc.gameDirectory;
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                int ox = s.ocean.getX(), oz = s.ocean.getZ();
                ShipProbe.clearLeftovers(ow);
                ow.getEntitiesOfClass(Boat.class,
                        new AABB(ox - 64, s.sea - 8, oz - 64, ox + 64, s.sea + 16, oz + 64),
                        b -> b.getTags().contains("wcdev")).forEach(Entity::discard);
                ShipProbe.strength(0f);
                ShipProbe.launch(server, ow, "hull5x2x9", ox - 2, s.sea + 2, oz - 4, 5, 9, 1);
                ShipProbe.launch(server, ow, "raft3x1x5", ox + 12, s.sea + 2, oz - 2, 3, 5, 0);
                ShipProbe.launch(server, ow, "ship7x3x17", ox + 28, s.sea + 2, oz - 8, 7, 17, 2);
                ShipProbe.phase(game, "settle");
            });
        }

        /** After {@code ticks} in this phase: summarise it, run the next one's setup and name it. */
        private void next(MinecraftServer server, File game, int ticks, String nextPhase, Runnable setup) {
            // Waits until the phase has run for ticks. The phase moves on at once on the client,
            // and the summary goes to the server thread with the setup.
            if (phaseT < ticks) return;
            phase++;
            phaseT = 0;
            server.execute(() -> {
                for (String line : ShipProbe.summarise()) {
                    verdicts.add("ships " + line);
                    Whitecap.LOGGER.info("[WhitecapPhys] ships {}", line);
                }
                setup.run();
                ShipProbe.phase(game, nextPhase);
            });
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // Largest second difference of the player's height on deck.
            double maxStep = 0;
            for (int i = 2; i < deckY.size(); i++) {
                maxStep = Math.max(maxStep,
                        Math.abs(deckY.get(i) - 2.0 * deckY.get(i - 1) + deckY.get(i - 2)));
            }
            String v = String.format(Locale.ROOT,
                    "%s: the player on deck, as the client moved them: largest change of vertical speed in a tick"
                            + " %.3f over %d ticks (a server correction shows as a jump here, and as a 'moved"
                            + " wrongly' line in the log)",
                    name, maxStep, deckY.size());
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapPhys] {}", v);
            // The pond exists only once phase 6 has started, so only then is it removed.
            boolean pondUp = phase >= 6;
            server.execute(() -> {
                ShipProbe.sink(server.overworld());
                if (pondUp) skyPond(server.overworld(), pond, true);
                server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                ServerPlayer sp = player(server);
                if (sp != null) sp.setGameMode(GameType.CREATIVE);
            });
        }
    }

    /**
     * Finds the surf hotspot near the surf zone and the nearest low shore,
     * then queues a storm ride from open water onto that shore.
     */
    private final class BeachScout extends Seg {
        final Sites s;
        final boolean remote;

        BeachScout(String name, Sites s, boolean remote) {
            // The segment name carries "_scout". The ride it queues drops that suffix.
            super(name + "_scout");
            this.s = s;
            this.remote = remote;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            double x = s.surfZone.getX() + 0.5, z = s.surfZone.getZ() + 0.5;
            if (server == null) {
                command(mc, "gamemode creative");
                command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 60", x, s.sea + 30.0, z));
            } else {
                teleport(server, x, s.sea + 30, z, 0f, 60f);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            double x = s.surfZone.getX() + 0.5, z = s.surfZone.getZ() + 0.5;
            pin(mc, x, s.sea + 30, z, 0f, 60f);
            // 80 ticks above the surf zone let the tiles load before searching.
            if (++t < 80) return false;
            ClientLevel level = mc.level;
            int sx = s.surfZone.getX(), sz = s.surfZone.getZ();
            TileStore store = WhitecapRenderer.INSTANCE.store();
            // The surf hotspot: energy weighted by the ridge envelope.
            double best = 0;
            // Same hotspot rule as Parity's seekSurf, but it keeps whole block coordinates and
            // starts from the surf-zone block.
            for (int cz = (sz >> 4) - 6; cz <= (sz >> 4) + 6; cz++) {
                for (int cx = (sx >> 4) - 6; cx <= (sx >> 4) + 6; cx++) {
                    Tile tile = store.tile(ChunkPos.asLong(cx, cz));
                    if (tile == null || tile.colEnergy == null) continue;
                    for (int i = 0; i < 256; i++) {
                        if (Float.isNaN(tile.colSurfH[i])) continue;
                        double work = tile.colEnergy[i] * WaveModel.ridgeEnv(tile.colD[i]);
                        if (work <= best) continue;
                        best = work;
                        sx = (cx << 4) + (i & 15);
                        sz = (cz << 4) + (i >> 4);
                    }
                }
            }
            // The nearest dry ground no more than two blocks above the sea.
            BlockPos shore = null;
            // Square rings out to 64 blocks from the hotspot, keeping the first column whose top
            // is 0 to 2 above sea level with no water under it.
            for (int r = 2; r <= 64 && shore == null; r++) {
                for (int dx = -r; dx <= r && shore == null; dx++) {
                    for (int dz = -r; dz <= r && shore == null; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx + dx, sz + dz);
                        if (top >= s.sea && top <= s.sea + 2
                                && !level.getFluidState(new BlockPos(sx + dx, top - 1, sz + dz)).is(FluidTags.WATER)) {
                            shore = new BlockPos(sx + dx, top, sz + dz);
                        }
                    }
                }
            }
            if (shore == null) {
                verdicts.add(name + ": no low shore within 64 blocks of " + s.surfZone);
                return true;
            }
            // Start as far out as 40 blocks along the line from the shore
            // through the hotspot, where there is open water.
            double ux = sx - shore.getX(), uz = sz - shore.getZ();
            double len = Math.max(1e-6, Math.hypot(ux, uz));
            ux /= len;
            uz /= len;
            double startX = shore.getX() + 0.5, startZ = shore.getZ() + 0.5;
            // Tries 40, 36 and so on down to 12 blocks out, taking the first open water. With
            // none, the ride starts on the shore itself.
            for (int d = 40; d >= 12; d -= 4) {
                double px = shore.getX() + 0.5 + ux * d;
                double pz = shore.getZ() + 0.5 + uz * d;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(px), Mth.floor(pz));
                if (top <= s.sea
                        && level.getFluidState(new BlockPos(Mth.floor(px), top - 1, Mth.floor(pz))).is(FluidTags.WATER)) {
                    startX = px;
                    startZ = pz;
                    break;
                }
            }
            float yaw = yawOf(shore.getX() + 0.5 - startX, shore.getZ() + 0.5 - startZ);
            String ride = name.substring(0, name.length() - "_scout".length());
            Whitecap.LOGGER.info("[WhitecapPhys] {}: surf hotspot {} {} (energy x envelope {}), shore at {}, the ride starts {} blocks out at {} {}, heading {}",
                    name, sx, sz, best, shore,
                    Math.round(Math.hypot(startX - shore.getX(), startZ - shore.getZ())),
                    startX, startZ, yaw);
            // 900 ticks of beach driving in a storm. Remote runs set the server's sea instead of
            // the client's, because the client config does not drive the server there.
            Ride beach = new Ride(ride, s, startX, startZ, yaw, 900, Drive.BEACH, false, remote ? null : c -> {
                c.swellHeight = 3.0f;
                c.surfStrength = 2f;
            });
            beach.storm = true;
            if (remote) {
                beach.serverSwell = 3f;
                beach.serverSurf = 2f;
            }
            // Put first so the ride runs right after this scout.
            script.addFirst(beach);
            return true;
        }
    }

    /** Scripted player input: forward, jump, or nothing. */
    private static final class Steer extends Input {
        private final boolean fwd, jump;

        private Steer(boolean fwd, boolean jump) {
            this.fwd = fwd;
            this.jump = jump;
        }

        static Steer forward() { return new Steer(true, false); }
        static Steer tread() { return new Steer(false, true); }
        static Steer none() { return new Steer(false, false); }

        @Override
        public void tick(boolean slow, float slowFactor) {
            up = fwd;
            shiftKeyDown = false;
            right = false;
            left = false;
            down = false;
            forwardImpulse = fwd ? 1f : 0f;
            leftImpulse = 0f;
            jumping = jump;
        }
    }

    // --------------------------------------------------------------- helpers

    /** Puts every setting the run touches back to its default. */
    private static void defaults(WhitecapConfig cfg) {
        // A fresh config supplies the default values. debugMode is set to 0 directly.
        WhitecapConfig d = new WhitecapConfig();
        cfg.enabled = d.enabled;
        cfg.style = d.style;
        cfg.swellHeight = d.swellHeight;
        cfg.rainSwell = d.rainSwell;
        cfg.thunderSwell = d.thunderSwell;
        cfg.sheetOpacity = d.sheetOpacity;
        cfg.surfStrength = d.surfStrength;
        cfg.foamIntensity = d.foamIntensity;
        cfg.fresnelStrength = d.fresnelStrength;
        cfg.sunGlint = d.sunGlint;
        cfg.radius = d.radius;
        cfg.quality = d.quality;
        cfg.boatPhysics = d.boatPhysics;
        cfg.boatTilt = d.boatTilt;
        cfg.entityBobbing = d.entityBobbing;
        cfg.bobOtherPlayers = d.bobOtherPlayers;
        cfg.surfPush = d.surfPush;
        cfg.surfSpray = d.surfSpray;
        cfg.debugMode = 0;
    }

    /** Holds the local player flying still at a spot and view. */
    private static void pin(Minecraft mc, double x, double feetY, double z, float yaw, float pitch) {
        // Client-side only. Held flying with no motion, the player stays at the spot until the
        // segment moves them.
        LocalPlayer p = mc.player;
        p.getAbilities().flying = true;
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(x, feetY, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
    }

    private static void teleport(MinecraftServer server, double x, double y, double z, float yaw, float pitch) {
        // Runs on the server thread: dismounts first, then switches to creative, teleports and
        // turns on flying.
        server.execute(() -> {
            ServerPlayer sp = player(server);
            if (sp == null) return;
            if (sp.getVehicle() != null) sp.stopRiding();
            sp.setGameMode(GameType.CREATIVE);
            sp.teleportTo(server.overworld(), x, y, z, yaw, pitch);
            sp.getAbilities().flying = true;
            sp.onUpdateAbilities();
        });
    }

    private static void command(Minecraft mc, String command) {
        Whitecap.LOGGER.info("[WhitecapPhys] /{}", command);
        // Sent as a command from the player's connection, and logged so each step shows in the
        // log.
        mc.player.connection.sendCommand(command);
    }

    private static void shot(Minecraft mc, String name) {
        // Saved as physics/<name>.png under the screenshot folder, with the completion message
        // ignored.
        Screenshot.grab(mc.gameDirectory, "physics/" + name + ".png", mc.getMainRenderTarget(), c -> { });
    }

    private static ServerPlayer player(MinecraftServer server) {
        // The first listed player, or null with none online. Every server task checks for null.
        return server.getPlayerList().getPlayers().isEmpty() ? null
                : server.getPlayerList().getPlayers().get(0);
    }

    /** The spectrum's first component: unit direction x and z, wavelength,
     *  and phase speed per second. */
    private static double[] primary() {
        // Uses the first entries of the spectrum's m and n arrays as a direction. The wavelength
        // is SPEC_PERIOD over their length, and speed is ω·λ/2π, so ω = 1.5 with λ = 20 gives
        // about 4.77 blocks per second.
        SeaSpectrum sp = SeaState.current().spectrum();
        double len = Math.sqrt((double) sp.m[0] * sp.m[0] + (double) sp.n[0] * sp.n[0]);
        double lambda = WaveConstants.SPEC_PERIOD / len;
        return new double[] {sp.m[0] / len, sp.n[0] / len, lambda, sp.omega[0] * lambda / (2.0 * Math.PI)};
    }

    private static float yawOf(double dx, double dz) {
        // Minecraft yaw, where 0 faces +Z and −90 faces +X. For dx = 1, dz = 0 the result is −90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static Boat.Status status(Boat boat) {
        try {
            // Null on an access failure, which every status test treats as no match.
            return (Boat.Status) BOAT_STATUS.get(boat);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            // Opened once, at class load, for the reflective reads.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Double> abs(List<Double> v) {
        List<Double> out = new ArrayList<>(v.size());
        for (double d : v) out.add(Math.abs(d));
        return out;
    }

    /** The p-th percentile by nearest rank; NaN for no samples. */
    private static double pct(List<Double> v, int p) {
        if (v.isEmpty()) return Double.NaN;
        double[] a = v.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(a);
        return a[Math.min(a.length - 1, (int) Math.floor(p / 100.0 * (a.length - 1) + 0.5))];
    }

    // ------------------------------------------------------------------ sites

    /** Finds the ocean, beach, surf zone and crest run near the player, on the server thread. */
    private static Sites locate(MinecraftServer server) {
        ServerLevel ow = server.overworld();
        ServerPlayer sp = player(server);
        // Searches from the origin when no player is online.
        BlockPos start = sp == null ? BlockPos.ZERO : sp.blockPosition();
        int sea = ow.getSeaLevel();
        // Looks for a deep ocean first and falls back to any ocean.
        BlockPos ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        if (ocean == null) ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_OCEAN));
        // Defaults to 90 when no ocean was found.
        float openYaw = ocean == null ? 90f : DevTour.openSeaYaw(ow, ocean, sea);
        BlockPos beach = ocean == null ? null : DevTour.findBiome(ow, ocean, h -> h.is(BiomeTags.IS_BEACH));
        BlockPos water = beach == null ? null : DevTour.findWaterNear(ow, beach, sea);
        // The surf zone is sought seaward of the water near the beach, and only when both were
        // found.
        BlockPos surfZone = beach != null && water != null ? DevTour.seaward(ow, beach, water, 12, sea) : null;
        // The heading from the surf zone toward the beach, 0 when there is none.
        float shoreYaw = surfZone == null ? 0f : yawOf(beach.getX() - surfZone.getX(), beach.getZ() - surfZone.getZ());
        return new Sites(sea, ocean, openYaw, beach, surfZone, shoreYaw,
                ocean == null ? null : crestRun(ow, ocean, sea));
    }

    /**
     * The start nearest {@code near}, on a 48-block grid, from which 260
     * blocks along the primary swell stay open deep water.
     */
    private static BlockPos crestRun(ServerLevel ow, BlockPos near, int sea) {
        double dx = primary()[0], dz = primary()[1];
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int oz = -384; oz <= 384; oz += 48) {
            for (int ox = -384; ox <= 384; ox += 48) {
                int x0 = near.getX() + ox, z0 = near.getZ() + oz;
                double d2 = (double) ox * ox + (double) oz * oz;
                if (d2 >= bestD) continue;
                boolean open = true;
                for (int d = 0; d <= 260 && open; d += 8) {
                    int x = x0 + (int) Math.round(dx * d);
                    int z = z0 + (int) Math.round(dz * d);
                    open = ow.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) <= sea
                            && ow.getFluidState(new BlockPos(x, sea - 8, z)).is(FluidTags.WATER);
                }
                if (open) {
                    best = new BlockPos(x0, sea, z0);
                    bestD = d2;
                }
            }
        }
        Whitecap.LOGGER.info("[WhitecapPhys] crest run start {}", best);
        return best;
    }
}
