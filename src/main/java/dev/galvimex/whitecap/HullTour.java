/*
 * Runs an unattended hull test as a state machine driven by client ticks. It prepares the
 * singleplayer world, waits, finds ocean and surf sites on the server thread, queues segments,
 * then runs them one at a time until the queue is empty and the game is stopped. Each segment gets
 * begin, then pre and tick on every client tick, frame on every rendered frame, and end; only the
 * current segment receives these calls. Segments arm HullProbe, read its counters when they end,
 * and append a PASS or FAIL line to the shared verdict list, which finish logs in one block.
 * Server-side changes are queued with server.execute, so they happen on the server thread shortly
 * after the client step that asked for them.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.sable.SableShipyard;
import dev.galvimex.whitecap.hull.Hull;
import dev.galvimex.whitecap.hull.HullProbe;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.physics.EntityBob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * A scripted client run that checks hulls hold back the sea.
 *
 * It rides boats and rafts over open ocean and surf, watches an empty boat, runs control
 * segments that must fail, and, when Sable is loaded, builds ships and watches them from
 * fixed eyes. Each segment is measured by HullProbe from the rendered frames, gets a
 * PASS/FAIL verdict in the log and a few screenshots; then the game quits.
 */
public final class HullTour {

    // ---- run control ---------------------------------------------------------------------

    // -Dwhitecap.hulls.only=row runs one group of segments. Leave it empty for the whole
    // run. Groups: row, visual, surf, kinds, empty, gap, sable, sable_reload, controls.
    private static final String ONLY = System.getProperty("whitecap.hulls.only", "");

    /**
     * True when no filter was given, or when the comma-separated list names this group exactly.
     * For example, whitecap.hulls.only set to "row, surf" runs the row and surf segments and skips
     * every other group.
     */
    private static boolean want(String group) {
        return ONLY.isEmpty() || named(group);
    }

    /** Exact-match only: "sable" must not also run "sable_reload". */
    private static boolean named(String group) {
        // Each comma-separated entry is trimmed before it is compared, so spaces around the commas
        // are allowed; matching is whole-word and case-sensitive.
        for (String g : ONLY.split(",")) if (g.trim().equals(group)) return true;
        return false;
    }

    /** Render distance pinned for the whole run. */
    private static final int RENDER_DISTANCE = 10;

    /** Ticks from the start of a segment until the probe is armed. */
    private static final int SETTLE = 80;

    /** Eye height of the standing player. */
    private static final double EYE = 1.62;

    /**
     * Stage of the run: 0 is setup, 1 is the wait, 2 is waiting for sites, 3 runs segments and 4
     * is finished. Stage 4 and any other value fall through to the empty default branch.
     */
    private int state;
    /**
     * Ticks left in stage 1. Setup starts it at 200.
     */
    private int timer;
    /**
     * Volatile because locate writes it on the server thread while the client tick thread polls
     * it. It stays null until that search finishes.
     */
    private volatile Sites sites;

    /** Natural sites around the spawn, located once the world is up. */
    private record Sites(
            int sea,
            /* ocean, deep if one is found. */
            BlockPos ocean, float openYaw,
            /* open water near a beach. */
            BlockPos surfZone, float shoreYaw) {}

    /**
     * Filled once by buildScript, then drained in stage 3 with poll, in the order the segments
     * were added.
     */
    private final ArrayDeque<Seg> script = new ArrayDeque<>();
    /**
     * Null between segments. While it is null, the frame and pre-tick handlers do nothing.
     */
    private Seg current;
    /**
     * Stays at -1 while the run is going. finish sets it to 100, and from then on the post-tick
     * handler only counts down until it stops the game.
     */
    private int quitTimer = -1;
    /**
     * One PASS or FAIL line per segment, plus any mixin audit failure. They are logged together by
     * finish.
     */
    private final List<String> verdicts = new ArrayList<>();

    /**
     * Forwards each finished frame to the running segment, but only while a player and a level
     * exist.
     */
    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (current == null || mc.player == null || mc.level == null) return;
        current.frame(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Segments set input, position and rotation here, before the client tick moves the player, so
     * the values take effect in this same tick.
     */
    @SubscribeEvent
    public void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (current == null || mc.player == null) return;
        current.pre(mc);
    }

    /**
     * Steps the whole run once per client tick, after the tick has run.
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Once finish has run, nothing else in this handler runs. mc.stop is called on the tick
        // where the countdown reaches zero, 100 ticks after finish.
        if (quitTimer >= 0) {
            if (--quitTimer == 0) {
                Whitecap.LOGGER.info("[WhitecapHulls] hull run complete, exiting");
                mc.stop();
            }
            return;
        }
        if (mc.level == null || mc.player == null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        // The run needs the integrated server, so it only advances in singleplayer.
        if (server == null) return;
        // Closes any open screen every tick, such as a pause menu, so the frames show the world.
        if (mc.screen != null) mc.setScreen(null);

        switch (state) {
            // One-time setup. It pins the options the probe depends on and resets the shared
            // config to its defaults.
            case 0 -> {
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                mc.options.renderDistance().set(RENDER_DISTANCE);
                // No view bobbing: the camera sway would move the view the probe measures.
                mc.options.bobView().set(false);
                defaults(WhitecapConfig.get());
                new File(mc.gameDirectory, "screenshots/hulls").mkdirs();
                Whitecap.LOGGER.info("[WhitecapHulls] graphics {} (shader transparency {})",
                        mc.options.graphicsMode().get(), Minecraft.useShaderTransparency());
                // On the server: the daylight and weather cycles and mob spawning are turned off,
                // rain and thunder are set for 1000000 ticks, the time is fixed at 6000, and the
                // player is made creative.
                server.execute(() -> {
                    server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
                    server.overworld().setWeatherParameters(0, 1000000, true, true);
                    server.overworld().setDayTime(6000);
                    server.setFlightAllowed(true);
                    ServerPlayer sp = player(server);
                    if (sp != null) sp.setGameMode(GameType.CREATIVE);
                });
                // The world gets 200 ticks to settle before the sites are searched.
                timer = 200;
                state = 1;
                // A failed audit only adds a verdict; the run goes on.
                auditMixins();
            }
            case 1 -> {
                // Returns on every tick until the 200-tick wait runs out.
                if (--timer > 0) return;
                state = 2;
                // The state moves to 2 before the search finishes, so the search is queued only
                // once. sites becomes non-null when locate returns on the server thread.
                server.execute(() -> sites = locate(server));
            }
            case 2 -> {
                // Polls every tick until the server thread has stored the sites.
                if (sites == null) return;
                // If no ocean was found the script stays empty, and stage 3 calls finish on its
                // first tick.
                buildScript(sites);
                state = 3;
            }
            case 3 -> {
                // The next segment starts, and it receives begin and its first tick in the same
                // client tick.
                if (current == null) {
                    current = script.poll();
                    if (current == null) { finish(mc); return; }
                    Whitecap.LOGGER.info("[WhitecapHulls] segment {}", current.name);
                    current.begin(mc, server);
                }
                // When tick reports done, end runs at once. The next segment begins on the
                // following tick.
                if (current.tick(mc, server)) {
                    current.end(mc, server);
                    current = null;
                }
            }
            default -> {}
        }
    }

    /**
     * Checks that the boat renderer carries the hull-capture mixin, and records a failed
     * verdict if it does not.
     */
    private void auditMixins() {
        // Uses reflection over BoatRenderer's declared methods and collects those whose names
        // contain "whitecap$". The audit fails unless one of them also contains "keepTheSeaOut".
        List<String> merged = new ArrayList<>();
        Class<?> renderer = net.minecraft.client.renderer.entity.BoatRenderer.class;
        for (var m : renderer.getDeclaredMethods()) {
            if (m.getName().contains("whitecap$")) merged.add(m.getName());
        }
        Whitecap.LOGGER.info("[WhitecapHulls] mixin audit BoatRenderer: {}", merged);
        if (merged.stream().noneMatch(n -> n.contains("keepTheSeaOut")))
            verdicts.add("mixin audit FAILED: BoatRenderer has no hull capture " + merged);
    }

    /**
     * Logs the verdicts, then resets all run state: probe disarmed, dev control cleared, config at
     * defaults, keyboard input back, world left. The game stops 100 ticks later.
     */
    private void finish(Minecraft mc) {
        Whitecap.LOGGER.info("[WhitecapHulls] ==== VERDICTS ====");
        for (String v : verdicts) Whitecap.LOGGER.info("[WhitecapHulls] {}", v);
        HullProbe.armed = false;
        Hulls.devControl("");
        defaults(WhitecapConfig.get());
        if (mc.player != null) mc.player.input = new KeyboardInput(mc.options);
        current = null;
        // Stage 4 matches only the empty default branch, so no segment is started again.
        state = 4;
        if (mc.level != null) {
            mc.level.disconnect();
            mc.disconnect();
        }
        quitTimer = 100;
    }

    // ---- the script ------------------------------------------------------------------------

    private void buildScript(Sites s) {
        // With no ocean the script stays empty and the run ends with no verdicts from segments.
        if (s.ocean == null) {
            Whitecap.LOGGER.warn("[WhitecapHulls] no ocean found; nothing to test");
            return;
        }
        // Adding 0.5 centres the boat on the ocean block in X and Z.
        double ox = s.ocean.getX() + 0.5, oz = s.ocean.getZ() + 0.5;

        // Config tweaks applied after defaults in each segment's begin. storm only raises the
        // swell; gap also turns boat physics and entity bobbing off.
        Consumer<WhitecapConfig> storm = c -> c.swellHeight = 3.0f;
        Consumer<WhitecapConfig> gap = c -> {
            c.swellHeight = 3.0f;
            c.setBoatPhysics(WhitecapConfig.BoatPhysics.OFF);
            c.entityBobbing = false;
        };

        // ---- rider: third person and first person ----
        if (want("row")) script.add(new Ride("row_storm_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 400, storm, ""));
        // Ride arguments, in order: name, sites, x, z, yaw, hull kind, ridden, first person,
        // measured ticks after SETTLE, config tweak, dev control string.
        if (want("row")) script.add(new Ride("row_storm_1p", s, ox, oz, s.openYaw, Kind.OAK, true, true, 400, storm, ""));

        // ---- visual boat physics ----
        if (want("visual")) script.add(new Ride("visual_storm_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 300,
                c -> { c.swellHeight = 3.0f; c.setBoatPhysics(WhitecapConfig.BoatPhysics.VISUAL); }, ""));

        // ---- surf near a beach, looking side on ----
        if (want("surf") && s.surfZone != null) {
            // The boat heads at shoreYaw + 90, across the line to the beach. With broadside the
            // player faces 80 degrees further round, at shoreYaw + 170 at the start.
            Ride surf = new Ride("surf_storm_3p", s, s.surfZone.getX() + 0.5, s.surfZone.getZ() + 0.5,
                    s.shoreYaw + 90f, Kind.OAK, true, false, 400,
                    c -> { c.swellHeight = 3.0f; c.surfStrength = 2.0f; }, "");
            surf.broadside = true;
            script.add(surf);
        }

        // ---- the other hull kinds: chest boat, raft, chest raft ----
        if (want("kinds")) script.add(new Ride("chest_boat_3p", s, ox, oz, s.openYaw, Kind.CHEST, true, false, 300, storm, ""));
        if (want("kinds")) script.add(new Ride("raft_3p", s, ox, oz, s.openYaw, Kind.RAFT, true, false, 300, storm, ""));
        if (want("kinds")) script.add(new Ride("chest_raft_1p", s, ox, oz, s.openYaw, Kind.CHEST_RAFT, true, true, 300, storm, ""));
        // Not ridden: the player flies beside the boat as an observer.
        if (want("empty")) script.add(new Ride("empty_boat", s, ox, oz, s.openYaw, Kind.OAK, false, false, 300, storm, ""));

        // ---- boat physics and entity bobbing off ----
        if (want("gap")) {
            // Same storm, but with boat physics and entity bobbing off.
            script.add(new Ride("gap_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 400, gap, ""));
            // The first-person rider sweeps the view up past the horizon and back.
            Ride gap1p = new Ride("gap_1p", s, ox, oz, s.openYaw, Kind.OAK, true, true, 300, gap, "");
            gap1p.lookUp = true;
            script.add(gap1p);
            script.add(new Ride("gap_raft_3p", s, ox, oz, s.openYaw, Kind.RAFT, true, false, 300, gap, ""));
        }

        // ---- ship hulls, when Sable is loaded ----
        if (ModList.get().isLoaded("sable") && (want("sable") || named("sable_reload"))) buildSableScript(s);

        // ---- controls: the assertions must be able to fail -------------------------------
        if (want("controls")) {
            // Each control forces one fault through Hulls.devControl. Its verdict passes only if
            // the probe detects that fault.
            script.add(new Ride("ctrl_off_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 250, gap, "off"));
            script.add(new Ride("ctrl_shift_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 250, gap, "shift"));
            script.add(new Ride("ctrl_nolid_3p", s, ox, oz, s.openYaw, Kind.OAK, true, false, 250, gap, "nolid"));
        }

        Whitecap.LOGGER.info("[WhitecapHulls] script: {} segments; sites {}", script.size(), s);
    }

    private static Sites locate(MinecraftServer server) {
        // Runs on the server thread, because it reads the overworld's biomes and blocks.
        ServerLevel ow = server.overworld();
        BlockPos start = ow.getSharedSpawnPos();
        int sea = ow.getSeaLevel();

        // Searches for deep ocean first and falls back to any ocean. With neither, ocean is null
        // and buildScript tests nothing.
        BlockPos ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        if (ocean == null) ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_OCEAN));
        // With no ocean the yaw defaults to 90.
        float openYaw = ocean == null ? 90f : DevTour.openSeaYaw(ow, ocean, sea);

        // Surf site: open water out from a beach near the ocean, facing the shore.
        BlockPos beach = ocean == null ? null : DevTour.findBiome(ow, ocean, h -> h.is(BiomeTags.IS_BEACH));
        BlockPos surfZone = beach == null ? null : surfSite(ow, beach, sea);
        // yawOf turns the vector from the surf spot to the beach into a yaw, so shoreYaw faces the
        // shore.
        float shoreYaw = surfZone == null ? 0f : yawOf(beach.getX() - surfZone.getX(), beach.getZ() - surfZone.getZ());

        return new Sites(sea, ocean, openYaw, surfZone, shoreYaw);
    }

    /** A spot 6 to 48 blocks from the beach with air at sea level and water for four blocks below. */
    private static BlockPos surfSite(ServerLevel ow, BlockPos beach, int sea) {
        // Scans rings of radius 6, 8 and so on up to 48, at 16 directions 22.5 degrees apart, and
        // returns the first match, so nearer rings win. For example, r = 6 and dir = 4 give a =
        // π/2, so the spot is x + 0, z + 6.
        for (int r = 6; r <= 48; r += 2) {
            for (int dir = 0; dir < 16; dir++) {
                double a = dir * Math.PI / 8;
                int x = beach.getX() + (int) Math.round(Math.cos(a) * r);
                int z = beach.getZ() + (int) Math.round(Math.sin(a) * r);
                // The spot needs air at sea level and water in each of the four blocks from sea -
                // 1 down to sea - 4. The loop stops at the first block that is not water.
                boolean deep = ow.getBlockState(new BlockPos(x, sea, z)).isAir();
                for (int y = sea - 1; deep && y >= sea - 4; y--)
                    deep = ow.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER);
                if (deep) return new BlockPos(x, sea, z);
            }
        }
        return null;
    }

    // ---- segments --------------------------------------------------------------------------

    private abstract class Seg {
        final String name;
        /**
         * Tick counter. Each subclass's tick increments it first, so the first tick sees 1.
         */
        int t;

        Seg(String name) { this.name = name; }

        /**
         * Runs once, on the client thread, in the same tick as the first tick call.
         */
        void begin(Minecraft mc, MinecraftServer server) {}
        /**
         * Runs from ClientTickEvent.Pre, before the player moves this tick.
         */
        void pre(Minecraft mc) {}
        /** Once per rendered frame, after the frame is on the screen. */
        void frame(Minecraft mc, float partialTick) {}

        /** @return true when the segment is finished. */
        abstract boolean tick(Minecraft mc, MinecraftServer server);

        /**
         * Runs once, right after tick returns true.
         */
        void end(Minecraft mc, MinecraftServer server) {}
    }

    /**
     * OAK and RAFT spawn a plain boat; CHEST and CHEST_RAFT spawn a chest boat. The two raft kinds
     * also get the bamboo variant.
     */
    private enum Kind { OAK, CHEST, RAFT, CHEST_RAFT }

    /**
     * A boat segment. It spawns one boat, either rides it or watches it, steers it straight on,
     * and judges the probe's counters at the end.
     */
    private final class Ride extends Seg {
        final Sites s;
        final double x, z;
        final Kind hull;
        final boolean ridden;
        final boolean firstPerson;
        final int ticks;
        final Consumer<WhitecapConfig> tweak;
        final String control;

        /**
         * Not final: the stall handling in pre turns it 180 degrees.
         */
        float yaw;
        boolean broadside;
        /** Sweep the pitch up past the horizon and back while riding. */
        boolean lookUp;
        /**
         * Number of consecutive pre ticks in which the boat moved too slowly.
         */
        int stalled;
        int shots;
        /**
         * Starts far in the past, so the 60-tick gap between screenshots never blocks the first
         * one.
         */
        int lastShot = -1000;
        /**
         * Written on the server thread when the boat spawns, and read on the client in pre and
         * end. It is -1 until then.
         */
        volatile int boatId = -1;

        Ride(String name, Sites s, double x, double z, float yaw, Kind hull, boolean ridden,
                boolean firstPerson, int ticks, Consumer<WhitecapConfig> tweak, String control) {
            super(name);
            this.s = s;
            this.x = x; this.z = z; this.yaw = yaw;
            this.hull = hull; this.ridden = ridden; this.firstPerson = firstPerson;
            this.ticks = ticks; this.tweak = tweak; this.control = control;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            // Config is reset, then the tweak is applied, so no segment inherits another segment's
            // settings.
            defaults(cfg);
            tweak.accept(cfg);
            Hulls.devControl(control);
            mc.options.setCameraType(firstPerson ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);

            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                ServerLevel ow = server.overworld();
                Entity old = sp.getVehicle();
                // The previous vehicle is dismounted and removed, so boats do not pile up from one
                // segment to the next.
                if (old != null) { sp.stopRiding(); old.discard(); }
                Boat boatEntity = switch (hull) {
                    case OAK, RAFT -> EntityType.BOAT.create(ow);
                    case CHEST, CHEST_RAFT -> EntityType.CHEST_BOAT.create(ow);
                };
                // If the boat cannot be created, the player is not moved and boatId stays -1.
                if (boatEntity == null) return;
                if (hull == Kind.RAFT || hull == Kind.CHEST_RAFT) boatEntity.setVariant(Boat.Type.BAMBOO);
                // The boat is placed 0.4 below sea level, sitting in the water.
                boatEntity.moveTo(x, s.sea - 0.4, z, yaw, 0f);
                ow.addFreshEntity(boatEntity);
                boatId = boatEntity.getId();
                if (ridden) {
                    sp.getAbilities().flying = false;
                    sp.onUpdateAbilities();
                    // Flight is switched off first, then the player is teleported above the boat
                    // and forced into its seat.
                    sp.teleportTo(ow, x, s.sea + 0.5, z, yaw, 30f);
                    sp.startRiding(boatEntity, true);
                } else {
                    // An observer flying beside and above the empty boat.
                    sp.teleportTo(ow, x + 3.5, s.sea + 5.0, z + 3.5, 135f, 40f);
                    // The observer is made to fly so it does not fall into the sea.
                    sp.getAbilities().flying = true;
                    sp.onUpdateAbilities();
                }
            });
        }

        @Override
        void pre(Minecraft mc) {
            if (!ridden) {
                // Hold the observer in flight, without input, every client tick.
                Entity boat = boatId < 0 || mc.level == null ? null : mc.level.getEntity(boatId);
                mc.player.getAbilities().flying = true;
                mc.player.setDeltaMovement(Vec3.ZERO);
                if (boat != null) {
                    // Follow the boat from above and to the side, looking down at it.
                    mc.player.setPos(boat.getX() + 2.5, s.sea + 4.0, boat.getZ() + 2.5);
                    mc.player.setYRot(135f);
                    mc.player.setXRot(50f);
                }
                // Steer.NONE makes sure no key moves the observer away from its fixed pose.
                mc.player.input = Steer.NONE;
                return;
            }
            if (mc.player.getVehicle() instanceof Boat b) {
                // Turn the bow around when the boat stalls (shore or obstacle), so a
                // segment keeps measuring the sea.
                stalled = t > 20 && b.getDeltaMovement().horizontalDistanceSqr() < 0.0025 ? stalled + 1 : 0;
                if (stalled > 5) { yaw += 180f; stalled = 0; }
                // The boat's yaw is forced every tick, so it keeps one heading between
                // turn-arounds.
                b.setYRot(yaw);
                mc.player.input = Steer.FORWARD;
                // With broadside the player looks 80 degrees to the side of the bow, so the hull
                // is seen side on.
                mc.player.setYRot(broadside ? yaw + 80f : yaw);
                // Look down at the boat, a little steeper in first person.
                float pitch = firstPerson ? 45f : 25f;
                // 2π/100 makes one full cosine period every 100 ticks. The pitch swings
                // from -35 (looking up, past the horizon) at t = 0 to 45 (looking down) at t = 50.
                if (lookUp) pitch = 5f - 40f * (float) Math.cos(t * (Math.PI * 2 / 100)); // one sweep every 100 ticks
                mc.player.setXRot(pitch);
            }
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            // Counts the segment's ticks; nothing is measured before SETTLE.
            t++;
            // At tick 80 the probe's counters are cleared and it starts counting, so the spawn and
            // the settling of the boat are not measured.
            if (t == SETTLE) {
                HullProbe.reset();
                HullProbe.armed = true;
            }
            // Up to three screenshots, at least 60 ticks apart, each taken once the sea has
            // risen further over the rim than for the one before.
            if (t > SETTLE && shots < 3 && t - lastShot > 60 && HullProbe.maxCrestOverRim > 0.25 * (shots + 1)) {
                HullTour.shot(mc, name + "_" + shots);
                shots++;
                lastShot = t;
            }
            // The segment runs SETTLE + ticks in all. For example, row_storm_3p runs 80 + 400 =
            // 480 ticks.
            return t >= SETTLE + ticks;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // The end screenshot is taken before the probe is disarmed and the dev control is
            // cleared.
            HullTour.shot(mc, name + "_end");
            HullProbe.armed = false;
            Hulls.devControl("");

            // Each per-frame average divides by at least 1, so a segment with no measured frames
            // prints 0 rather than failing on a division by zero.
            String measured = String.format(Locale.ROOT,
                    "frames %d of %d drawn (with a hull %d; probe %.1f ms/frame over %.0f kpx) | held %d px (max %d/frame), sea drawn %d px | UNDER %d px in %d frames (max %d) | OVER %d px in %d frames | VANILLA %d px in %d frames | sea over the rim in %d frames (max %.2f blocks) | tilted >5deg in %d frames (max %.1f)",
                    HullProbe.frames, HullProbe.armedFrames, HullProbe.framesWithHull,
                    HullProbe.probeNanos / 1e6 / Math.max(1, HullProbe.frames),
                    HullProbe.regionPx / 1000.0 / Math.max(1, HullProbe.frames),
                    HullProbe.heldPx, HullProbe.maxHeldPx, HullProbe.drawnPx,
                    HullProbe.underPx, HullProbe.framesUnder, HullProbe.maxUnderPx,
                    HullProbe.overPx, HullProbe.framesOver,
                    HullProbe.vanillaPx, HullProbe.framesVanilla,
                    HullProbe.framesCrestOverRim, Math.max(0, HullProbe.maxCrestOverRim),
                    HullProbe.framesTilted, HullProbe.maxTiltDeg);

            // A control passes when its one counter is non-zero. A normal ride needs more than 100
            // frames, a hull in at least 90% of them, sea drawn and held, and all three fault
            // counters at zero.
            boolean pass = switch (control) {
                // With no hulls at all the probe must see water inside the boat.
                case "off" -> HullProbe.underPx > 0;
                // With every hull shifted the probe must see sea held outside the boat.
                case "shift" -> HullProbe.overPx > 0;
                // With no lid the probe must see vanilla's water inside the boat.
                case "nolid" -> HullProbe.vanillaPx > 0;
                // Integer form of the 90% rule. For example, 95 frames with a hull out of 105
                // gives 950 >= 945 and passes; 94 gives 940 and fails.
                default -> HullProbe.frames > 100
                        && HullProbe.framesWithHull * 10 >= HullProbe.frames * 9
                        && HullProbe.drawnPx > 0 && HullProbe.heldPx > 0
                        && HullProbe.underPx == 0 && HullProbe.overPx == 0 && HullProbe.vanillaPx == 0;
            };
            String rule = switch (control) {
                case "off" -> "control: with no hulls the probe must see water inside the boat";
                case "shift" -> "control: with every hull shifted the probe must see sea held outside it";
                case "nolid" -> "control: with no lid the probe must see vanilla's water inside the boat";
                default -> "sea drawn and held, none inside, none held outside, no vanilla water inside, a hull in 90% of frames";
            };
            String v = String.format(Locale.ROOT, "%s %s: %s [%s]", name, pass ? "PASS" : "FAIL", measured, rule);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapHulls] {}", v);
            for (String sample : HullProbe.samples)
                Whitecap.LOGGER.info("[WhitecapHulls]   {} {}", name, sample);
            Whitecap.LOGGER.info("[WhitecapHulls]   {} status: {}", name, Hulls.INSTANCE.describe());

            // Gives the player's keys back, because pre had replaced the input with Steer.
            mc.player.input = new KeyboardInput(mc.options);
            // boatId is copied into a local, so the server task uses the id as it was when the
            // segment ended.
            int id = boatId;
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp != null && sp.getVehicle() != null) sp.stopRiding();
                // If the boat never spawned (id -1), only the player is dismounted.
                Entity boat = id < 0 ? null : server.overworld().getEntity(id);
                if (boat != null) boat.discard();
            });
        }
    }

    // ---- the shipyard ----------------------------------------------------------------------

    /**
     * Where every ship is built, derived from one anchor so a later run can recompute it
     * from the yard file.
     */
    private record Yard(int sea, BlockPos open, BlockPos cabin, BlockPos fleet, BlockPos air, BlockPos sub) {

        /**
         * Every ship position is an offset from the ocean site, with decks 3 blocks above sea
         * level. The airship is 14 blocks above sea level.
         */
        static Yard around(Sites s) {
            int y = s.sea + 3;
            int x = s.ocean.getX();
            int z = s.ocean.getZ();
            return new Yard(s.sea,
                    new BlockPos(x - 24, y, z - 24),        // open-topped hull
                    new BlockPos(x + 12, y, z - 24),        // cabin
                    new BlockPos(x - 16, y, z + 18),        // a fleet of small rafts
                    new BlockPos(x - 6, s.sea + 14, z + 50), // airship
                    new BlockPos(x + 36, y, z + 40));       // submarine
        }

        /** Points in each ship the tripods look for. */
        Vec3 openAt() { return Vec3.atLowerCornerOf(open).add(5.5, 0, 3.5); }
        /**
         * Each target point is an offset inside the ship built at that corner. The tripods look
         * for the ship at these points.
         */
        Vec3 cabinAt() { return Vec3.atLowerCornerOf(cabin).add(7.5, 0, 3.5); }
        Vec3 fleetAt() { return Vec3.atLowerCornerOf(fleet).add(14, 0, 7); }
        Vec3 airAt() { return Vec3.atLowerCornerOf(air).add(3.5, 0, 2.5); }
        /**
         * The submarine's point uses sea - 6 in Y, not the block corner. That is the height the
         * Shipwright's translation command moves it to.
         */
        Vec3 subAt() { return new Vec3(sub.getX() + 2.5, sea - 6.0, sub.getZ() + 2.5); }

        /**
         * Writes the open hull's corner and the sea level. The reload offsets the corner by (24,
         * -3, 24), which gives back (ocean x, sea, ocean z), and Yard.around then rebuilds every
         * other corner from that.
         */
        String line() { return open.getX() + " " + open.getY() + " " + open.getZ() + " " + sea; }
    }

    private static File yardFile(Minecraft mc) {
        // The file lives in the game directory, so it survives between runs.
        return new File(mc.gameDirectory, "hull-yard.txt");
    }

    private void buildSableScript(Sites s) {
        // This default yard is replaced when sable_reload reads the yard written by an earlier
        // run.
        Yard y = Yard.around(s);
        Minecraft mc = Minecraft.getInstance();

        // sable_reload builds nothing: it reads the yard an earlier run wrote and checks
        // that the reloaded ship is masked again. Without a yard there is nothing to do.
        if (named("sable_reload")) {
            try {
                // A missing file, fewer than four fields, or a field that is not a number all end
                // in the catch below, and nothing is queued.
                String[] v = Files.readString(yardFile(mc).toPath()).trim().split(" ");
                BlockPos open = new BlockPos(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
                int sea = Integer.parseInt(v[3]);
                y = Yard.around(new Sites(sea, open.offset(24, -3, 24), 0f, null, 0f));
            } catch (IOException | RuntimeException e) {
                Whitecap.LOGGER.warn("[WhitecapHulls] no yard from an earlier run ({}); nothing to reload", e.toString());
                return;
            }
            script.add(new Tripod("reload_open_down", y.openAt(), new double[]{5.5, 2, 3.5},
                    new Vec3(-3, 4.5, 0), 300, c -> c.swellHeight = 3f, "masked"));
            return;
        }
        // The Shipwright is queued first, so every ship exists before any Tripod looks for it.
        script.add(new Shipwright(y));

        // Tripod arguments, in order: name, a world point near the ship, the watched spot in
        // ship-local x, y, z, the eye's offset from that spot, measured ticks, config tweak, and
        // mode.
        Consumer<WhitecapConfig> storm = c -> c.swellHeight = 3f;

        // ---- the open hull, from above and from the side ----
        script.add(new Tripod("ship_open_down", y.openAt(), new double[]{5.5, 2, 3.5},
                new Vec3(-3, 4.5, 0), 300, storm, "dry"));
        script.add(new Tripod("ship_open_side", y.openAt(), new double[]{5.5, 1, 3.5},
                new Vec3(0, 1.2, -6.5), 200, storm, "dry"));
        // ---- the cabin from above ----
        script.add(new Tripod("ship_cabin_down", y.cabinAt(), new double[]{8, 2, 3.5},
                new Vec3(-4, 5.5, 0), 200, storm, "dry"));

        // ---- the same cabin with vanilla interiors ----
        script.add(new Tripod("ship_cabin_vanilla", y.cabinAt(), new double[]{8, 2, 3.5},
                new Vec3(-4, 5.5, 0), 480,
                c -> { c.swellHeight = 3f; c.setShipInteriors(WhitecapConfig.ShipInteriors.VANILLA); },
                "vanilla"));

        // ---- standing in the hold, then swimming ----
        script.add(new Tripod("ship_cabin_aboard", y.cabinAt(), new double[]{2, 1, 3.5},
                Vec3.ZERO, 600, storm, "aboard"));

        // ---- hull integrity: a plank knocked out of the cabin and put back ----
        script.add(new Tripod("ship_breach", y.cabinAt(), new double[]{8, 2, 3.5},
                new Vec3(-4, 5.5, 0), 360, storm, "breach"));

        // ---- airship from below ----
        script.add(new Tripod("ship_airship", y.airAt(), new double[]{3.5, 1, 2.5},
                new Vec3(-5, 6, -5), 200, storm, "none"));

        // ---- submarine ----
        script.add(new Tripod("ship_submarine", y.subAt(), new double[]{2.5, 4, 2.5},
                new Vec3(-3, 12, 0), 200, storm, "none"));

        // ---- a fleet larger than the slot budget ----
        script.add(new Tripod("ship_fleet", y.fleetAt(), new double[]{1.5, 1, 1.5},
                new Vec3(12.5, 22, 6), 200, storm, "fleet"));

        // ---- the open hull with physics running, followed every tick ----
        script.add(new Tripod("ship_moving", y.openAt(), new double[]{5.5, 2, 3.5},
                new Vec3(-3, 4.5, 0), 300, storm, "moving"));
    }

    /** Builds the yard's ships and assembles them with Sable commands. */
    private final class Shipwright extends Seg {
        /**
         * A 400-tick segment that builds every ship. Its log lines record what Sable and Hulls see
         * afterwards.
         */
        final Yard y;

        Shipwright(Yard y) { super("ship_build"); this.y = y; }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            // The yard file is written before building, so a later sable_reload run can find the
            // open hull.
            defaults(WhitecapConfig.get());
            try {
                Files.writeString(yardFile(mc).toPath(), y.line());
            } catch (IOException e) {
                Whitecap.LOGGER.warn("[WhitecapHulls] could not write the yard file", e);
            }
            // Parks the player in flight 12 blocks above sea level, near the open hull, while the
            // ships are built.
            teleport(server, y.openAt().x - 8, y.sea + 12, y.openAt().z - 8, -45f, 40f);
            server.execute(() -> {
                ServerLevel ow = server.overworld();
                // Physics is unpaused for the first batch of ships.
                command(server, "sable paused false");
                // open-topped hull: floor and walls
                build(server, ow, y.open, 11, 3, 7, (x, yy, z) -> yy == 0 || x == 0 || x == 10 || z == 0 || z == 6);
                // cabin with a tapered bow and a partial roof at the stern
                build(server, ow, y.cabin, 15, 5, 7, (x, yy, z) -> {
                    // Narrows the bow. At x = 12 the hull spans z 1 to 5, at x = 13 it spans 2 to
                    // 4, and at x = 14 only z = 3 is left, so the cabin ends in a point.
                    int lo = x == 12 ? 1 : x == 13 ? 2 : x == 14 ? 3 : 0;
                    int hi = 6 - lo;
                    if (z < lo || z > hi) return false;
                    boolean edge = z == lo || z == hi || x == 0 || x == 14;
                    // Each column gets a floor block, wall blocks up to layer 3 on its edge, and a
                    // roof at layer 4 over x 0 to 3.
                    return (yy == 0) || (yy <= 3 && edge) || (yy == 4 && x <= 3);
                });
                // Eighteen small rafts in a grid: more ships than there are slots.
                for (int i = 0; i < 18; i++) {
                    // Six rafts per row, spaced 5 blocks apart. For example, i = 7 sits at offset
                    // (5, 0, 5).
                    BlockPos at = y.fleet.offset((i % 6) * 5, 0, (i / 6) * 5);
                    build(server, ow, at, 3, 1, 3, (x, yy, z) -> true);
                }
            });
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // At tick 300 physics is paused, the airship and submarine are built, and the
            // last-assembled ship (@l) is moved down to sea - 6.
            if (t == 300) server.execute(() -> {
                ServerLevel ow = server.overworld();
                // The airship and submarine are built with physics paused.
                command(server, "sable paused true");
                build(server, ow, y.air, 7, 2, 5, (x, yy, z) -> yy == 0 || x == 0 || x == 6 || z == 0 || z == 4);
                build(server, ow, y.sub, 5, 4, 5, (x, yy, z) -> x == 0 || x == 4 || yy == 0 || yy == 3 || z == 0 || z == 4);
                // Locale.ROOT keeps a dot as the decimal separator.
                command(server, String.format(Locale.ROOT, "sable physics translation @l set %.1f %.1f %.1f",
                        y.sub.getX() + 2.5, (double) (y.sea - 6), y.sub.getZ() + 2.5));
            });
            // At tick 400 the segment logs what Sable reports at each ship's point, and how many
            // ships the client knows, then it ends.
            if (t == 400) {
                for (Vec3 at : new Vec3[]{y.openAt(), y.cabinAt(), y.fleetAt(), y.airAt(), y.subAt()})
                    Whitecap.LOGGER.info("[WhitecapHulls] {}", SableShipyard.describe(at));
                Whitecap.LOGGER.info("[WhitecapHulls] ships known to the client: {} | {}",
                        SableShipyard.count(), Hulls.INSTANCE.describe());
            }
            return t >= 400;
        }
    }

    /**
     * Tells build whether the block at local x, y, z of the box is part of the ship.
     */
    private interface Design { boolean solid(int x, int y, int z); }

    /**
     * Fills a box of sx by sy by sz with oak planks where the design says solid, using flag 3,
     * which updates neighbours and sends the block to clients. It then assembles the box's
     * inclusive bounds. For example, 11 by 3 by 7 from (x, y, z) covers up to (x + 10, y + 2, z +
     * 6).
     */
    private static void build(MinecraftServer server, ServerLevel ow, BlockPos at, int sx, int sy, int sz, Design d) {
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        for (int x = 0; x < sx; x++)
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++)
                    if (d.solid(x, y, z)) ow.setBlock(at.offset(x, y, z), planks, 3);
        // Assemble the placed blocks into a ship.
        command(server, String.format(Locale.ROOT, "sable assemble area %d %d %d %d %d %d",
                at.getX(), at.getY(), at.getZ(), at.getX() + sx - 1, at.getY() + sy - 1, at.getZ() + sz - 1));
    }

    private static void command(MinecraftServer server, String cmd) {
        // The command runs with the server's own command source and must be called on the server
        // thread. The log line comes after the command has run.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd);
        Whitecap.LOGGER.info("[WhitecapHulls] ran '{}'", cmd);
    }

    /** A fixed spot in a ship's local space, watched from an eye held near it. */
    private final class Tripod extends Seg {
        /**
         * A world point near the ship. SableShipyard.world uses it together with spot to find the
         * ship.
         */
        final Vec3 near;
        final double[] spot;
        /**
         * Offset from the watched spot to the camera eye. Vec3.ZERO is used with "aboard", where
         * the player stands on the deck instead.
         */
        final Vec3 offset;
        final int ticks;
        final Consumer<WhitecapConfig> tweak;
        final String mode;

        /**
         * World position of the watched spot, or null while no ship is found there.
         */
        Vec3 target;
        Vec3 eye;

        // "aboard": frame counts taken while standing and swimming in the hold
        int wetFrames, fogFrames, aboardFrames, frames;
        /**
         * In water, afloat (in water and not on the ground), and lifted frame counts. They are
         * updated only in "aboard" mode.
         */
        int holdWaterFrames, afloatFrames, liftedFrames;
        double maxLift;

        // breach: held surface while the hull holds, while it floods, and while it is mended
        long heldBefore, heldBreached, heldRepaired;
        /**
         * The probe's frame counts in each breach window.
         */
        long framesBefore, framesBreached, framesRepaired;
        /**
         * Snapshots of the cabin's mask taken at the end of each breach window. Each is null if no
         * staged ship covers the target.
         */
        int[] wordsIntact, wordsOpen, wordsRepaired;
        /**
         * Latches true once Hulls reports a ship that had no slot.
         */
        boolean noSlot;
        /**
         * The first tick at which a ship is reported masked, or -1 while none is.
         */
        int maskedAt = -1;

        /**
         * Appended on the server thread with the results of the breach's block changes.
         */
        final List<String> phases = new ArrayList<>();

        Tripod(String name, Vec3 near, double[] spot, Vec3 offset, int ticks,
               Consumer<WhitecapConfig> tweak, String mode) {
            super(name);
            this.near = near; this.spot = spot; this.offset = offset; this.ticks = ticks;
            this.tweak = tweak; this.mode = mode;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            WhitecapConfig cfg = WhitecapConfig.get();
            defaults(cfg);
            tweak.accept(cfg);
            // "none" segments must hold nothing anywhere on screen, so the probe looks at
            // the whole screen rather than only the hull's part of it.
            HullProbe.wholeScreen = "none".equals(mode);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // A moving ship needs physics running.
            if ("moving".equals(mode)) server.execute(() -> command(server, "sable paused false"));
            locate(mc, server);
        }

        /** Finds the watched spot in world space and moves the player to the eye (or aboard). */
        private void locate(Minecraft mc, MinecraftServer server) {
            // If the spot cannot be turned into a world position, target stays null and tick
            // retries every 20 ticks.
            target = SableShipyard.world(near, spot[0], spot[1], spot[2]);
            if (target == null) return;
            eye = target.add(offset);
            if ("aboard".equals(mode)) {
                // Stand on the deck, not flying.
                final Vec3 feet = target.add(0, 0.6, 0);
                server.execute(() -> {
                    ServerPlayer sp = player(server);
                    if (sp == null) return;
                    sp.getAbilities().flying = false;
                    sp.onUpdateAbilities();
                    sp.teleportTo(server.overworld(), feet.x, feet.y, feet.z, 0f, 20f);
                });
            } else {
                // The position is the eye minus the eye height, so the camera ends up exactly at
                // eye.
                teleport(server, eye.x, eye.y - EYE, eye.z, 0f, 0f);
            }
        }

        @Override
        void pre(Minecraft mc) {
            // Until the ship is found, the player is left alone.
            if (target == null) return;
            if ("aboard".equals(mode)) {
                // Stand for the first half of the run, then swim.
                mc.player.getAbilities().flying = false;
                // 1.5 degrees per tick is one full turn every 240 ticks.
                mc.player.setYRot(t * 1.5f); // turn slowly to look round the hold
                mc.player.setXRot(20f);
                // The player swims from SETTLE + ticks / 2 onwards. For ship_cabin_aboard that is
                // tick 80 + 300 = 380.
                mc.player.input = t < SETTLE + ticks / 2 ? Steer.NONE : Steer.SWIM;
                return;
            }
            if ("moving".equals(mode)) {
                // Follow the moving ship every tick, before the frame renders.
                Vec3 now = SableShipyard.world(near, spot[0], spot[1], spot[2]);
                if (now != null) { target = now; eye = now.add(offset); }
            }
            // The yaw and pitch aim the camera from eye to target. With offset (-3, 4.5, 0), dx =
            // 3, dy = -4.5 and dz = 0, which gives a yaw of atan2(-3, 0) = -90 degrees and a pitch
            // of -atan2(-4.5, 3), about 56 degrees down.
            double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
            // The position is reset and motion zeroed every tick, so the eye stays fixed while the
            // player flies.
            mc.player.setPos(eye.x, eye.y - EYE, eye.z);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            mc.player.input = Steer.NONE;
        }

        @Override
        void frame(Minecraft mc, float partialTick) {
            // Only "aboard" counts frames, and only after SETTLE, the same window the probe
            // measures.
            if (!"aboard".equals(mode) || t < SETTLE) return;
            frames++;
            if (mc.gameRenderer.getMainCamera().getFluidInCamera() == FogType.WATER)
                wetFrames++;
            if (WaveFog.submerged(mc.gameRenderer.getMainCamera(), partialTick)) fogFrames++;
            if (Hulls.INSTANCE.aboard(mc.player)) aboardFrames++;
            if (mc.player.isInWater()) holdWaterFrames++;
            if (mc.player.isInWater() && !mc.player.onGround()) afloatFrames++;
            // Any non-zero bob offset counts as drawn lifted. maxLift keeps the largest magnitude
            // seen.
            double lift = EntityBob.offset(mc.player, partialTick);
            if (lift != 0) liftedFrames++;
            maxLift = Math.max(maxLift, Math.abs(lift));
        }

        @Override
        boolean tick(Minecraft mc, MinecraftServer server) {
            t++;
            // Retries every 20 ticks, because the ship may reach the client after the segment
            // begins.
            if (target == null && t % 20 == 0) locate(mc, server);

            // Note the first tick at which the reloaded ship is reported masked.
            if ("masked".equals(mode) && maskedAt < 0
                    && Hulls.INSTANCE.describe().matches(".* [1-9]\\d* masked.*"))
                maskedAt = t;

            // The probe stays disarmed if no ship was found. The verdict then fails, because it
            // needs more than 50 frames.
            if (t == SETTLE) { HullProbe.reset(); HullProbe.armed = target != null; }
            // Checked every tick. Once seen, the flag stays true.
            if (Hulls.INSTANCE.describe().contains("had no slot")) noSlot = true;

            if ("breach".equals(mode)) {
                // Breach timeline for ticks = 360. At tick 180 the intact window closes and the
                // plank at ship-local (8, 0, 3) is removed. At 260 the open window closes. At 300
                // the plank is put back and the probe reset. At 439, one tick before the end, the
                // repaired window closes.
                if (t == SETTLE + 100) {
                    heldBefore = HullProbe.maxHeldPx;
                    framesBefore = HullProbe.frames;
                    // Sample the cabin's mask while the hull is whole.
                    wordsIntact = cabinWords();
                    shot(mc, name + "_intact");
                    // The probe is reset after each window closes, so each window's maxHeldPx
                    // covers only that phase.
                    HullProbe.reset();
                    // Knock one plank out of the cabin.
                    server.execute(() -> phases.add("breached: "
                            + SableShipyard.setBlock(server.overworld(), near, 8, 0, 3, Blocks.AIR.defaultBlockState())));
                } else if (t == SETTLE + 180) {
                    heldBreached = HullProbe.maxHeldPx;
                    framesBreached = HullProbe.frames;
                    wordsOpen = cabinWords();
                    shot(mc, name + "_open");
                } else if (t == SETTLE + 220) {
                    server.execute(() -> phases.add("repaired: "
                            + SableShipyard.setBlock(server.overworld(), near, 8, 0, 3, Blocks.OAK_PLANKS.defaultBlockState())));
                    HullProbe.reset();
                } else if (t == SETTLE + ticks - 1) {
                    heldRepaired = HullProbe.maxHeldPx;
                    framesRepaired = HullProbe.frames;
                    wordsRepaired = cabinWords();
                    shot(mc, name + "_repaired");
                }
            }
            if (t == SETTLE + 60) shot(mc, name);
            return t >= SETTLE + ticks;
        }

        /** The mask words of the staged ship whose bounds hold the target, if any. */
        private int[] cabinWords() {
            // Returns the mask of the first staged ship hull whose X and Z bounds contain the
            // target, or null if none does.
            if (target == null) return null;
            for (Hull h : Hulls.INSTANCE.staged()) {
                if (h.kind != Hull.Kind.SHIP) continue;
                if (target.x < h.minX || target.x > h.maxX || target.z < h.minZ || target.z > h.maxZ) continue;
                int cols = h.mask.cols(), rows = h.mask.rows();
                // Laid out row by row, at index z * cols + x, so two snapshots of the same mask
                // compare equal word for word.
                int[] words = new int[cols * rows];
                for (int z = 0; z < rows; z++)
                    for (int x = 0; x < cols; x++)
                        words[z * cols + x] = h.mask.word(x, z);
                return words;
            }
            return null;
        }

        private static int dryCells(int[] words) {
            // Total number of set bits across all words.
            int n = 0;
            for (int w : words) n += Integer.bitCount(w);
            return n;
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // The probe and the whole-screen mode are reset before the verdict, so the next
            // segment starts from a known state.
            HullProbe.armed = false;
            HullProbe.wholeScreen = false;
            if ("moving".equals(mode)) server.execute(() -> command(server, "sable paused true"));

            // Clean means nothing drawn inside, nothing held outside, no bind misses and no bad
            // atlas frames.
            boolean clean = HullProbe.underPx == 0 && HullProbe.overPx == 0
                    && HullProbe.bindMisses == 0 && HullProbe.atlasBadFrames == 0;
            boolean enough = HullProbe.frames > 50;

            // Each mode has its own pass rule. Most also need more than 50 frames and a clean
            // probe.
            boolean pass = switch (mode) {
                case "vanilla" -> enough && clean && HullProbe.heldPx > 0 && HullProbe.vanillaPx > 0;
                case "fleet" -> enough && clean && noSlot;
                case "breach" -> {
                    boolean masks = wordsIntact != null && wordsOpen != null && wordsRepaired != null;
                    // The hole must flood most of the mask, and mending it must restore the
                    // intact mask word for word.
                    yield clean && masks && heldBefore > 0
                            && dryCells(wordsOpen) * 4 < dryCells(wordsIntact) * 3
                            && Arrays.equals(wordsRepaired, wordsIntact);
                }
                // Needs more than 50 frames in the hold and more than 50 afloat, with no
                // underwater fog view, no lift, a clean probe and no vanilla water.
                case "aboard" -> frames > 50 && afloatFrames > 50
                        && fogFrames == 0 && liftedFrames == 0
                        && clean
                        && HullProbe.vanillaPx == 0;
                // The probe covers the whole screen here, so any held pixel fails.
                case "none" -> enough && HullProbe.heldPx == 0;
                case "masked" -> enough && clean && maskedAt >= 0
                        && HullProbe.heldPx > 0 && HullProbe.vanillaPx == 0;
                default -> enough && clean && HullProbe.heldPx > 0 && HullProbe.vanillaPx == 0;
            };
            String rule = switch (mode) {
                case "vanilla" -> "held, nothing drawn inside or held outside, and vanilla's water left inside by design";
                case "fleet" -> "more ships than slots, and the staged ones still exact";
                case "breach" -> "the hole floods the hold's mask, mending it restores the mask word for word, and every frame drew the mask of its moment";
                case "aboard" -> "standing, then swimming, in the hold: never Whitecap's underwater view, never drawn lifted onto a wave";
                case "none" -> "nothing held anywhere on screen: no hole in the sea";
                case "masked" -> "after the reload the ship is masked again, and dry";
                default -> "held, nothing drawn inside or held outside, no vanilla water inside";
            };

            String measured = String.format(Locale.ROOT,
                    "frames %d of %d drawn (probe %.1f ms/frame) | held %d px (max %d/frame) | UNDER %d px in %d frames | OVER %d px in %d frames | VANILLA %d px in %d frames | unit 4 wrong in %d of %d passes | atlas wrong in %d of %d frames (worst %d texels)",
                    HullProbe.frames, HullProbe.armedFrames,
                    HullProbe.probeNanos / 1e6 / Math.max(1, HullProbe.frames),
                    HullProbe.heldPx, HullProbe.maxHeldPx,
                    HullProbe.underPx, HullProbe.framesUnder,
                    HullProbe.overPx, HullProbe.framesOver,
                    HullProbe.vanillaPx, HullProbe.framesVanilla,
                    HullProbe.bindMisses, HullProbe.bindChecks,
                    HullProbe.atlasBadFrames, HullProbe.atlasChecks, HullProbe.atlasWorstTexels);
            // The extra fields are printed only for the modes that collect them.
            if ("aboard".equals(mode))
                measured += String.format(Locale.ROOT,
                        " | aboard in %d of %d frames, vanilla water in the camera in %d, Whitecap's underwater view in %d, in the hold's water in %d (afloat in %d), drawn lifted in %d (max %.3f)",
                        aboardFrames, frames, wetFrames, fogFrames, holdWaterFrames, afloatFrames, liftedFrames, maxLift);
            if ("breach".equals(mode))
                measured += String.format(Locale.ROOT,
                        " | max held per frame: intact %d (%d frames), open %d (%d frames), repaired %d (%d frames) %s"
                        + " | dry mask cells: intact %d, holed %d, mended %d (%s)",
                        heldBefore, framesBefore, heldBreached, framesBreached, heldRepaired, framesRepaired, phases,
                        wordsIntact == null ? -1 : dryCells(wordsIntact),
                        wordsOpen == null ? -1 : dryCells(wordsOpen),
                        wordsRepaired == null ? -1 : dryCells(wordsRepaired),
                        Arrays.equals(wordsRepaired, wordsIntact) ? "mended = intact" : "mended differs from intact");
            if ("masked".equals(mode)) measured += " | masked at tick " + maskedAt;
            if ("fleet".equals(mode)) measured += " | some ships had no slot: " + noSlot;
            // Flags segments in which the ship was never found, since their counters are then all
            // zero.
            if (target == null) measured += " | NO SHIP FOUND near " + near;

            String v = String.format(Locale.ROOT, "%s %s: %s [%s]",
                    name, pass ? "PASS" : "FAIL", measured, rule);
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapHulls] {}", v);
            for (String sample : HullProbe.samples)
                Whitecap.LOGGER.info("[WhitecapHulls]   {} {}", name, sample);
            Whitecap.LOGGER.info("[WhitecapHulls]   {} {}", name, SableShipyard.describe(near));
            Whitecap.LOGGER.info("[WhitecapHulls]   {} status: {}", name, Hulls.INSTANCE.describe());
            // Gives the player's keys back after pre had replaced them with Steer.
            mc.player.input = new KeyboardInput(mc.options);
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static void teleport(MinecraftServer server, double x, double y, double z, float yaw, float pitch) {
        // Dismounts, makes the player creative, moves them, and switches flight on, all in one
        // server task, so the client never sees a half-finished move.
        server.execute(() -> {
            ServerPlayer sp = player(server);
            if (sp == null) return;
            if (sp.getVehicle() != null) sp.stopRiding();
            sp.setGameMode(GameType.CREATIVE);
            sp.teleportTo(server.overworld(), x, y, z, yaw, pitch);
            // Set flight on the server too, so it is sent to the client.
            sp.getAbilities().flying = true;
            sp.onUpdateAbilities();
        });
    }

    /**
     * Input that ignores the keyboard. Each tick it overwrites every movement field with fixed
     * values. The three shared instances hold no per-player state.
     */
    private static final class Steer extends Input {
        static final Steer FORWARD = new Steer(true, false);
        static final Steer NONE = new Steer(false, false);
        static final Steer SWIM = new Steer(false, true);

        private final boolean fwd;
        private final boolean jump;

        private Steer(boolean fwd, boolean jump) { this.fwd = fwd; this.jump = jump; }

        @Override
        public void tick(boolean slow, float slowFactor) {
            // Only forward and jump can be set. Sneaking, sideways and backward movement are
            // always cleared.
            up = fwd;
            shiftKeyDown = false;
            right = left = down = false;
            jumping = jump;
            forwardImpulse = fwd ? 1f : 0f;
            leftImpulse = 0f;
        }
    }

    /** Segments share WhitecapConfig: restore every knob this class can touch. */
    private static void defaults(WhitecapConfig cfg) {
        // A fresh WhitecapConfig supplies the default values. They are copied field by field into
        // the shared instance that the segments tweak.
        WhitecapConfig d = new WhitecapConfig();
        cfg.enabled = d.enabled; cfg.style = d.style;
        cfg.swellHeight = d.swellHeight; cfg.rainSwell = d.rainSwell; cfg.thunderSwell = d.thunderSwell;
        cfg.sheetOpacity = d.sheetOpacity; cfg.surfStrength = d.surfStrength; cfg.foamIntensity = d.foamIntensity;
        cfg.fresnelStrength = d.fresnelStrength; cfg.sunGlint = d.sunGlint;
        cfg.radius = d.radius; cfg.quality = d.quality;
        cfg.boatPhysics = d.boatPhysics; cfg.boatTilt = d.boatTilt;
        cfg.entityBobbing = d.entityBobbing; cfg.bobOtherPlayers = d.bobOtherPlayers;
        cfg.surfPush = d.surfPush; cfg.surfSpray = d.surfSpray;
        cfg.shipInteriors = d.shipInteriors;
        // debugMode is set to 0 directly rather than copied from the defaults.
        cfg.debugMode = 0;
    }

    private static ServerPlayer player(MinecraftServer server) {
        // The first player in the server's list, or null when nobody is connected yet.
        return server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
    }

    private static float yawOf(double dx, double dz) {
        // Minecraft's yaw convention: (dx, dz) = (0, 1) gives 0, and (1, 0) gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static void shot(Minecraft mc, String name) {
        // Saves into the screenshots/hulls folder created during setup. The consumer ignores the
        // chat message that grab reports.
        Screenshot.grab(mc.gameDirectory, "hulls/" + name + ".png", mc.getMainRenderTarget(),
                c -> { /* the screenshot message is not shown */ });
    }
}
