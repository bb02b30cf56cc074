package dev.galvimex.whitecap;

import java.util.ArrayDeque;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The plain dev autotour, plus the shared site helpers the other tours call.
 *
 * <p>The plain tour runs when {@code -Dwhitecap.autotour=true} is set and no plan picks another
 * runner (see Whitecap). It rigs the game, lets the world settle, finds an ocean near the player
 * (deep first), its beach, the water by the beach and a surf zone out from there, holds the
 * camera over each in turn and logs what {@code /whitecap status} reports there, goes home, and
 * quits. It measures nothing and judges nothing.
 *
 * <p>The helpers ({@link #findBiome}, {@link #openSeaYaw},
 * {@link #findWaterNear}, {@link #seaward}, {@link #unit}) are the site search PerfTour,
 * PhysicsTour, WakesTour and HullTour share. They run on the server thread, inside each tour's
 * {@code locate}.
 */
public final class DevTour {

    /** Set when the game is started with -Dwhitecap.autotour=true; arms whichever tour runs. */
    static final boolean ENABLED = Boolean.getBoolean("whitecap.autotour");

    /** Render distance pinned for the run, as three of the four other tours pin it. */
    private static final int RENDER_DISTANCE = 10;
    /** Ticks after rigging before the site search, as PhysicsTour and HullTour wait. */
    private static final int SETTLE_TICKS = 200;
    /** Ticks each site is held before its status is logged. */
    private static final int HOLD_TICKS = 200;
    /**
     * Standing eye height: the feet go EYE below the eye, so HOME_EYE_Y 69.62 puts the feet at 68.
     */
    private static final double EYE = 1.62;
    /** Where the run ends up, the home spot PerfTour and PhysicsTour end at. */
    private static final double HOME_X = -799.5, HOME_EYE_Y = 69.62, HOME_Z = -839.5;

    /** findBiome samples every 8 blocks out to 512, so narrow beaches are not stepped over, then
     *  every 32 out to 6400, the step and radius of the game's own /locate biome. */
    private static final int FINE_STEP = 8, FINE_RADIUS = 512, COARSE_STEP = 32, MAX_RADIUS = 6400;
    /** How far findWaterNear looks from the beach, as far as HullTour's surfSite reaches. */
    private static final int WATER_RADIUS = 48;

    // ── site discovery (server thread) ──────────────────────────────────────

    private record Sites(int sea, BlockPos ocean, float openYaw, BlockPos beach, BlockPos water,
                         BlockPos surfZone) {}

    // ── script ──────────────────────────────────────────────────────────────

    private final ArrayDeque<Visit> script = new ArrayDeque<>();
    /**
     * The segment in progress; null between segments, when the next one is polled.
     */
    private Visit current;

    /** 0 rig, 1 settle, 2 locate, 3 run, 4 finished. */
    private int state;
    /**
     * Ticks left in the settle wait, counted down in state 1.
     */
    private int timer;
    /** Written by the server-thread search, polled by state 2. */
    private volatile Sites sites;
    /** -1 means not quitting; 0 or more counts down to stopping the game. */
    private int quitTimer = -1;

    public DevTour() {}

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // After finish() only the countdown runs: the game stops 100 ticks after the disconnect.
        if (quitTimer >= 0) {
            // Decremented before the test, so the stop comes on the 100th tick after finish().
            if (--quitTimer == 0) {
                Whitecap.LOGGER.info("[WhitecapTour] plain run complete, exiting");
                mc.stop();
            }
            return;
        }
        // Nothing runs before the join or after the level has been left.
        if (mc.level == null || mc.player == null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        // Only with the integrated server, whose thread runs the rules, the teleports and the
        // search.
        if (server == null) return;
        // Closes any screen that opens (pause, death, chat), so the run never stalls behind one.
        if (mc.screen != null) mc.setScreen(null);

        switch (state) {
            case 0 -> {   // rig: no pausing, no GUI, fixed time and clear weather
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                mc.options.renderDistance().set(RENDER_DISTANCE);
                defaults(WhitecapConfig.get());
                // Game rules, weather and time belong to the server, so they change on its thread.
                server.execute(() -> {
                    server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
                    // Clear weather for 1,000,000 ticks, with no rain or thunder.
                    server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                    // Day time 6000 is noon; with the daylight rule off it stays there.
                    server.overworld().setDayTime(6000);
                    server.setFlightAllowed(true);
                    ServerPlayer sp = player(server);
                    if (sp != null) sp.setGameMode(GameType.CREATIVE);
                });
                // Counted down in state 1: the search is queued on the 200th tick after rigging.
                timer = SETTLE_TICKS;
                state = 1;
                Whitecap.LOGGER.info("[WhitecapTour] plain tour: settling for {} ticks", SETTLE_TICKS);
            }
            case 1 -> {   // settle, then search on the server thread
                if (--timer > 0) return;
                // The state moves on before the search is queued, so it is queued only once even
                // though it finishes on a later tick.
                state = 2;
                // sites is volatile, so the client thread sees the whole record once this
                // assignment is done.
                server.execute(() -> sites = locate(server));
            }
            case 2 -> {
                // Waits until the server-thread search has published its result.
                if (sites == null) return;
                // Built once; with no ocean the script stays empty.
                buildScript(sites);
                state = 3;
            }
            case 3 -> {
                if (current == null) {
                    current = script.poll();
                    // An empty script, or the end of it, ends the run.
                    if (current == null) {
                        finish(mc);
                        return;
                    }
                    Whitecap.LOGGER.info("[WhitecapTour] segment {}", current.name);
                    current.begin(server);
                }
                // A finished segment clears current, and the next one begins on the following
                // tick.
                if (current.tick(mc)) current = null;
            }
            default -> {}
        }
    }

    private void finish(Minecraft mc) {
        Whitecap.LOGGER.info("[WhitecapTour] plain tour DONE");
        defaults(WhitecapConfig.get());
        // State 4 matches no case, so from here only the quit countdown runs.
        state = 4;
        if (mc.level != null) {
            // The level is left before the countdown, so the world is saved through a normal
            // disconnect before mc.stop().
            mc.level.disconnect();
            mc.disconnect();
        }
        quitTimer = 100;
    }

    private void buildScript(Sites s) {
        // With no ocean there is nowhere to go, and state 3 finishes at once.
        if (s.ocean == null) {
            Whitecap.LOGGER.warn("[WhitecapTour] no ocean found; the plain tour has nowhere to go");
            return;
        }
        // Surface of a source block at sea level: 8/9 of a block above its floor. Every site is
        // viewed from 8 above it at a 15-degree pitch, PerfTour's idle view.
        double plane = s.sea - 1 + 8.0 / 9.0;
        double eyeY = plane + 8;

        // Over the ocean, facing open water.
        script.add(new Visit("ocean", s.ocean.getX() + 0.5, eyeY, s.ocean.getZ() + 0.5,
                s.openYaw, 15f, HOLD_TICKS));
        // Over the water by the beach, facing out to sea.
        if (s.beach != null && s.water != null) {
            // Yaw from the beach toward the water: water due east, dx 1 and dz 0, gives -90.
            float out = yawOf(s.water.getX() - s.beach.getX(), s.water.getZ() - s.beach.getZ());
            script.add(new Visit("shore", s.water.getX() + 0.5, eyeY, s.water.getZ() + 0.5,
                    out, 15f, HOLD_TICKS));
        }
        // Over the surf zone, facing the beach.
        if (s.beach != null && s.surfZone != null) {
            float in = yawOf(s.beach.getX() - s.surfZone.getX(), s.beach.getZ() - s.surfZone.getZ());
            script.add(new Visit("surf", s.surfZone.getX() + 0.5, eyeY, s.surfZone.getZ() + 0.5,
                    in, 15f, HOLD_TICKS));
        }
        // Last: back to the home spot, in PhysicsTour's Home pose.
        script.add(new Visit("home", HOME_X, HOME_EYE_Y, HOME_Z, 0f, 10f, 40));

        Whitecap.LOGGER.info("[WhitecapTour] plain script: {} segments; sites {}", script.size(), s);
    }

    private static Sites locate(MinecraftServer server) {
        ServerLevel ow = server.overworld();
        ServerPlayer sp = player(server);
        // Without a player, the search starts from the world origin.
        BlockPos start = sp == null ? BlockPos.ZERO : sp.blockPosition();
        int sea = ow.getSeaLevel();
        // Deep ocean first, then any ocean. Without one every later site stays null.
        BlockPos ocean = findBiome(ow, start, h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        if (ocean == null) ocean = findBiome(ow, start, h -> h.is(BiomeTags.IS_OCEAN));
        // 90 is only a placeholder heading for when no ocean was found.
        float openYaw = ocean == null ? 90f : openSeaYaw(ow, ocean, sea);
        // The beach is searched from the ocean site, not from the player.
        BlockPos beach = ocean == null ? null : findBiome(ow, ocean, h -> h.is(BiomeTags.IS_BEACH));
        BlockPos water = beach == null ? null : findWaterNear(ow, beach, sea);
        // The surf zone 12 blocks out, as PerfTour and PhysicsTour place theirs.
        BlockPos surfZone = water == null ? null : seaward(ow, beach, water, 12, sea);
        return new Sites(sea, ocean, openYaw, beach, water, surfZone);
    }

    // ── shared site helpers (server thread) ─────────────────────────────────

    /**
     * The position nearest {@code start} whose biome passes {@code test}, at sea level, or null
     * within 6400 blocks.
     *
     * <p>Samples the biome at sea level on square rings growing outward from the start, and
     * returns the nearest hit on the first ring that has one. Only biomes are read, never
     * blocks, so it works far from any loaded chunk.
     */
    static @Nullable BlockPos findBiome(ServerLevel level, BlockPos start, Predicate<Holder<Biome>> test) {
        int sea = level.getSeaLevel();
        int x0 = start.getX(), z0 = start.getZ();
        // Radii run 0, 8, ... 512 in steps of 8, then 544, 576 ... in steps of 32; the ring at 512
        // is still sampled every 8.
        for (int r = 0; r <= MAX_RADIUS; r += r < FINE_RADIUS ? FINE_STEP : COARSE_STEP) {
            int step = r <= FINE_RADIUS ? FINE_STEP : COARSE_STEP;
            BlockPos best = null;
            long bestD = Long.MAX_VALUE;
            for (int dz = -r; dz <= r; dz += step) {
                // The top and bottom rows of the ring are walked whole; the rows between have only
                // their two end cells on it.
                int across = r == 0 || Math.abs(dz) == r ? step : 2 * r;
                // At r 8 the ring has 8 samples: three on each end row and the two ends of row 0.
                for (int dx = -r; dx <= r; dx += across) {
                    BlockPos p = new BlockPos(x0 + dx, sea, z0 + dz);
                    if (!test.test(level.getBiome(p))) continue;
                    // A ring's corners are further out than its edges' middles, so the nearest hit
                    // on the ring is kept, not the first.
                    long d = (long) dx * dx + (long) dz * dz;
                    if (d < bestD) {
                        best = p;
                        bestD = d;
                    }
                }
            }
            // The first ring with a hit wins, so a corner hit at r√2 beats an edge hit on the next
            // ring: nearest by ring first, then by distance.
            if (best != null) return best;
        }
        return null;
    }

    /**
     * The yaw (0 faces +Z) from {@code ocean} toward the most open water.
     *
     * <p>Each of 16 directions is walked out to 256 blocks in steps of 16, reading biomes at sea
     * level; the walk scores 1 per ocean sample and 2 per deep-ocean one, and stops at the first
     * sample that is not ocean. The heading is the mean of the directions weighted by their
     * scores, so from a point by a straight coast, open along the shore as well as out to sea, it
     * faces out to sea and not along the shore; when the scores balance all round (open water on
     * every side) the best single direction wins, the first on a tie. Only biomes are read, so it
     * works far from any loaded chunk.
     */
    static float openSeaYaw(ServerLevel level, BlockPos ocean, int sea) {
        // Direction 0 is +x (east), whose yaw is -90; the directions are 22.5 degrees apart, and
        // each scores at most 32.
        float bestYaw = 0f;
        int bestScore = -1, total = 0;
        double sumX = 0, sumZ = 0;
        for (int dir = 0; dir < 16; dir++) {
            double a = dir * Math.PI / 8;
            double dx = Math.cos(a), dz = Math.sin(a);
            int score = 0;
            for (int d = 16; d <= 256; d += 16) {
                Holder<Biome> h = level.getBiome(new BlockPos(ocean.getX() + (int) Math.round(dx * d), sea,
                        ocean.getZ() + (int) Math.round(dz * d)));
                boolean deep = h.is(BiomeTags.IS_DEEP_OCEAN);
                // Land, a beach or a river ends the open water in this direction.
                if (!deep && !h.is(BiomeTags.IS_OCEAN)) break;
                score += deep ? 2 : 1;
            }
            // Strictly greater, so on a tie the first direction keeps the lead.
            if (score > bestScore) {
                bestScore = score;
                bestYaw = yawOf(dx, dz);
            }
            sumX += score * dx;
            sumZ += score * dz;
            total += score;
        }
        // Balanced means the weighted sum is near zero against the total score. With no ocean in
        // any direction, both are 0, the test holds, and the yaw is direction 0's, -90.
        return Math.hypot(sumX, sumZ) <= 1e-6 * total ? bestYaw : yawOf(sumX, sumZ);
    }

    /**
     * The shoreline water beside {@code beach}, at sea level, or null within 48 blocks.
     *
     * <p>Searched on square rings growing outward from the beach, the nearest hit on the first
     * ring that has one. A hit is water at the sea plane whose column one step back toward the
     * beach is dry and whose column two steps on is still water, so it is the edge of the sea
     * seen from the beach and not a puddle. Reads blocks, so the chunks there are loaded.
     */
    static @Nullable BlockPos findWaterNear(ServerLevel level, BlockPos beach, int sea) {
        int bx = beach.getX(), bz = beach.getZ();
        // Starts at radius 1, so the beach's own column is never a hit.
        for (int r = 1; r <= WATER_RADIUS; r++) {
            BlockPos best = null;
            long bestD = Long.MAX_VALUE;
            for (int dz = -r; dz <= r; dz++) {
                int across = Math.abs(dz) == r ? 1 : 2 * r;
                for (int dx = -r; dx <= r; dx += across) {
                    int x = bx + dx, z = bz + dz;
                    if (!wet(level, x, z, sea)) continue;
                    // Unit step from the beach toward the candidate; rounding puts the probes on
                    // neighbouring columns, diagonal ones for a diagonal step.
                    double[] u = unit(bx, bz, x, z);
                    if (wet(level, (int) Math.round(x - u[0]), (int) Math.round(z - u[1]), sea)) continue;
                    if (!wet(level, (int) Math.round(x + u[0] * 2), (int) Math.round(z + u[1] * 2), sea)) continue;
                    long d = (long) dx * dx + (long) dz * dz;
                    if (d < bestD) {
                        // Returned at sea level, though the water tested is the block below it.
                        best = new BlockPos(x, sea, z);
                        bestD = d;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * The point {@code blocks} out from {@code water} along the line from the beach through the
     * water, at sea level, or null when that point is not water.
     */
    static @Nullable BlockPos seaward(ServerLevel level, BlockPos beach, BlockPos water, int blocks, int sea) {
        // From beach (0, 0) and water (3, 4): unit (0.6, 0.8), so 12 blocks out gives offsets 7.2
        // and 9.6, rounded to 7 and 10.
        double[] out = unit(beach.getX(), beach.getZ(), water.getX(), water.getZ());
        int x = water.getX() + (int) Math.round(out[0] * blocks);
        int z = water.getZ() + (int) Math.round(out[1] * blocks);
        return wet(level, x, z, sea) ? new BlockPos(x, sea, z) : null;
    }

    /** The unit vector {ux, uz} from (x0, z0) toward (x1, z1); (0, 0) when the points meet. */
    static double[] unit(double x0, double z0, double x1, double z1) {
        double dx = x1 - x0, dz = z1 - z0;
        // The 1e-6 floor avoids dividing by zero, as PhysicsTour's BeachScout guards it.
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        return new double[]{dx / len, dz / len};
    }

    /** Water at the sea plane: the block just under sea level holds water. */
    private static boolean wet(ServerLevel level, int x, int z, int sea) {
        // Sea water's top block sits at sea level minus one, the same block buildScript's plane is
        // measured from.
        return level.getFluidState(new BlockPos(x, sea - 1, z)).is(FluidTags.WATER);
    }

    // ── segments ────────────────────────────────────────────────────────────

    /** Hold the camera at one spot and view, then log what /whitecap status reports there. */
    private final class Visit {
        final String name;
        final double x, eyeY, z;
        final float yaw, pitch;
        final int hold;
        int t;

        Visit(String name, double x, double eyeY, double z, float yaw, float pitch, int hold) {
            this.name = name;
            this.x = x; this.eyeY = eyeY; this.z = z; this.yaw = yaw; this.pitch = pitch;
            this.hold = hold;
        }

        void begin(MinecraftServer server) {
            // Each visit starts from the default config, so a change made during one visit does
            // not carry into the next.
            defaults(WhitecapConfig.get());
            // The feet are placed EYE below the wanted eye height.
            teleport(server, x, eyeY - EYE, z, yaw, pitch);
        }

        boolean tick(Minecraft mc) {
            // The pose is re-applied every tick: the teleport runs later on the server thread, and
            // the client would drift or fall in between.
            pin(mc, x, eyeY - EYE, z, yaw, pitch);
            // Pre-increment: the status is logged on the hold-th tick, and the visit ends on that
            // tick.
            if (++t < hold) return false;
            for (String line : WhitecapCommands.status(mc.level))
                Whitecap.LOGGER.info("[WhitecapTour] {} status | {}", name, line);
            return true;
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** Restore the config to its factory settings, with debug mode off. */
    private static void defaults(WhitecapConfig cfg) {
        // A fresh config carries the default value of every field; debugMode is set to 0 directly.
        WhitecapConfig d = new WhitecapConfig();
        // Fields not assigned here keep their current values.
        cfg.enabled = d.enabled; cfg.style = d.style;
        cfg.swellHeight = d.swellHeight; cfg.rainSwell = d.rainSwell; cfg.thunderSwell = d.thunderSwell;
        cfg.sheetOpacity = d.sheetOpacity; cfg.surfStrength = d.surfStrength; cfg.foamIntensity = d.foamIntensity;
        cfg.fresnelStrength = d.fresnelStrength; cfg.sunGlint = d.sunGlint;
        cfg.radius = d.radius; cfg.quality = d.quality;
        cfg.boatPhysics = d.boatPhysics; cfg.boatTilt = d.boatTilt;
        cfg.entityBobbing = d.entityBobbing; cfg.bobOtherPlayers = d.bobOtherPlayers;
        cfg.surfPush = d.surfPush; cfg.surfSpray = d.surfSpray;
        cfg.shipInteriors = d.shipInteriors;
        cfg.debugMode = 0;
    }

    /** Holds the local player flying still at a spot and view. */
    private static void pin(Minecraft mc, double x, double feetY, double z, float yaw, float pitch) {
        // Called only from state 3, after onClientTick has checked that mc.player is not null.
        LocalPlayer p = mc.player;
        p.getAbilities().flying = true;
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(x, feetY, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
    }

    private static void teleport(MinecraftServer server, double x, double y, double z, float yaw, float pitch) {
        // Queued to the server thread; meanwhile the client pins the same pose itself.
        server.execute(() -> {
            ServerPlayer sp = player(server);
            if (sp == null) return;
            // Dismounts first, so the teleport moves the player and not a vehicle.
            if (sp.getVehicle() != null) sp.stopRiding();
            // Creative before the teleport so flight is allowed; onUpdateAbilities sends the
            // flying flag to the client.
            sp.setGameMode(GameType.CREATIVE);
            sp.teleportTo(server.overworld(), x, y, z, yaw, pitch);
            sp.getAbilities().flying = true;
            sp.onUpdateAbilities();
        });
    }

    private static ServerPlayer player(MinecraftServer server) {
        // Single player: the first listed player is the local one; null before the join.
        return server.getPlayerList().getPlayers().isEmpty()
                ? null : server.getPlayerList().getPlayers().get(0);
    }

    /** +Z is yaw 0, forward is (-sin yaw, cos yaw). */
    private static float yawOf(double dx, double dz) {
        // atan2 of (-dx, dz): (0, 1) gives 0, (1, 0) gives -90, and (-1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
