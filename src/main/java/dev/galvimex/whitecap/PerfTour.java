/*
 * Runs a scripted benchmark tour of a single-player world from three client event hooks. The
 * post-tick hook is a state machine. It waits out the join, has the integrated server find sites,
 * builds a queue of segments from them, and then plays the segments one at a time until the queue
 * is empty and the client disconnects and stops. Each segment gets begin once and then tick every
 * client tick until tick returns true; pre runs before every client tick, and frame runs before
 * every rendered frame, but frame only runs in the running state. World edits, teleports and game
 * rules are queued onto the server thread with server.execute, while pin forces the client-side
 * pose every tick. Park, BoatRide and Variants reset the config to defaults themselves, and Fly,
 * Spin and Look keep whatever config the segment before them left.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * A scripted performance plan: the join is measured first, then sites are located
 * and the camera is parked, flown and spun over them with the mod on and off,
 * taking screenshots along the way.
 *
 * <p>Ends by disconnecting and quitting the game.
 */
public final class PerfTour {

    /** Set when the game is started with -Dwhitecap.tourplan=perf. */
    static final boolean PLANNED = "perf".equals(System.getProperty("whitecap.tourplan", ""));

    /**
     * At 20 ticks a second this measures about 15 seconds of join before the site search starts.
     */
    private static final int JOIN_TICKS = 300;          // measure the join for this many ticks
    /**
     * Fly turns this into distance as FLY_SPEED * t / 20. After 20 ticks the camera has moved 30
     * blocks, and a 1200-tick leg covers 1800 blocks.
     */
    private static final double FLY_SPEED = 30;         // blocks/sec during flight legs
    /**
     * Applied once in state 0 through the client options.
     */
    private static final int RENDER_DISTANCE = 12;

    /**
     * -Dwhitecap.perf.fresh=x,z moves the start of the fresh-ocean search; coord falls back to
     * these defaults for a bad value.
     */
    private static final int FRESH_X = coord("whitecap.perf.fresh", 0, -12000);
    private static final int FRESH_Z = coord("whitecap.perf.fresh", 1, 14000);
    /** -Dwhitecap.perf.site=x,z starts the site search at that point instead of
     *  at the player. */
    private static final boolean SITE = System.getProperty("whitecap.perf.site", "").contains(",");
    /**
     * The last segment parks here. HOME_EYE_Y is an eye height, so Park subtracts the 1.62 eye
     * offset to get the feet position.
     */
    private static final double HOME_X = -799.5, HOME_EYE_Y = 69.62, HOME_Z = -839.5;
    /** Comma-list of segment groups to run (idle,flight,spin,boat,surf,cover,
     *  pond,frozen,fresh); empty runs them all. */
    private static final String ONLY = System.getProperty("whitecap.perf.only", "");

    /**
     * Reads part i of an "x,z" property. If the property is unset or has any count of parts other
     * than two, both coordinates take the fallback. A part that fails to parse falls back for that
     * coordinate only. For example, "100, -5" gives 100 for i 0 and -5 for i 1, because each part
     * is trimmed.
     */
    private static int coord(String prop, int i, int fallback) {
        String[] v = System.getProperty(prop, "").split(",");
        if (v.length != 2) return fallback;
        try { return Integer.parseInt(v[i].trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * An empty ONLY selects every group. Otherwise a group runs only if its name matches one of
     * the trimmed comma-separated entries, so "idle, spin" runs idle and spin. A name that matches
     * no group is simply never matched.
     */
    private static boolean want(String group) {
        if (ONLY.isEmpty()) return true;
        for (String g : ONLY.split(",")) if (g.trim().equals(group)) return true;
        return false;
    }

    // ── site discovery (server thread) ──────────────────────────────────────

    private record Sites(int sea, BlockPos ocean, BlockPos beach, BlockPos water,
                         float openYaw, BlockPos fresh, BlockPos frozen,
                         BlockPos platform, BlockPos canopy, BlockPos pond, BlockPos surfZone) {}

    // ── script ──────────────────────────────────────────────────────────────

    private final ArrayDeque<Seg> script = new ArrayDeque<>();
    /**
     * The segment in progress. It is null between segments, which tells state 3 to poll the next
     * one.
     */
    private Seg current;

    /**
     * 0 is one-time setup, 1 counts down the join, 2 waits for the sites, 3 runs segments, and 4
     * is finished and does nothing.
     */
    private int state;
    /**
     * Counts the join ticks down in state 1.
     */
    private int timer;
    /**
     * Written on the server thread by locate and read on the client thread in state 2, which is
     * why it is volatile. It stays null until the search finishes.
     */
    private volatile Sites sites;
    /**
     * Stays -1 while the tour runs. After the script ends it counts 100 ticks down to mc.stop(),
     * and while it is non-negative the tick hook does nothing else.
     */
    private int quitTimer = -1;

    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Pre event) {
        // Per-frame camera updates, smoother than the 20 Hz tick.
        Minecraft mc = Minecraft.getInstance();
        // Frame updates only run in state 3. The partial tick is the fraction of the way to the
        // next tick, and Spin and Look use it to interpolate the rotation between tick poses.
        if (current != null && mc.player != null && state == 3) {
            current.frame(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    @SubscribeEvent
    public void onClientTickPre(ClientTickEvent.Pre event) {
        // Runs before the client tick so a segment can set velocities first.
        Minecraft mc = Minecraft.getInstance();
        // BoatRide depends on this order: its pre sets the boat's velocity before the client tick
        // moves the boat.
        if (current != null && mc.player != null) current.pre(mc);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The shutdown countdown is checked first, because after disconnect there is no level or
        // player, and the checks below would return early.
        if (quitTimer >= 0) {
            if (--quitTimer == 0) {
                Whitecap.LOGGER.info("[WhitecapTour] perf run complete, exiting");
                mc.stop();
            }
            return;
        }
        // Nothing runs until a world with a player is loaded on an integrated server, because
        // every world edit and teleport goes through that server.
        if (mc.level == null || mc.player == null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) return;
        // Closes any open screen every tick so that no menu covers the view or the screenshots.
        if (mc.screen != null) mc.setScreen(null);

        switch (state) {
            // One-time setup: fixed client options so every run renders alike, default mod config,
            // the screenshot folder, and then frozen time, weather and mob spawning on the server.
            case 0 -> {
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.options.renderDistance().set(RENDER_DISTANCE);
                mc.options.enableVsync().set(false);
                mc.options.framerateLimit().set(260);

                // One knob set, owned here, so a segment cannot inherit whatever
                // the last one left behind.
                defaults(WhitecapConfig.get());

                // Screenshot.grab writes under the screenshots directory, so the perf subfolder
                // used by shot has to exist first.
                new File(mc.gameDirectory, "screenshots/perf").mkdirs();
                // Game rules and weather belong to the server, so they are queued onto its thread
                // instead of being set from the client tick.
                server.execute(() -> {
                    server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
                    // Clear weather for a million ticks, with no rain or thunder, and the time
                    // fixed at 5500 with the daylight cycle off. This keeps lighting the same in
                    // every segment.
                    server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                    server.overworld().setDayTime(5_500L);
                    ServerPlayer sp = player(server);
                    if (sp != null) sp.setGameMode(GameType.CREATIVE);
                });

                // From here the join countdown runs once per tick in state 1.
                timer = JOIN_TICKS;
                state = 1;
                Whitecap.LOGGER.info("[WhitecapTour] perf plan: measuring the join for {} ticks", JOIN_TICKS);
            }
            case 1 -> {
                // Because the decrement comes first, with 300 the countdown ends on the 300th tick
                // after setup.
                if (--timer > 0) return;
                // The search can be slow. It runs on the server while the client keeps ticking
                // through state 2.
                Perf.phase("locate");
                state = 2;
                server.execute(() -> sites = locate(server));
            }
            case 2 -> {
                // Polls every tick until the server-thread search publishes its result.
                if (sites == null) return;
                // If no ocean was found, buildScript adds nothing. The next tick then finds an
                // empty queue and ends the run at once.
                buildScript(sites);
                state = 3;
            }
            case 3 -> {
                // A segment's begin runs in the same tick as its first tick call.
                if (current == null) {
                    current = script.poll();
                    if (current == null) {
                        Perf.phase("end");
                        Whitecap.LOGGER.info("[WhitecapTour] perf plan DONE");
                        defaults(WhitecapConfig.get());
                        // Leaves the world first, then starts the 100-tick countdown to stopping
                        // the client.
                        mc.level.disconnect();
                        mc.disconnect();
                        quitTimer = 100;
                        state = 4;
                        return;
                    }
                    Whitecap.LOGGER.info("[WhitecapTour] segment {}", current.name);
                    current.begin(mc, server);
                }
                // A finished segment is replaced on the next tick, not on this one.
                if (current.tick(mc, server)) current = null;
            }
            default -> {}
        }
    }

    private void buildScript(Sites s) {
        // Every position below is derived from the ocean site, so without one the script stays
        // empty.
        if (s.ocean == null) {
            Whitecap.LOGGER.warn("[WhitecapTour] no ocean found; perf plan has nothing to measure");
            return;
        }
        // The water plane: one below sea level plus 8/9 of a block, so with sea 63
        // that is 62.888...; camera heights below are offsets from this.
        double plane = s.sea - 1 + 8.0 / 9.0;

        // Block-centre coordinates of the ocean site. dir points from the ocean toward the beach
        // as given by DevTour.unit, or +X when there is no beach; by yawOf, +X is yaw -90.
        double ox = s.ocean.getX() + 0.5, oz = s.ocean.getZ() + 0.5;
        double[] dir = s.beach != null ? DevTour.unit(s.ocean.getX(), s.ocean.getZ(),
                s.beach.getX(), s.beach.getZ()) : new double[]{1, 0};
        float flyYaw = yawOf(dir[0], dir[1]);

        // Idle over the ocean, mod on then off.
        if (want("idle")) {
            // After the pose come mod on or off, a settle cap of 900 ticks, a hold of 400, a shot
            // every 200 and no tweak. That gives idle_on shots named _10s and _20s.
            script.add(new Park("idle_on", ox, plane + 8, oz, flyYaw, 15f, true, 900, 400, 200, null));
            // With the mod off, Park settles after exactly 160 ticks, so a cap of 160 never cuts
            // the wait short.
            script.add(new Park("idle_off", ox, plane + 8, oz, flyYaw, 15f, false, 160, 400, 200, null));
        }

        // Flight: three legs, on/off/on, starting 300 blocks back from the ocean site.
        double fx = ox - dir[0] * 300, fz = oz - dir[1] * 300;
        // Flights start 300 blocks back along dir from the ocean site, at plane + 24. Each
        // 1200-tick leg at 30 blocks per second covers 1800 blocks through the site and past it.
        if (want("flight")) {
            // A pre_ Park with hold 0 only teleports, sets the mod state and waits to settle. The
            // Fly after it keeps that config, because Fly does not reset it, and Fly starts from
            // this pose.
            script.add(new Park("pre_flight_on", fx, plane + 24, fz, flyYaw, 12f, true, 900, 0, 0, null));
            // The first leg shoots every 40 ticks (2 s); the later legs shoot every 80.
            script.add(new Fly("flight_on", fx, plane + 24, fz, dir[0], dir[1], flyYaw, 12f, 1200, 40));
            script.add(new Park("pre_flight_off", fx, plane + 24, fz, flyYaw, 12f, false, 200, 0, 0, null));
            script.add(new Fly("flight_off", fx, plane + 24, fz, dir[0], dir[1], flyYaw, 12f, 1200, 80));
            script.add(new Park("pre_flight_again", fx, plane + 24, fz, flyYaw, 12f, true, 900, 0, 0, null));
            script.add(new Fly("flight_again", fx, plane + 24, fz, dir[0], dir[1], flyYaw, 12f, 1200, 80));
        }

        // Spin and look-around, rooted on the platform site when there is one.
        BlockPos spinAt = s.platform != null ? s.platform : s.ocean;
        // Spin and look are centred on the platform site if one was found, and on the ocean site
        // otherwise.
        double sx = spinAt.getX() + 0.5, sz = spinAt.getZ() + 0.5;
        if (want("spin")) {
            script.add(new Park("pre_spin_on", sx, plane + 10, sz, 0, 12f, true, 900, 0, 0, null));
            // 0.9 degrees per tick over 400 ticks makes exactly one 360-degree turn, with a shot
            // every 40 ticks, which is every 36 degrees.
            script.add(new Spin("spin_on", sx, plane + 10, sz, 0, 12f, 0.9f, 400, 40));
            // Look has no settle phase and takes no shots. It follows straight on from the spin at
            // the same spot and with the same config.
            script.add(new Look("look_on", sx, plane + 10, sz, 0, 200));
            script.add(new Park("pre_spin_off", sx, plane + 10, sz, 0, 12f, false, 160, 0, 0, null));
            script.add(new Spin("spin_off", sx, plane + 10, sz, 0, 12f, 0.9f, 400, 40));
            script.add(new Look("look_off", sx, plane + 10, sz, 0, 200));
        }

        // Open-sea boat: calm, then with a raised swell and surf.
        if (want("boat")) {
            // BoatRide resets the config itself and never sets enabled, so it runs with the
            // default enabled value: 800 ticks afloat with a shot every 80.
            script.add(new BoatRide("boat_on", ox, oz, s.openYaw, s.sea, 800, 80, null));
            // The tweak runs after defaults in begin, so only swell and surf differ from the calm
            // ride.
            script.add(new BoatRide("boat_rough", ox, oz, s.openYaw, s.sea, 400, 80,
                    c -> { c.swellHeight = 1.4f; c.surfStrength = 2f; }));
        }

        // Surf: eyes at the waterline facing out to sea, calm then rough,
        // followed by a rough spin.
        if (s.surfZone != null && want("surf")) {
            // locate only sets surfZone when both beach and water exist.
            double zx = s.surfZone.getX() + 0.5, zz = s.surfZone.getZ() + 0.5;
            // seaward is the yaw from the beach toward the surf zone, or yaw 0 (+Z) when there is
            // no beach.
            float seaward = s.beach == null ? 0 : yawOf(zx - s.beach.getX(), zz - s.beach.getZ());
            // With sea 63 the plane is about 62.89, which puts the eye at about 63.73, just above
            // the water.
            script.add(new Park("surfeye_on", zx, plane + 0.84, zz, seaward, 6f, true, 900, 400, 200, null));
            script.add(new Park("surfeye_rough", zx, plane + 0.84, zz, seaward, 6f, true, 900, 400, 200,
                    c -> { c.swellHeight = 1.4f; c.surfStrength = 2f; }));
            // The rough tweak set here carries into the Spin that follows. That spin makes one
            // full turn from the seaward yaw, with a shot every 100 ticks.
            script.add(new Park("pre_spin_rough", zx, plane + 3, zz, seaward, 25f, true, 900, 0, 0,
                    c -> { c.swellHeight = 1.4f; c.surfStrength = 2f; }));
            script.add(new Spin("spin_rough", zx, plane + 3, zz, seaward, 25f, 0.9f, 400, 100));
        }

        // Cover: a platform built out at sea and a leaf canopy by the shore,
        // each shot in every look.
        if (s.platform != null && s.beach != null && want("cover")) {
            // The high view sits 28 blocks from the platform on the platform-to-beach line, and
            // atP looks back at the platform.
            BlockPos p = s.platform;
            double[] toLand = DevTour.unit(p.getX(), p.getZ(), s.beach.getX(), s.beach.getZ());
            double hx = p.getX() + 0.5 + toLand[0] * 28, hz = p.getZ() + 0.5 + toLand[1] * 28;
            float atP = yawOf(p.getX() + 0.5 - hx, p.getZ() + 0.5 - hz);
            // Tiles settle once before the platform exists. regrow_cover settles again after the
            // edit, so the Variants shots see the built cover.
            script.add(new Park("pre_cover", hx, plane + 30, hz, atP, 47f, true, 900, 0, 0, null));
            // The world edit runs on the server thread, inside Build.begin.
            script.add(new Build("build_cover", level -> buildCover(level, s)));
            script.add(new Park("regrow_cover", hx, plane + 30, hz, atP, 47f, true, 900, 0, 0, null));
            script.add(new Variants("cover_platform_high", hx, plane + 30, hz, atP, 47f));

            // Low view near the water, looking toward the platform.
            double lx = p.getX() + 0.5 + toLand[0] * 26, lz = p.getZ() + 0.5 + toLand[1] * 26;
            // The low view is on the same line as the high view, 2 blocks closer, so atP still
            // points at the platform.
            script.add(new Variants("cover_platform_low", lx, plane + 5, lz, atP, 11f));

            // The canopy view is 16 blocks from the canopy along the beach-to-water direction,
            // with its yaw computed to face the canopy.
            if (s.canopy != null && s.water != null) {
                double[] out = DevTour.unit(s.beach.getX(), s.beach.getZ(), s.water.getX(), s.water.getZ());
                double cx = s.canopy.getX() + 0.5 + out[0] * 16, cz = s.canopy.getZ() + 0.5 + out[1] * 16;
                script.add(new Variants("cover_canopy", cx, plane + 5, cz,
                        yawOf(s.canopy.getX() + 0.5 - cx, s.canopy.getZ() + 0.5 - cz), 17f));
            }
        }

        // Pond: level a pad on land near the beach, then dig a small pond in it.
        if (s.pond != null && want("pond")) {
            // The pad covers offsets -1 to 12 from p. px = p.x - 5 and pz = p.z + 6 put the camera
            // on the pad's -X side, halfway across in z. By yawOf, yaw -90 is the +X direction.
            BlockPos p = s.pond;
            // Stand above the pad, facing -X across the pond.
            double px = p.getX() + 6 - 11, pz = p.getZ() + 6;
            // The grass surface is at p.getY(), so the eye sits 8 blocks above the pad.
            script.add(new Park("pre_pad", px, p.getY() + 1 + 7, pz, -90, 30f, true, 900, 0, 0, null));
            script.add(new Build("pond_pad", level -> levelPad(level, p)));
            // Cinematic mode set here is still active when PondSequence takes its first three
            // shots.
            script.add(new Park("pre_pond", px, p.getY() + 1 + 7, pz, -90, 30f, true, 900, 0, 0,
                    c -> c.setCinematic(true)));
            script.add(new PondSequence("pond", s, px, p.getY() + 1 + 7, pz));
        }

        // Frozen and fresh ocean views.
        if (s.frozen != null && want("frozen"))
            script.add(new Park("frozen_on", s.frozen.getX() + 0.5, plane + 10, s.frozen.getZ() + 0.5,
                    0, 20f, true, 1200, 600, 200, null));
        // The fresh flight runs along +X at yaw -90, so the camera moves the way it faces.
        if (s.fresh != null && want("fresh")) {
            double gx = s.fresh.getX() + 0.5, gz = s.fresh.getZ() + 0.5;
            // This settle cap is 1200 ticks, higher than the 900 used elsewhere.
            script.add(new Park("pre_fresh", gx, plane + 24, gz, -90, 12f, true, 1200, 0, 0, null));
            script.add(new Fly("fresh_on", gx, plane + 24, gz, 1, 0, -90, 12f, 1200, 40));
        }

        // Last: back to the home spot.
        script.add(new Park("home", HOME_X, HOME_EYE_Y, HOME_Z, 0, 10f, true, 100, 20, 0, null));

        // The count includes the final home segment.
        Whitecap.LOGGER.info("[WhitecapTour] perf script: {} segments; sites {}", script.size(), s);
    }

    // ── site search ─────────────────────────────────────────────────────────

    private static Sites locate(MinecraftServer server) {
        // Runs on the server thread, queued from state 1, and the result is handed back through
        // the sites field.
        ServerLevel ow = server.overworld();
        ServerPlayer sp = player(server);
        int sea = ow.getSeaLevel();

        // With the site override, the search starts at the property coordinates at sea level, with
        // 0 for a part that fails to parse. Otherwise it starts at the first player's block, or at
        // the origin if there is none.
        BlockPos start = SITE ? new BlockPos(coord("whitecap.perf.site", 0, 0), sea,
                coord("whitecap.perf.site", 1, 0))
                : sp == null ? BlockPos.ZERO : sp.blockPosition();
        // Deep ocean is preferred, with any ocean as the fallback. Beach is searched from the
        // ocean, and water from the beach. With no ocean, openYaw is 90.
        BlockPos ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        if (ocean == null) ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_OCEAN));
        BlockPos beach = ocean == null ? null : DevTour.findBiome(ow, ocean, h -> h.is(BiomeTags.IS_BEACH));
        BlockPos water = beach == null ? null : DevTour.findWaterNear(ow, beach, sea);
        float openYaw = ocean == null ? 90 : DevTour.openSeaYaw(ow, ocean, sea);

        // The fresh-ocean search starts at its own coordinate, not at the player.
        BlockPos fresh = DevTour.findBiome(ow, new BlockPos(FRESH_X, sea, FRESH_Z),
                h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        // Frozen ocean is searched from the same start as the main ocean.
        BlockPos frozen = DevTour.findBiome(ow, start,
                h -> h.is(Biomes.FROZEN_OCEAN) || h.is(Biomes.DEEP_FROZEN_OCEAN));

        // These four need both a beach and water and stay null otherwise, which drops the surf,
        // cover and pond groups and roots the spin on the ocean.
        BlockPos platform = null, canopy = null, pond = null, surfZone = null;
        if (beach != null && water != null) {
            // Platform 36 blocks out to sea, surf zone 12, canopy 2 blocks inland
            // of the water.
            platform = DevTour.seaward(ow, beach, water, 36, sea);
            surfZone = DevTour.seaward(ow, beach, water, 12, sea);
            // in points from the water toward the beach. Two steps along it, rounded to whole
            // blocks, put the canopy inland of the water at sea level; with in = (1, 0), the
            // canopy lands at water.x + 2.
            double[] in = DevTour.unit(water.getX(), water.getZ(), beach.getX(), beach.getZ());
            canopy = new BlockPos((int) Math.round(water.getX() + in[0] * 2),
                    sea, (int) Math.round(water.getZ() + in[1] * 2));
            pond = landSpot(ow, beach, sea);
        }
        return new Sites(sea, ocean, beach, water, openYaw, fresh, frozen, platform, canopy, pond, surfZone);
    }

    /** Dry land 1-6 blocks above sea level with no leaves on top, searched in
     * growing rings around the beach. */
    private static BlockPos landSpot(ServerLevel ow, BlockPos near, int sea) {
        // Walks square rings of radius 4, 8, up to 96 on a 4-block grid. The max test keeps only
        // each ring's border, so the first ring checks 8 points, and the first hit in the nearest
        // ring wins.
        for (int r = 4; r <= 96; r += 4)
            for (int dz = -r; dz <= r; dz += 4)
                for (int dx = -r; dx <= r; dx += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = near.getX() + dx, z = near.getZ() + dz;
                    // The heightmap gives the first free Y above the surface, so subtracting one
                    // gives the top block. It must be 1 to 6 above sea level.
                    int top = ow.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                    if (top < sea + 1 || top > sea + 6) continue;
                    // Same top without leaves: the surface is not foliage.
                    if (ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1 != top) continue;
                    // Motion-blocking heightmaps count fluids, so a water top is rejected here.
                    if (!ow.getFluidState(new BlockPos(x, top, z)).isEmpty()) continue;
                    return new BlockPos(x, top, z);
                }
        return null;
    }

    /** A 14x14 flat pad: grass top, three layers of dirt below, cleared air above. */
    private static void levelPad(ServerLevel ow, BlockPos p) {
        // Offsets -1 to 12 give 14 columns each way. Every column gets dirt at dy -3 to -1, grass
        // at 0 and air from 1 to 14, with flag 3 to update neighbours and notify clients.
        for (int dz = -1; dz < 13; dz++)
            for (int dx = -1; dx < 13; dx++) {
                for (int dy = -3; dy <= 14; dy++) {
                    BlockState b = dy < 0 ? Blocks.DIRT.defaultBlockState()
                            : dy == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : Blocks.AIR.defaultBlockState();
                    ow.setBlock(p.offset(dx, dy, dz), b, 3);
                }
            }
    }

    /** A plank platform 20 blocks above sea level plus a persistent leaf canopy
     * 2 above it, placed only into air. */
    private static void buildCover(ServerLevel ow, Sites s) {
        // Lays an 11x11 plank slab at sea + 20 centred on the platform site, replacing whatever is
        // there. Then it lays a 7x7 layer of leaves at sea + 2 around the canopy site, only in air
        // cells. The leaves are persistent, so they do not decay.
        int sea = s.sea;
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        for (int dz = -5; dz <= 5; dz++)
            for (int dx = -5; dx <= 5; dx++)
                ow.setBlock(new BlockPos(s.platform.getX() + dx, sea + 20, s.platform.getZ() + dz), planks, 3);
        if (s.canopy != null) {
            BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
            for (int dz = -3; dz <= 3; dz++)
                for (int dx = -3; dx <= 3; dx++) {
                    BlockPos p = new BlockPos(s.canopy.getX() + dx, sea + 2, s.canopy.getZ() + dz);
                    if (ow.getBlockState(p).isAir()) ow.setBlock(p, leaves, 3);
                }
        }
        Whitecap.LOGGER.info("[WhitecapTour] cover built: platform {} (y {}), canopy {}",
                s.platform, sea + 20, s.canopy);
    }

    // ── segments ────────────────────────────────────────────────────────────

    private abstract class Seg {
        /**
         * t counts ticks within the segment. Subclasses increment it themselves, and Park and
         * BoatRide reset it between their phases.
         */
        final String name;
        int t;
        Seg(String name) { this.name = name; }
        /**
         * Called once, right before the segment's first tick. pre runs before every client tick,
         * frame before every rendered frame, and tick returns true when the segment is done.
         */
        void begin(Minecraft mc, MinecraftServer server) {}
        void pre(Minecraft mc) {}
        void frame(Minecraft mc, float partial) {}
        abstract boolean tick(Minecraft mc, MinecraftServer server);
    }

    /** Park a view, wait for it to settle, then hold it with periodic shots. */
    private final class Park extends Seg {
        final double x, eyeY, z;
        final float yaw, pitch;
        final boolean modOn;
        final int settleCap, hold, shotEvery;
        final Consumer<WhitecapConfig> tweak;
        /**
         * False while waiting for the view to settle, true during the hold.
         */
        boolean settled;

        Park(String name, double x, double eyeY, double z, float yaw, float pitch,
             boolean modOn, int settleCap, int hold, int shotEvery, Consumer<WhitecapConfig> tweak) {
            super(name);
            this.x = x; this.eyeY = eyeY; this.z = z; this.yaw = yaw; this.pitch = pitch;
            this.modOn = modOn; this.settleCap = settleCap; this.hold = hold;
            this.shotEvery = shotEvery; this.tweak = tweak;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            // Resets the config, sets the mod on or off and applies the tweak, then queues the
            // server teleport. Meanwhile pin holds the client pose.
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            cfg.enabled = modOn;
            if (tweak != null) tweak.accept(cfg);
            // Subtracting the 1.62 eye height turns the eye Y into a feet Y.
            teleport(server, x, eyeY - 1.62, z, yaw, pitch);
            Perf.phase("settle_" + name);
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Pinning every tick, even while settling, stops the camera from drifting.
            pin(mc, x, eyeY - 1.62, z, yaw, pitch);
            t++;
            if (!settled) {
                // With the mod on, settle on the tile data rather than a tick count.
                boolean ready = modOn ? (t >= 60 && grown()) : t >= 160;
                if (!ready && t < settleCap) return false;
                settled = true;
                Whitecap.LOGGER.info("[WhitecapTour] {} settled after {} ticks ({}) | {}",
                        name, t, ready ? "ready" : "TIMED OUT",
                        WhitecapRenderer.INSTANCE.store().describe());
                // t restarts for the hold so shot names count seconds from settling. hold 0 makes
                // a settle-only step that ends here.
                t = 0;
                if (hold == 0) return true;
                Perf.phase(name);
                return false;
            }
            // The shot name counts whole seconds, so t 200 gives name_10s.
            if (shotEvery > 0 && t % shotEvery == 0) shot(mc, name + "_" + (t / 20) + "s");
            return t >= hold;
        }
    }

    /** Straight-line flight at FLY_SPEED blocks/sec, pinned every tick. */
    private final class Fly extends Seg {
        final double x0, eyeY, z0, dx, dz;
        final float yaw, pitch;
        final int ticks, shotEvery;

        Fly(String name, double x0, double eyeY, double z0, double dx, double dz,
            float yaw, float pitch, int ticks, int shotEvery) {
            super(name);
            this.x0 = x0; this.eyeY = eyeY; this.z0 = z0; this.dx = dx; this.dz = dz;
            this.yaw = yaw; this.pitch = pitch; this.ticks = ticks; this.shotEvery = shotEvery;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) { Perf.phase(name); }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // d grows linearly with t, so at t 20 the offset is the direction scaled by 30. The
            // first tick already places the camera 1.5 blocks along.
            double d = FLY_SPEED * t / 20.0;
            pin(mc, x0 + dx * d, eyeY - 1.62, z0 + dz * d, yaw, pitch);
            if (shotEvery > 0 && t % shotEvery == 0) shot(mc, name + "_" + (t / 20) + "s");
            return t >= ticks;
        }
    }

    /** Position held, yaw advancing degPerTick each tick and interpolated per frame. */
    private final class Spin extends Seg {
        final double x, eyeY, z;
        final float yaw0, pitch, degPerTick;
        final int ticks, shotEvery;

        Spin(String name, double x, double eyeY, double z, float yaw0, float pitch,
             float degPerTick, int ticks, int shotEvery) {
            super(name);
            this.x = x; this.eyeY = eyeY; this.z = z; this.yaw0 = yaw0; this.pitch = pitch;
            this.degPerTick = degPerTick; this.ticks = ticks; this.shotEvery = shotEvery;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) { Perf.phase(name); }

        @Override
        void frame(Minecraft mc, float partial) { mc.player.setYRot(yaw0 + degPerTick * (t + partial)); }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            pin(mc, x, eyeY - 1.62, z, yaw0 + degPerTick * t, pitch);
            if (shotEvery > 0 && t % shotEvery == 0) shot(mc, name + "_" + (t / 20) + "s");
            return t >= ticks;
        }
    }

    /** Position held, yaw swinging +-110 degrees and pitch nodding +-14 degrees
     * around 18, recomputed each frame from tick plus partial. */
    private final class Look extends Seg {
        final double x, eyeY, z;
        final float yaw0;
        final int ticks;

        Look(String name, double x, double eyeY, double z, float yaw0, int ticks) {
            super(name);
            this.x = x; this.eyeY = eyeY; this.z = z; this.yaw0 = yaw0; this.ticks = ticks;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) { Perf.phase(name); }

        @Override
        void frame(Minecraft mc, float partial) {
            mc.player.setYRot(yawAt(t + partial));
            mc.player.setXRot(pitchAt(t + partial));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            pin(mc, x, eyeY - 1.62, z, yawAt(t), pitchAt(t));
            return t >= ticks;
        }

        /**
         * The yaw swings 110 degrees either way with a 40-tick period. The pitch swings between 4
         * and 32 with a 53-tick period. Because the periods differ, the motion does not repeat
         * within the 200-tick segments used here.
         */
        private float yawAt(float tick) { return yaw0 + 110 * (float) Math.sin(Math.PI * 2 * tick / 40.0); }
        private float pitchAt(float tick) { return 18 + 14 * (float) Math.sin(Math.PI * 2 * tick / 53.0); }
    }

    /** Ride a boat from the ocean site, turning round when it runs aground. */
    private final class BoatRide extends Seg {
        final double x, z;
        final int sea, ticks, shotEvery;
        final Consumer<WhitecapConfig> tweak;
        /**
         * Not final, because pre flips it by 180 whenever the boat runs aground.
         */
        float yaw;
        boolean mounted;
        /**
         * mountWait counts ticks spent waiting to board. stalled counts consecutive slow ticks.
         */
        int mountWait, stalled;

        BoatRide(String name, double x, double z, float yaw, int sea, int ticks,
                 int shotEvery, Consumer<WhitecapConfig> tweak) {
            super(name);
            this.x = x; this.z = z; this.yaw = yaw; this.sea = sea;
            this.ticks = ticks; this.shotEvery = shotEvery; this.tweak = tweak;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            if (tweak != null) tweak.accept(cfg);
            // Moves the client too, so the local player is already near the boat before the server
            // teleport arrives.
            mc.player.getAbilities().flying = false;
            mc.player.setPos(x, sea + 0.5, z);
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                ServerLevel ow = server.overworld();
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
                // The player is placed at sea + 0.5 and the boat slightly below the surface.
                // startRiding with force true boards even if normal mounting checks would refuse.
                sp.teleportTo(ow, x, sea + 0.5, z, yaw, 6f);
                Boat boat = EntityType.BOAT.create(ow);
                if (boat == null) return;
                boat.moveTo(x, sea - 0.4, z, yaw, 0);
                ow.addFreshEntity(boat);
                sp.startRiding(boat, true);
            });
            Perf.phase("settle_" + name);
        }

        @Override
        void pre(Minecraft mc) {
            // Nothing is steered until the client sees the player in the boat.
            if (!mounted) return;
            // The boat is steered through its own delta movement.
            if (mc.player.getVehicle() instanceof Boat b) {
                // A boat barely moving for several ticks has run aground: turn round.
                stalled = t > 20 && b.getDeltaMovement().horizontalDistanceSqr() < 0.0025 ? stalled + 1 : 0;
                if (stalled > 5) { yaw += 180; stalled = 0;
                    Whitecap.LOGGER.info("[WhitecapTour] {}: aground, turning round", name); }
                b.setYRot(yaw);
                double v = 0.4;
                // 0.4 blocks per tick, or 8 blocks per second, along the yaw: x = -sin and z =
                // cos, so yaw 0 drives +Z as in yawOf. The vertical speed is kept so the boat
                // still floats.
                b.setDeltaMovement(-Math.sin(Math.toRadians(yaw)) * v, b.getDeltaMovement().y,
                        Math.cos(Math.toRadians(yaw)) * v);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Waits up to 200 ticks to board. If boarding never happens, the segment ends early
            // without riding.
            if (!mounted) {
                if (mc.player.getVehicle() instanceof Boat) {
                    mounted = true;
                    t = 0;
                    Perf.phase(name);
                } else if (++mountWait > 200) {
                    Whitecap.LOGGER.warn("[WhitecapTour] {}: never got into the boat", name);
                    return true;
                }
                return false;
            }
            // The camera follows the boat's heading and looks 6 degrees down.
            mc.player.setYRot(yaw);
            mc.player.setXRot(6f);
            t++;
            if (shotEvery > 0 && t % shotEvery == 0) shot(mc, name + "_" + (t / 20) + "s");
            if (t < ticks) return false;
            // Dismount and restore flight for whatever runs next.
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                if (sp.getVehicle() != null) { Entity boat = sp.getVehicle(); sp.stopRiding(); boat.discard(); }
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
            });
            return true;
        }
    }

    /** One world edit on the server, then a short wait for it to land. */
    private final class Build extends Seg {
        final Consumer<ServerLevel> op;

        Build(String name, Consumer<ServerLevel> op) {
            super(name);
            this.op = op;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            Perf.phase(name);
            // The edit runs on the server thread. The 10 ticks below give the resulting block
            // changes time to reach the client.
            server.execute(() -> op.accept(server.overworld()));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Build has no position of its own, so it holds the pose pin stored during the segment
            // before it.
            pin(mc, pinX, pinY, pinZ, pinYaw, pinPitch);
            return ++t >= 10;
        }
    }

    /** Digs a 4x4 pond in the pad and pours one source beside it, then shoots it
     * cinematic, vanilla, in the distance-field debug view and with the mod off. */
    private final class PondSequence extends Seg {
        final Sites s;
        final double x, eyeY, z;
        final float yaw = -90, pitch = 30f;

        PondSequence(String name, Sites s, double x, double eyeY, double z) {
            super(name);
            this.s = s; this.x = x; this.eyeY = eyeY; this.z = z;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            Perf.phase(name);
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                BlockPos p = s.pond;
                // Fills a 4x4 area two blocks deep with water, replacing the grass at p.y and the
                // dirt below it. The lone source at (8, 1, 8) sits one block above the grass, on
                // top of the pad.
                for (int dz = 0; dz < 4; dz++) for (int dx = 0; dx < 4; dx++)
                    for (int dy = 0; dy < 2; dy++)
                        ow.setBlock(p.offset(dx, -dy, dz), Blocks.WATER.defaultBlockState(), 3);
                // One poured source on the pad, away from the pond.
                ow.setBlock(p.offset(8, 1, 8), Blocks.WATER.defaultBlockState(), 3);
                Whitecap.LOGGER.info("[WhitecapTour] pond dug at {}, bucket poured at {}", p, p.offset(8, 1, 8));
            });
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, eyeY - 1.62, z, yaw, pitch);
            t++;
            WhitecapConfig cfg = WhitecapConfig.get();
            // Timeline: cinematic shots (cinematic was set by pre_pond) at ticks 3, 12 and 80,
            // then cinematic off at 81 and a vanilla shot at 110. Debug mode 2 at 111 is shot at
            // 140, the mod goes off at 141 and is shot at 170. Each look change comes one tick
            // after a shot and leaves 29 ticks before the next shot.
            switch (t) {
                case 3 -> shot(mc, "pond_cinematic_t3");
                case 12 -> shot(mc, "pond_cinematic_t12");
                case 80 -> { shot(mc, "pond_cinematic_t80"); }
                case 81 -> cfg.setCinematic(false);
                case 110 -> { shot(mc, "pond_vanilla"); }
                case 111 -> cfg.debugMode = 2;
                case 140 -> { shot(mc, "pond_dfield"); }
                case 141 -> { cfg.debugMode = 0; cfg.enabled = false; }
                case 170 -> shot(mc, "pond_off");
                default -> {}
            }
            if (t < 175) return false;
            // Leaves factory settings for whatever segment comes next.
            defaults(cfg);
            return true;
        }
    }

    /** Hold a fixed view and shoot it once in each look: vanilla, cinematic,
     * distance-field debug and mod off. */
    private final class Variants extends Seg {
        final double x, eyeY, z;
        final float yaw, pitch;
        /**
         * The order of the looks. Each entry is set up right after the previous entry's shot.
         */
        static final String[] LOOKS = {"vanilla", "cinematic", "dfield", "off"};
        /**
         * idx -1 means nothing is configured yet. wait counts ticks since the last step.
         */
        int idx = -1, wait;

        Variants(String name, double x, double eyeY, double z, float yaw, float pitch) {
            super(name);
            this.x = x; this.eyeY = eyeY; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            Perf.phase(name);
            teleport(server, x, eyeY - 1.62, z, yaw, pitch);
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            pin(mc, x, eyeY - 1.62, z, yaw, pitch);
            // need is 0 at idx -1, so the first tick sets up vanilla at once. Vanilla then waits
            // 60 ticks and each later look 30, so a run lasts at least 1 + 60 + 90 = 151 ticks and
            // ends on defaults.
            int need = idx < 0 ? 0 : idx == 0 ? 60 : 30;
            // Before the first shot, wait for the tiles to grow, capped at 600 ticks.
            if (idx == 0 && !grown() && wait < 600) need = Integer.MAX_VALUE;
            if (++wait < need) return false;
            if (idx >= 0) shot(mc, name + "_" + LOOKS[idx]);
            idx++;
            wait = 0;
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            if (idx >= LOOKS.length) return true;
            switch (LOOKS[idx]) {
                case "cinematic" -> cfg.setCinematic(true);
                case "dfield" -> cfg.debugMode = 2;
                case "off" -> cfg.enabled = false;
                default -> {} // plain defaults
            }
            return false;
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** Restore the config to its factory settings, with debug mode off. */
    private static void defaults(WhitecapConfig cfg) {
        // A new WhitecapConfig supplies the factory values. Each field is copied onto the live
        // instance, and debugMode is forced to 0.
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

    /** True once the tile store census around the camera has tiles (panel 0)
     * and nothing counted in panels 6 and 7. */
    private static boolean grown() {
        // census fills an 11-slot count array for the camera position. Only slots 0, 6 and 7 are
        // read: the tiles are ready when slot 0 is positive and slots 6 and 7 are both zero.
        int[] c = new int[11];
        TileStore store = WhitecapRenderer.INSTANCE.store();
        store.census(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(), c);
        return c[0] > 0 && c[6] + c[7] == 0;
    }

    /** Re-apply the pose and stash it so later segments can hold it. */
    private void pin(Minecraft mc, double x, double feetY, double z, float yaw, float pitch) {
        // Turning flight on and zeroing velocity keeps gravity and leftover motion from moving the
        // player between pins.
        LocalPlayer p = mc.player;
        p.getAbilities().flying = true;
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(x, feetY, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
        // The stored pose lets a Build segment, which has no position, hold the previous view.
        pinX = x; pinY = feetY; pinZ = z; pinYaw = yaw; pinPitch = pitch;
    }

    /**
     * Written only by pin and read only by Build.
     */
    private double pinX, pinY, pinZ;
    private float pinYaw, pinPitch;

    /**
     * The server-side counterpart of pin. It dismounts the player, sets creative mode, teleports,
     * and turns flight on, all queued onto the server thread.
     */
    private static void teleport(MinecraftServer server, double x, double y, double z, float yaw, float pitch) {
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

    private static void shot(Minecraft mc, String name) {
        // Perf.skipFrames(3) runs before the grab. The image goes to the screenshots/perf folder
        // made in state 0.
        Perf.skipFrames(3);
        Screenshot.grab(mc.gameDirectory, "perf/" + name + ".png", mc.getMainRenderTarget(), c -> {});
    }

    /**
     * The first player in the server's list, or null when the list is empty.
     */
    private static ServerPlayer player(MinecraftServer server) {
        return server.getPlayerList().getPlayers().isEmpty()
                ? null : server.getPlayerList().getPlayers().get(0);
    }

    /** +Z is yaw 0. */
    private static float yawOf(double dx, double dz) {
        // atan2(-dx, dz) gives 0 for (0, 1), -90 for (1, 0), 90 for (-1, 0) and 180 for (0, -1).
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
