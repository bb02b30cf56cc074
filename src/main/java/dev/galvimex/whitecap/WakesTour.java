/*
 * Runs a scripted client session that measures how Wakes boat-wake fragments fare in three
 * conditions: Whitecap off, Whitecap on with WakesProbe.bypass set, and Whitecap on with the hook.
 * The client tick handler drives a state machine. It rigs the options and server rules, waits 100
 * ticks, logs status and audits the hooks, finds sites on the server thread, and queues segments.
 * It then runs those segments one at a time, and finally logs verdicts, disconnects and stops.
 * Each segment applies a condition, settles for some ticks, and measures for a number of rendered
 * frames that onFrame counts. It then records probe results and a screenshot. The render-frame and
 * tick handlers share framesMeasured, and sites passes from the server thread to the client
 * thread.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.compat.wakes.WakesProbe;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveParams;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Self-driving end-to-end test against the Wakes boat-wake mod.
 *
 * <p>It checks that Whitecap's hooks are merged into Wakes, then circles a boat under fixed
 * cameras and rides one in circles, measuring for each condition (Whitecap off, Whitecap on
 * with the hook bypassed, Whitecap on with the hook) how many wake fragments survive and how
 * much they cover, and logs a verdict and takes a screenshot per condition.
 *
 * <ul>
 *   <li>{@code whitecap.tourplan=wakes} — required, same guard as the other runners.
 *   <li>{@code whitecap.wakes.only=circle,under} — subset of segments.
 *   <li>{@code whitecap.wakes.graphics=fancy|fabulous} — forces the graphics mode.
 * </ul>
 */
public final class WakesTour {

    /**
     * Read once when the class loads; true only when the property is exactly "wakes", and false
     * when it is absent or has any other value.
     */
    public static final boolean PLANNED = "wakes".equals(System.getProperty("whitecap.tourplan", ""));
    /**
     * Comma-separated segment group names; empty means every group in buildScript runs.
     */
    private static final String ONLY = System.getProperty("whitecap.wakes.only", "");
    /**
     * Only "fancy" or "fabulous" have an effect; any other value leaves the graphics mode as it
     * is.
     */
    private static final String GRAPHICS = System.getProperty("whitecap.wakes.graphics", "");

    /**
     * True when ONLY is empty, or when any comma-separated entry, once trimmed, equals group
     * exactly (case-sensitive). Example: ONLY " circle, under" makes want("under") true and
     * want("storm") false.
     */
    private static boolean want(String group) {
        if (ONLY.isEmpty()) return true;
        for (String g : ONLY.split(",")) if (g.trim().equals(group)) return true;
        return false;
    }

    /**
     * Render distance in chunks, so 160 blocks; the farthest camera, 135 blocks out, stays inside
     * it.
     */
    private static final int RENDER_DISTANCE = 10;
    /**
     * Eye height over the feet, subtracted from each camera eye position to get the feet position
     * that pin and teleport place.
     */
    private static final double EYE = 1.62;
    private static final double RING_RADIUS = 4.5;
    /**
     * The angle step per tick is 0.35 / 4.5 ≈ 0.0778 rad, so one lap of the ring takes about 2π /
     * 0.0778 ≈ 81 ticks.
     */
    private static final double RING_SPEED = 0.35;   // blocks per tick along the ring
    /** Rendered frames measured per condition. */
    private static final int MEASURE_FRAMES = 240;

    /**
     * No case handles state 4, so once finish sets it the switch does nothing. timer counts down
     * the settle ticks of state 1.
     */
    private int state;                // 0 rig 1 settle 2 locate 3 run 4 finished
    private int timer;
    /**
     * A task on the server thread writes this and the client thread polls it in state 2; it stays
     * null until locate returns.
     */
    private volatile Sites sites;

    /**
     * sea is the sea level, ocean may be null when no ocean was found, and beach and surfZone may
     * each be null.
     */
    private record Sites(int sea, BlockPos ocean, float openYaw, BlockPos beach, BlockPos surfZone) {}
    /**
     * off clears cfg.enabled, bypass is copied to WakesProbe.bypass, swell goes to swellHeight,
     * thunder picks the weather, and ride is the boat physics mode.
     */
    private record Cond(String label, boolean off, boolean bypass, float swell, boolean thunder,
                        WhitecapConfig.BoatPhysics ride) {}

    /**
     * Segments run in the order buildScript adds them; current is null between segments and while
     * none has been polled yet.
     */
    private final ArrayDeque<Seg> script = new ArrayDeque<>();
    private Seg current;
    /**
     * Stays -1 until finish sets it to 100; from then on each post tick only counts it down, and
     * the client stops on the 100th tick.
     */
    private int quitTimer = -1;
    /**
     * Collects the hook audit lines and every segment verdict, logged together by finish.
     */
    private final List<String> verdicts = new ArrayList<>();
    /** Frames rendered since the current measurement began; -1 while nothing is measured. */
    private int framesMeasured = -1;

    /** Closes the probe's frame and counts it while a measurement is running. */
    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Post event) {
        // Outside a measurement (-1), the probe frame is not ended and nothing is counted. A
        // segment sets this to 0 once it has settled, and closeCond sets it back to -1.
        if (framesMeasured < 0) return;
        WakesProbe.endFrame();
        // Frames are counted rather than ticks, so a measurement spans a fixed number of rendered
        // frames whatever the frame rate.
        framesMeasured++;
    }

    @SubscribeEvent
    public void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Gives the current segment a chance to steer before the player ticks; only Ride uses it.
        // It is skipped while no player exists, as after a disconnect.
        if (current != null && mc.player != null) current.pre(mc);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Once finish has run, nothing else happens apart from this countdown.
        if (quitTimer >= 0) {
            if (--quitTimer == 0) {
                Whitecap.LOGGER.info("[WhitecapWakes] wakes run complete, exiting");
                mc.stop();
            }
            return;
        }
        // The run needs a loaded world, a player and an integrated server, because rules, weather
        // and teleports are all set on the server.
        if (mc.level == null || mc.player == null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) return;
        // Any open screen, such as a pause menu, is closed on every tick so that rendering and
        // segment ticks keep going.
        if (mc.screen != null) mc.setScreen(null);

        switch (state) {
            case 0 -> {   // rig: no pausing, no GUI, fixed time and clear weather
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                mc.options.renderDistance().set(RENDER_DISTANCE);
                mc.options.bobView().set(false);
                if ("fabulous".equals(GRAPHICS) || "fancy".equals(GRAPHICS)) {
                    mc.options.graphicsMode().set("fabulous".equals(GRAPHICS)
                            ? GraphicsStatus.FABULOUS : GraphicsStatus.FANCY);
                    // Rebuilds the chunk renderers so the forced graphics mode takes effect before
                    // anything is measured.
                    mc.levelRenderer.allChanged();
                }
                defaults(WhitecapConfig.get());
                // closeCond later saves screenshots as "wakes/<segment>_<label>.png" under the
                // screenshots folder, so that folder must exist.
                new File(mc.gameDirectory, "screenshots/wakes").mkdirs();
                // Game rules, weather and game mode are server state, so they are changed in a
                // task on the server thread rather than from the client tick.
                server.execute(() -> {
                    server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
                    server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
                    // Clear weather for 1,000,000 ticks, with no rain and no thunder.
                    server.overworld().setWeatherParameters(1_000_000, 0, false, false);
                    // Time 6000 is midday; with the daylight rule off it stays fixed for every
                    // screenshot.
                    server.overworld().setDayTime(6000);
                    server.setFlightAllowed(true);
                    ServerPlayer sp = player(server);
                    if (sp != null) sp.setGameMode(GameType.CREATIVE);
                });
                // About five seconds at 20 ticks per second for the chunks around the player to
                // arrive before anything is logged.
                timer = 100;
                state = 1;
            }
            case 1 -> {   // settle: chunks arrive, then log the state the run starts from
                if (--timer > 0) return;
                Whitecap.LOGGER.info("[WhitecapWakes] graphics {} (shader transparency {}),"
                                + " sodium {}, wakes {}",
                        mc.options.graphicsMode().get(), Minecraft.useShaderTransparency(),
                        ModList.get().isLoaded("sodium"),
                        ModList.get().getModContainerById("wakes")
                                .map(c -> c.getModInfo().getVersion().toString()).orElse("ABSENT"));
                for (String line : WhitecapCommands.status(mc.level))
                    Whitecap.LOGGER.info("[WhitecapWakes] status | {}", line);
                // Without Wakes there is nothing to measure, so a single FAIL verdict is recorded
                // and the run finishes at once.
                if (!ModList.get().isLoaded("wakes")) {
                    verdicts.add("Wakes is not loaded: nothing was measured -> FAIL");
                    finish(mc);
                    return;
                }
                auditHooks();
                // state moves on before the task is scheduled, so this branch runs only once while
                // the server thread searches.
                state = 2;
                // Find open sea, a beach and a surf zone on the server thread.
                server.execute(() -> sites = locate(server));
            }
            case 2 -> {
                // Polls each tick until the locate task on the server thread has published its
                // result.
                if (sites == null) return;
                // When no ocean was found, the script stays empty, and state 3 finishes on its
                // first tick.
                buildScript(sites);
                state = 3;
            }
            case 3 -> {
                // Takes the next segment from the queue; when the queue is empty, the run
                // finishes.
                if (current == null) {
                    current = script.poll();
                    if (current == null) {
                        finish(mc);
                        return;
                    }
                    Whitecap.LOGGER.info("[WhitecapWakes] segment {}", current.name);
                    current.begin(mc, server);
                }
                // tick returns true after its last condition closes; end then writes verdicts and
                // cleans up, and the next tick polls the following segment.
                if (current.tick(mc, server)) {
                    current.end(mc, server);
                    current = null;
                }
            }
            default -> { }
        }
    }

    /** Checks by reflection that each hooked class carries the method its hook adds or uses. */
    private void auditHooks() {
        // Each pair is a class name and a substring that some method declared directly in that
        // class must contain.
        String[][] hooks = {
                {"com.leclowndu93150.wakes.render.WakeRenderer", "whitecap$wakeOnSheet"},
                {"net.minecraft.world.entity.Entity", "whitecap$onTheSwell"},
                {"com.leclowndu93150.wakes.utils.WakesUtils", "whitecap$planeUnderTheSwell"},
                {"com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle", "whitecap$onTheSwell"},
                {"com.leclowndu93150.wakes.particle.custom.SplashCloudParticle", "renderRotatedQuad"},
        };
        for (String[] h : hooks) {
            boolean found = false;
            try {
                // initialize=false loads the class without running its static initializers.
                // getDeclaredMethods sees only methods declared in that class, not inherited ones.
                // Any name containing the substring counts as found.
                for (Method m : Class.forName(h[0], false,
                        WakesTour.class.getClassLoader()).getDeclaredMethods())
                    found |= m.getName().contains(h[1]);
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded counts as a missing hook, giving a FAIL verdict.
                found = false;
            }
            String v = "hook " + h[1] + " in " + h[0]
                    + (found ? ": merged -> PASS" : ": MISSING -> FAIL");
            verdicts.add(v);
            Whitecap.LOGGER.info("[WhitecapWakes] {}", v);
        }
    }

    private void finish(Minecraft mc) {
        Whitecap.LOGGER.info("[WhitecapWakes] ==== VERDICTS ====");
        for (String v : verdicts) Whitecap.LOGGER.info("[WhitecapWakes] {}", v);
        // Restores the config and clears the bypass flag so the session does not keep a measured
        // condition.
        defaults(WhitecapConfig.get());
        WakesProbe.bypass = false;
        // Ride replaces the input with Forward on every tick; this hands control back to the
        // keyboard.
        if (mc.player != null) mc.player.input = new KeyboardInput(mc.options);
        state = 4;
        // Disconnects only while a level is still loaded; the quit countdown then ends the client.
        if (mc.level != null) {
            mc.level.disconnect();
            mc.disconnect();
        }
        quitTimer = 100;
    }

    private void buildScript(Sites s) {
        // With no ocean, no segment is queued and state 3 finishes straight away.
        if (s.ocean == null) {
            Whitecap.LOGGER.warn("[WhitecapWakes] no ocean found; nothing to test");
            return;
        }
        // The ring centre is the middle of the ocean block. For sea level 63, the plane below is
        // 62 + 8/9 ≈ 62.889.
        double ox = s.ocean.getX() + 0.5, oz = s.ocean.getZ() + 0.5;
        // Surface of a source block at sea level: 8/9 of a block above its floor.
        double plane = s.sea - 1 + 8.0 / 9.0;

        // The eye sits 9 blocks toward -z of the centre and 3.5 above the plane. Each swell has
        // off, plain and hook conditions, because end compares a hook condition with the off and
        // plain ones of the same swell and weather.
        if (want("circle")) {
            script.add(new Circle("circle", ox, oz, ox, plane + 3.5, oz - 9.0,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false),
                            c("plain_1.4", false, true, 1.4f, false),
                            c("hook_1.4", false, false, 1.4f, false),
                            c("off_1.4", true, false, 1.4f, false))));
        }
        if (want("storm")) {
            // Swell 3.0 with thunder; the eye is raised to 9 above the plane.
            script.add(new Circle("storm", ox, oz, ox, plane + 9.0, oz - 9.0,
                    List.of(c("off_3.0_thunder", true, false, 3.0f, true),
                            c("plain_3.0_thunder", false, true, 3.0f, true),
                            c("hook_3.0_thunder", false, false, 3.0f, true))));
        }
        // A camera just above the surface, with and without swell.
        if (want("band")) {
            // The eye is 0.35 above the plane, still above it, so survival is judged. hook_0.0 has
            // no plain partner, so its "without the hook" figure prints as NaN.
            script.add(new Circle("band", ox, oz, ox, plane + 0.35, oz - 8.0,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false),
                            c("off_0.0", true, false, 0.0f, false),
                            c("hook_0.0", false, false, 0.0f, false))));
        }
        // A camera below the surface, looking up at the ring.
        if (want("under")) {
            // The eye is 2.5 below the plane, so the Circle constructor marks the segment
            // underwater and end judges it by coverage alone.
            script.add(new Circle("under", ox, oz, ox, plane - 2.5, oz - 6.0,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false))));
        }

        // Distant cameras out along the open-sea direction.
        if (want("far")) {
            // Turns openYaw into a horizontal direction by the yaw rule that -sin and cos express.
            // Example: yaw 90 gives dx = -1 and dz ≈ 0, so far90 looks from 90 blocks toward -x.
            double dx = -Math.sin(Math.toRadians(s.openYaw));
            double dz = Math.cos(Math.toRadians(s.openYaw));
            script.add(new Circle("far90", ox, oz, ox + dx * 90, plane + 12, oz + dz * 90,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false))));
            script.add(new Circle("edge135", ox, oz, ox + dx * 135, plane + 14, oz + dz * 135,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false))));
        }
        // The ring in the surf zone, watched from the sea side.
        if (want("shore") && s.surfZone != null && s.beach != null) {
            double sx = s.surfZone.getX() + 0.5, sz = s.surfZone.getZ() + 0.5;
            // The eye is placed 9 times out from the surf ring centre, along the direction that
            // DevTour.unit gives from the beach to the ring.
            double[] out = DevTour.unit(s.beach.getX(), s.beach.getZ(), sx, sz);
            script.add(new Circle("shore", sx, sz, sx + out[0] * 9, plane + 4.0, sz + out[1] * 9,
                    List.of(c("off_0.7", true, false, 0.7f, false),
                            c("plain_0.7", false, true, 0.7f, false),
                            c("hook_0.7", false, false, 0.7f, false))));
        }

        // The ride starts 40 blocks toward +x of the ocean centre. Ride judges every condition
        // that is not off, including the plain one, and the last condition switches to VISUAL
        // physics.
        if (want("ride"))
            script.add(new Ride("ride", ox + 40, oz,
                    List.of(new Cond("off_0.7", true, false, 0.7f, false, WhitecapConfig.BoatPhysics.AUTO),
                            new Cond("hook_0.7_physics", false, false, 0.7f, false, WhitecapConfig.BoatPhysics.AUTO),
                            new Cond("plain_0.7_physics", false, true, 0.7f, false, WhitecapConfig.BoatPhysics.AUTO),
                            new Cond("hook_1.4_physics", false, false, 1.4f, false, WhitecapConfig.BoatPhysics.AUTO),
                            new Cond("hook_1.4_visual", false, false, 1.4f, false, WhitecapConfig.BoatPhysics.VISUAL))));
        Whitecap.LOGGER.info("[WhitecapWakes] script: {} segments; sites {}", script.size(), s);
    }

    /**
     * Shorthand for the Circle conditions, which always use AUTO boat physics.
     */
    private static Cond c(String label, boolean off, boolean bypass, float swell, boolean thunder) {
        return new Cond(label, off, bypass, swell, thunder, WhitecapConfig.BoatPhysics.AUTO);
    }

    // ---- Locate ----

    private static Sites locate(MinecraftServer server) {
        // Runs on the server thread, where it is scheduled in state 1. Each search starts from the
        // shared spawn, and each later site is skipped once an earlier one is null.
        ServerLevel ow = server.overworld();
        BlockPos start = ow.getSharedSpawnPos();
        int sea = ow.getSeaLevel();
        // A deep ocean is tried first, then any ocean.
        BlockPos ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_DEEP_OCEAN));
        if (ocean == null) ocean = DevTour.findBiome(ow, start, h -> h.is(BiomeTags.IS_OCEAN));
        // openYaw falls back to 0 when there is no ocean.
        float openYaw = ocean == null ? 0f : DevTour.openSeaYaw(ow, ocean, sea);
        // The beach nearest the ocean, and the water beside it for the surf zone.
        BlockPos beach = ocean == null ? null : DevTour.findBiome(ow, ocean, h -> h.is(BiomeTags.IS_BEACH));
        BlockPos water = beach == null ? null : DevTour.findWaterNear(ow, beach, sea);
        BlockPos surfZone = (beach == null || water == null) ? null : surfRing(ow, beach, water, sea);
        return new Sites(sea, ocean, openYaw, beach, surfZone);
    }

    /** A water column on the sea side of the shore with solid water around it: somewhere to
     *  sit and watch real waves roll in. */
    private static BlockPos surfRing(ServerLevel ow, BlockPos beach, BlockPos water, int sea) {
        // Steps outward from the water block along the beach-to-water direction, k = 4, 6, …, 40,
        // which gives 19 candidates. The first candidate whose circle test passes is returned, and
        // null if none passes.
        double[] out = DevTour.unit(beach.getX(), beach.getZ(), water.getX(), water.getZ());
        for (int k = 4; k <= 40; k += 2) {
            int cx = water.getX() + (int) Math.round(out[0] * k);
            int cz = water.getZ() + (int) Math.round(out[1] * k);
            boolean wet = true;
            // Checks 16 points every 22.5° at radius 5.5, one block beyond the ring radius of 4.5.
            // Each needs a source block at sea-1 with water below it. Example: at a = 4, the
            // offset is (0, round(5.5)) = (0, 6).
            for (int a = 0; a < 16 && wet; a++) {
                double ang = a * Math.PI / 8;
                int x = cx + (int) Math.round(Math.cos(ang) * 5.5);
                int z = cz + (int) Math.round(Math.sin(ang) * 5.5);
                wet = ow.getFluidState(new BlockPos(x, sea - 1, z)).isSource()
                        && ow.getFluidState(new BlockPos(x, sea - 2, z)).is(FluidTags.WATER);
            }
            // Only x and z are used later; y is set to the sea level.
            if (wet) return new BlockPos(cx, sea, cz);
        }
        return null;
    }

    // ---- Segments ----

    private abstract class Seg {
        /**
         * survival and coverage hold one slot per condition, in the same order as conds. ci is -1
         * before the first condition is applied, and t counts the ticks since the current
         * condition was applied.
         */
        final String name;
        final List<Cond> conds;
        final double[] survival;
        final double[] coverage;
        /**
         * Only the Circle constructor sets this; Ride leaves it false.
         */
        boolean underwater;
        int ci = -1;
        int t;
        boolean measuring;

        Seg(String name, List<Cond> conds) {
            this.name = name;
            this.conds = conds;
            survival = new double[conds.size()];
            coverage = new double[conds.size()];
        }

        void begin(Minecraft mc, MinecraftServer server) { }
        /** Once per client tick, before the player ticks. */
        void pre(Minecraft mc) { }
        abstract void hold(Minecraft mc);
        String extra() { return ""; }

        /** Called once a condition has been applied. */
        void startCond(Cond c) { }

        /** Rendered frames to measure per condition. */
        int measureFrames() { return MEASURE_FRAMES; }

        final boolean tick(Minecraft mc, MinecraftServer server) {
            // hold runs on every tick, including settle ticks, so the camera and the boat stay put
            // the whole time.
            hold(mc);
            t++;
            // Settling is counted in ticks, measuring in rendered frames.
            if (ci < 0 || (measuring && framesMeasured >= measureFrames())) {
                if (ci >= 0) closeCond(mc);
                // Returns true after the last condition is closed, without applying anything
                // further.
                if (++ci >= conds.size()) return true;
                applyCond(mc, server, conds.get(ci));
                t = 0;
                measuring = false;
            } else if (!measuring && settled(mc, conds.get(ci))) {
                // The probe is reset only at this point, so nothing seen during settling enters
                // the results.
                WakesProbe.reset();
                framesMeasured = 0;
                measuring = true;
            }
            return false;
        }

        /** Minimum ticks a condition settles before measuring; nine times this is the limit. */
        private static final int SETTLE_TICKS = 100;
        /** Waits for the weather to reach the condition and, with Whitecap on, for the renderer
         *  to have drawn with nothing pending; gives up waiting after the limit. */
        private boolean settled(Minecraft mc, Cond c) {
            if (t < SETTLE_TICKS) return false;
            // Thunder conditions wait for the thunder level to reach 0.999, and the others for
            // rain to fall to 0.001, until t reaches 900.
            if (c.thunder && mc.level.getThunderLevel(1f) < 0.999f && t < SETTLE_TICKS * 9) return false;
            if (!c.thunder && mc.level.getRainLevel(1f) > 0.001f && t < SETTLE_TICKS * 9) return false;
            // With Whitecap off, the renderer is not waited for.
            if (c.off) return true;
            boolean grown = WhitecapRenderer.INSTANCE.store().pendingCount() == 0
                    && WhitecapRenderer.INSTANCE.drawnLastFrame() > 0;
            // The renderer is ready once nothing is pending and the last frame drew something.
            // Because this check uses t > 900, it caps at tick 901.
            return grown || t > SETTLE_TICKS * 9;
        }

        /** Only the condition's own keys move — everything else is back at defaults, so one
         *  segment can never inherit a setting the previous one left behind. */
        private void applyCond(Minecraft mc, MinecraftServer server, Cond c) {
            WhitecapConfig cfg = WhitecapConfig.get();
            // Resets to defaults first, so only the keys that follow differ from the defaults.
            defaults(cfg);
            cfg.enabled = !c.off;
            cfg.swellHeight = c.swell;
            cfg.setBoatPhysics(c.ride);
            WakesProbe.bypass = c.bypass;
            boolean thunder = c.thunder;
            // Thunder gives clear time 0, rain time 24,000, and both raining and thundering;
            // otherwise the weather is clear for 1,000,000 ticks. The change is set on the server
            // thread.
            server.execute(() -> server.overworld().setWeatherParameters(
                    thunder ? 0 : 1_000_000, thunder ? 24_000 : 0, thunder, thunder));
            // Called last, after the config and weather requests are in place; Ride uses it to
            // zero its counters.
            startCond(c);
        }

        private void closeCond(Minecraft mc) {
            // Frame counting stops before the results are read, so onFrame no longer ends probe
            // frames for this condition.
            framesMeasured = -1;
            measuring = false;
            Cond c = conds.get(ci);
            survival[ci] = WakesProbe.survival();
            coverage[ci] = WakesProbe.coverage();
            WaveParams sea = SeaState.params(mc.level, 1f);
            // The screenshot goes to "screenshots/wakes/<segment>_<label>.png", and its completion
            // message is dropped.
            Screenshot.grab(mc.gameDirectory, "wakes/" + name + "_" + c.label + ".png",
                    mc.getMainRenderTarget(), x -> { });
            // For Ride, extra() also fills onWater, onPlane and lifted for slot ci, and Ride.end
            // reads those arrays, so every condition must pass through here before end runs.
            Whitecap.LOGGER.info("[WhitecapWakes] {} {} (sea swell {} surf {}, standing down {})"
                            + " | {}{}", name, c.label, String.format(Locale.ROOT, "%.2f", sea.swellHeight()),
                    String.format(Locale.ROOT, "%.2f", sea.surfStrength()),
                    Whitecap.standingDown(), WakesProbe.summary(), extra());
            Whitecap.LOGGER.info("[WhitecapWakes] {} {} status | {}", name, c.label,
                    WakeDecals.status());
        }

        void end(Minecraft mc, MinecraftServer server) {
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                // Verdicts are written only for hook conditions; off and plain conditions serve as
                // references.
                if (c.off || c.bypass) continue;
                double base = baseline(c);
                double plain = matching(c, false, true);
                double baseCover = baselineCoverage(c);
                String verdict;
                if (underwater) {
                    // From below, passing means next to no wake fragments drawn, hook or not.
                    double plainCover = matchingCoverage(c, false, true);
                    // Written as !(x > 0.01), so a NaN coverage passes, while any value above 1%
                    // fails.
                    boolean pass = !(plainCover > 0.01) && !(coverage[i] > 0.01);
                    verdict = String.format(Locale.ROOT,
                            "%s %s: from below, fragments drawn without the hook %.1f%%, with it"
                                    + " %.1f%% (Wakes alone on vanilla water %.1f%%): nothing"
                                    + " floats -> %s", name, c.label, 100 * plainCover,
                            100 * coverage[i], 100 * baseCover, pass ? "PASS" : "FAIL");
                } else {
                    // Passes when either figure reaches 90% of the Whitecap-off baseline. Example:
                    // base 0.80 and survival 0.75 give 0.75 ≥ 0.72, a PASS whatever the coverage.
                    // A NaN baseline makes that side false.
                    boolean pass = survival[i] >= 0.9 * base || coverage[i] >= 0.9 * baseCover;
                    verdict = String.format(Locale.ROOT,
                            "%s %s: survival with the hook %.2f%% vs Wakes alone %.2f%%, without"
                                    + " the hook %.2f%%; coverage with the hook %.1f%% vs Wakes"
                                    + " alone %.1f%% -> %s",
                            name, c.label, 100 * survival[i], 100 * base, 100 * plain,
                            100 * coverage[i], 100 * baseCover, pass ? "PASS" : "FAIL");
                }
                verdicts.add(verdict);
                Whitecap.LOGGER.info("[WhitecapWakes] {}", verdict);
            }
        }

        /**
         * Returns the coverage of the first condition with these off and bypass flags and the same
         * swell and thunder, or NaN when there is none. The float swells are compared with ==, so
         * only identical literals match.
         */
        private double matchingCoverage(Cond hook, boolean off, boolean bypass) {
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                if (c.off == off && c.bypass == bypass && c.swell == hook.swell
                        && c.thunder == hook.thunder) return coverage[i];
            }
            return Double.NaN;
        }

        /** Coverage with Whitecap off at the same swell and weather, else with any off
         *  condition. */
        private double baselineCoverage(Cond hook) {
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                if (c.off && c.swell == hook.swell && c.thunder == hook.thunder) return coverage[i];
            }
            // The fallback takes the first off condition at any swell or weather.
            for (int i = 0; i < conds.size(); i++) if (conds.get(i).off) return coverage[i];
            return Double.NaN;
        }

        /** Survival with Whitecap off at the same swell and weather, else with any off
         *  condition. */
        private double baseline(Cond hook) {
            double b = matching(hook, true, false);
            if (Double.isNaN(b)) for (int i = 0; i < conds.size(); i++)
                if (conds.get(i).off) return survival[i];
            return b;
        }

        /**
         * The same match as matchingCoverage, but it returns survival.
         */
        private double matching(Cond hook, boolean off, boolean bypass) {
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                if (c.off == off && c.bypass == bypass && c.swell == hook.swell
                        && c.thunder == hook.thunder) return survival[i];
            }
            return Double.NaN;
        }
    }

    /** A fixed camera watching a client-side boat circle at radius 4.5 on the water plane. */
    private final class Circle extends Seg {
        /**
         * cx and cz are the ring centre and eyeX, eyeY and eyeZ the camera eye. angle is the ring
         * angle in radians, and plane is the water surface height.
         */
        final double cx, cz, eyeX, eyeY, eyeZ;
        final float yaw, pitch;
        Boat boat;
        double angle;
        double plane;

        Circle(String name, double cx, double cz, double eyeX, double eyeY, double eyeZ,
               List<Cond> conds) {
            super(name, conds);
            this.cx = cx;
            this.cz = cz;
            this.eyeX = eyeX;
            this.eyeY = eyeY;
            this.eyeZ = eyeZ;
            double dx = cx - eyeX, dz = cz - eyeZ;
            // An eye below the water plane is judged by coverage instead of survival.
            double level = WakesTour.this.sites.sea - 1 + 8.0 / 9.0;
            underwater = eyeY < level;
            // Yaw and pitch point the camera at the ring centre on the plane. Example: an eye 9
            // blocks toward -z and 3.5 above gives yaw 0 and pitch atan2(3.5, 9) ≈ 21.3°. The
            // under eye gives pitch atan2(-2.5, 6) ≈ -22.6°.
            yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            pitch = (float) Math.toDegrees(Math.atan2(eyeY - level,
                    Math.sqrt(dx * dx + dz * dz)));
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            plane = WakesTour.this.sites.sea - 1 + 8.0 / 9.0;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Moves the player on the server; pin then holds the same feet position on the client
            // every tick.
            teleport(server, eyeX, eyeY - EYE, eyeZ, yaw, pitch);
            // The boat is created on the client and added only to the client level, so the server
            // never has it.
            boat = new Boat(EntityType.BOAT, mc.level);
            boat.setId(-424242);   // a fixed id for the client-only boat
            // Positioned before it is added, so it appears on the ring from the start.
            place();
            mc.level.addEntity(boat);
        }

        @Override
        void hold(Minecraft mc) {
            pin(mc, eyeX, eyeY - EYE, eyeZ, yaw, pitch);
            if (boat == null) return;
            // Advances the angle by 0.35 / 4.5 rad each tick, so the boat moves 0.35 blocks along
            // the arc.
            angle += RING_SPEED / RING_RADIUS;
            place();
        }

        private void place() {
            double x = cx + Math.cos(angle) * RING_RADIUS;
            double z = cz + Math.sin(angle) * RING_RADIUS;
            // The hull sits a quarter-block below the water plane.
            boat.setPos(x, plane - 0.25, z);
            // The boat's yaw in degrees equals the ring angle, so it turns with the ring.
            boat.setYRot((float) Math.toDegrees(angle));
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            // Verdicts are written first; the client boat is then removed by its id.
            super.end(mc, server);
            if (boat != null && mc.level != null)
                mc.level.removeEntity(boat.getId(), Entity.RemovalReason.DISCARDED);
            boat = null;
        }
    }

    /** The player rides a boat around a closed circle at full throttle, and the run counts
     *  through Wakes' own spawner methods whether Wakes sees the boat on the water and lays
     *  its trail on the water plane, and how far the boat rises over its vanilla rest. */
    private final class Ride extends Seg {
        final double x, z;
        float heading;
        /**
         * Per-condition counters, zeroed by startCond: ticks measured, ticks on the surface,
         * on-to-off changes, and ticks with a wake height, of which heightOnPlane lie on the
         * plane.
         */
        int surfaceTicks, rideTicks, surfaceDrops, heightTicks, heightOnPlane;
        boolean lastOnSurface = true;
        double maxLift, sumLift;
        /**
         * One slot per condition, filled by extra() when the condition closes and read by end.
         */
        final double[] onWater, onPlane, lifted;
        /** Wakes' spawner methods on Entity, looked up by reflection. */
        Method onFluidSurface, wakeHeight;

        Ride(String name, double x, double z, List<Cond> conds) {
            super(name, conds);
            this.x = x;
            this.z = z;
            onWater = new double[conds.size()];
            onPlane = new double[conds.size()];
            lifted = new double[conds.size()];
        }

        @Override
        int measureFrames() {
            // Three times the default of 240 frames.
            return 720;
        }

        @Override
        void begin(Minecraft mc, MinecraftServer server) {
            // Third person, facing the rider.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            try {
                // getMethod also finds public methods that the class inherits. If either lookup
                // fails, onFluidSurface stays null, hold never counts, and every verdict becomes a
                // FAIL through NaN.
                onFluidSurface = Entity.class.getMethod("wakes$onFluidSurface");
                wakeHeight = Entity.class.getMethod("wakes$wakeHeight");
            } catch (NoSuchMethodException e) {
                Whitecap.LOGGER.warn("[WhitecapWakes] Wakes' spawner is not on Entity: no surface counts");
            }
            double plane = WakesTour.this.sites.sea - 1 + 8.0 / 9.0;
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                ServerLevel ow = server.overworld();
                // Flying is turned off and the change synced, then the player is placed above the
                // plane. A boat spawns 0.4 below the plane, and startRiding is forced.
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
                sp.teleportTo(ow, x, plane + 0.5, z, 0f, -25f);
                Boat b = EntityType.BOAT.create(ow);
                if (b == null) return;
                b.moveTo(x, plane - 0.4, z, 0f, 0f);
                ow.addFreshEntity(b);
                sp.startRiding(b, true);
            });
        }

        @Override
        void startCond(Cond c) {
            // Zeroes every counter, so each condition's extra() reports only its own ticks.
            surfaceTicks = rideTicks = surfaceDrops = heightTicks = heightOnPlane = 0;
            sumLift = maxLift = 0;
            lastOnSurface = true;
        }

        /** Steers the boat round the circle and holds the throttle open. */
        @Override
        void pre(Minecraft mc) {
            if (!(mc.player.getVehicle() instanceof Boat b)) return;
            // 3° per tick makes a full 360° lap in 120 ticks.
            heading += 3f;   // 120 ticks per lap
            b.setYRot(heading);
            // A new Forward is set on every tick, so the throttle stays open whatever else changes
            // the input.
            mc.player.input = new Forward();
            mc.player.setYRot(heading);
            mc.player.setXRot(-25f);
        }

        @Override
        void hold(Minecraft mc) {
            // Counting runs only while measuring, while the player is in a boat, and while the
            // spawner methods are available.
            if (!measuring || !(mc.player.getVehicle() instanceof Boat b) || onFluidSurface == null) return;
            rideTicks++;
            double plane = WakesTour.this.sites.sea - 1 + 8.0 / 9.0;
            try {
                boolean on = (boolean) onFluidSurface.invoke(b);
                if (on) surfaceTicks++;
                // lastOnSurface starts true, so leaving the surface on the very first measured
                // tick counts as a drop.
                if (lastOnSurface && !on) surfaceDrops++;
                lastOnSurface = on;
                Float h = on ? (Float) wakeHeight.invoke(b) : null;
                if (h != null) {
                    heightTicks++;
                    // A wake height within 0.01 of the plane counts as on the plane. Example: with
                    // a plane of 62.889, a height of 62.885 counts.
                    if (Math.abs(h - plane) < 1e-2) heightOnPlane++;
                }
            } catch (ReflectiveOperationException e) {
                // After a reflection failure, later ticks skip counting, while this tick still
                // adds its lift.
                onFluidSurface = null;   // stop counting
            }
            // Lift is measured over the plane minus 0.365625. Example: sea 63 gives a rest of
            // about 62.523, so a boat at 62.600 lifts about 0.077.
            double lift = b.getY() - (plane - 0.365625);
            maxLift = Math.max(maxLift, lift);
            sumLift += lift;
        }

        @Override
        String extra() {
            // A ratio is NaN when no tick was counted; the mean lift divides by rideTicks and
            // falls back to 0.
            onWater[ci] = rideTicks == 0 ? Double.NaN : (double) surfaceTicks / rideTicks;
            onPlane[ci] = heightTicks == 0 ? Double.NaN : (double) heightOnPlane / heightTicks;
            lifted[ci] = maxLift;
            return String.format(Locale.ROOT,
                    " | ride: Wakes finds the boat on the water %d/%d ticks (%.1f%%), lost it "
                            + "%d times; lays its trail on the plane %d/%d; boat over its vanilla "
                            + "rest mean %.3f max %.3f", surfaceTicks, rideTicks,
                    100 * onWater[ci], surfaceDrops, heightOnPlane, heightTicks,
                    rideTicks == 0 ? 0 : sumLift / rideTicks, maxLift);
        }

        @Override
        void end(Minecraft mc, MinecraftServer server) {
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                if (c.off) continue;
                // Needs at least 99% of ticks found on the water and 99% of wake heights on the
                // plane; a NaN fails.
                boolean pass = onWater[i] >= 0.99 && onPlane[i] >= 0.99;
                String verdict = String.format(Locale.ROOT,
                        "%s %s: Wakes finds the boat on the water %.1f%% of ticks (it rose up to "
                                + "%.2f over its vanilla rest) and lays its trail on the plane "
                                + "%.1f%% -> %s", name, c.label, 100 * onWater[i], lifted[i],
                        100 * onPlane[i], pass ? "PASS" : "FAIL");
                WakesTour.this.verdicts.add(verdict);
                Whitecap.LOGGER.info("[WhitecapWakes] {}", verdict);
            }
            // Restores keyboard input and the first-person camera, then dismounts the player and
            // discards the boat on the server.
            mc.player.input = new KeyboardInput(mc.options);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server.execute(() -> {
                ServerPlayer sp = player(server);
                if (sp == null) return;
                Entity v = sp.getVehicle();
                sp.stopRiding();
                if (v != null) v.discard();
            });
        }
    }

    /** Forward at full throttle, every tick: physics applies mc.player.input to the riding
     *  boat. */
    private static final class Forward extends Input {
        @Override
        public void tick(boolean slow, float multiplier) {
            // Sets full forward and clears every other key on each tick, so the real keyboard has
            // no effect.
            up = true;
            down = left = right = jumping = shiftKeyDown = false;
            forwardImpulse = 1f;
            leftImpulse = 0f;
        }
    }

    // ---- Utilities ----

    private static void defaults(WhitecapConfig cfg) {
        // Copies each listed field from a freshly built config; fields not listed keep their
        // current values, and debugMode is always set to 0.
        WhitecapConfig d = new WhitecapConfig();
        cfg.enabled = d.enabled;
        cfg.style = d.style;
        cfg.swellHeight = d.swellHeight;
        cfg.rainSwell = d.rainSwell;
        cfg.thunderSwell = d.thunderSwell;
        cfg.sheetOpacity = d.sheetOpacity;
        cfg.surfStrength = d.surfStrength;
        cfg.foamIntensity = d.foamIntensity;
        cfg.radius = d.radius;
        cfg.quality = d.quality;
        cfg.boatPhysics = d.boatPhysics;
        cfg.entityBobbing = d.entityBobbing;
        cfg.debugMode = 0;
    }

    /**
     * Runs on the client every tick and zeroes the motion, so gravity and drift cannot move the
     * camera between a server teleport and the measurement.
     */
    private static void pin(Minecraft mc, double x, double feetY, double z, float yaw, float pitch) {
        LocalPlayer p = mc.player;
        p.getAbilities().flying = true;
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(x, feetY, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
    }

    private static void teleport(MinecraftServer server, double x, double y, double z,
                                 float yaw, float pitch) {
        // Runs on the server thread: leaves any vehicle, sets creative mode, teleports, then
        // enables flying and syncs the abilities.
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

    private static ServerPlayer player(MinecraftServer server) {
        // The first player in the list, or null when the list is empty.
        return server.getPlayerList().getPlayers().isEmpty() ? null
                : server.getPlayerList().getPlayers().get(0);
    }
}
