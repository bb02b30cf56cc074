package dev.galvimex.whitecap.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Development probe of the server wave system: /wcdev commands, boat placement, per-player tracking,
 * a server-side parity grid and unattended-run controls. {@link #ENABLED} reflects
 * `-Dwhitecap.serverprobe=true`.
 *
 * CSVs land in the game directory's `physics/` folder: one row per tick for the tracked player and their
 * boat, one row per tick for each unridden probe boat, and a grid of server-side surface samples.
 * Commands: /wcdev sea <swell> <surf> [<rain> <thunder>], /wcdev exempt <true|false>, /wcdev boats <n>,
 * /wcdev track <name>, /wcdev stop, /wcdev parity <x0> <z0> <step> <n> <ticks> <name>, /wcdev status.
 * Optional unattended runs: -Dwhitecap.serverprobe.kickAfter=N ends each player's session N ticks after
 * login, logging the summary; -Dwhitecap.serverprobe.stopWhenEmpty=N halts the server N ticks after the
 * last player leaves; -Dwhitecap.serverprobe.maxTicks=N halts it at tick N.
 * -Dwhitecap.serverprobe.site=x,z (together with kickAfter) turns a player who joins without the sea
 * channel into a guest: made creative, flown above sea level at that site, given 8 boats and tracked.
 */
public final class ServerProbe {
    /**
     * Read once from the system property at class load; false when absent.
     */
    public static final boolean ENABLED = Boolean.getBoolean("whitecap.serverprobe");

    // Unattended-run controls, all zero (off) unless given: kickAfter ends each player's session a
    // fixed number of ticks after login; stopWhenEmpty stops the server a fixed number of ticks after
    // the last player leaves; maxTicks stops the server once the probe has counted that many ticks.
    private static final int KICK_AFTER = Integer.getInteger("whitecap.serverprobe.kickAfter", 0);
    private static final int STOP_WHEN_EMPTY = Integer.getInteger("whitecap.serverprobe.stopWhenEmpty", 0);
    private static final int MAX_TICKS = Integer.getInteger("whitecap.serverprobe.maxTicks", 0);
    /** An x,z site for the guest flight of a player who joins without the sea channel (see the head comment). */
    private static final String GUEST_SITE = System.getProperty("whitecap.serverprobe.site", "");

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("wcdev")
                .then(Commands.literal("sea")
                        .then(Commands.argument("swell", FloatArgumentType.floatArg(0F, 3F))
                                .then(Commands.argument("surf", FloatArgumentType.floatArg(0F, 2F))
                                        .executes(c -> sea(c, false))
                                        .then(Commands.argument("rain", FloatArgumentType.floatArg(1F, 2F))
                                                .then(Commands.argument("thunder", FloatArgumentType.floatArg(1F, 3F))
                                                        .executes(c -> sea(c, true)))))))
                .then(Commands.literal("exempt")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(c -> {
                            WaveServer.INSTANCE.config().exemptWaveBoats = BoolArgumentType.getBool(c, "on");
                            return say(c, "exempt wave boats " + WaveServer.INSTANCE.exempts());
                        })))
                .then(Commands.literal("boats")
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 32)).executes(this::boats)))
                .then(Commands.literal("track")
                        .then(Commands.argument("name", StringArgumentType.word()).executes(this::track)))
                .then(Commands.literal("stop").executes(this::stop))
                .then(Commands.literal("parity")
                        .then(Commands.argument("x0", DoubleArgumentType.doubleArg()).then(Commands.argument("z0", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("step", DoubleArgumentType.doubleArg(0.01, 16))
                                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 32))
                                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 12000))
                                                        .then(Commands.argument("name", StringArgumentType.word()).executes(this::parity))))))))
                .then(Commands.literal("status").executes(c -> say(c, status()))));
    }

    /**
     * Probe boats in spawn order; removed ones are pruned only while something is tracked.
     */
    private final List<Boat> boats = new ArrayList<>();
    /** Players whose session ends a fixed number of ticks after login (the kickAfter control); each login adds an entry. */
    private final List<int[]> kicks = new ArrayList<>(); // each: new int[]{ playerId, untilTick }
    private MinecraftServer server;
    private int tick;
    private boolean joined;
    /** The guest: a player without the sea channel, taken while kickAfter and the site control are set. */
    private ServerPlayer guest;
    private int guestSince;
    /**
     * -1 means the empty stretch is not being counted.
     */
    private int emptySince = -1;
    private ServerPlayer tracked;
    private String trackName;
    private PrintWriter playerCsv;
    private PrintWriter boatsCsv;
    /** Server ticks since tracking started. */
    private int trackTicks;
    private int maxFloatCount;
    private int airTicks;
    /** Ticks any unridden probe boat spent in IN_AIR. */
    private int boatAirTicks;
    /** Total tick samples of unridden probe boats (denominator of the IN_AIR fraction). */
    private int boatTicks;
    private float maxBoatFall;
    /** The player's own fall distance, tracked apart from the boat's. */
    private float maxPlayerFall;
    private float minHealth = Float.MAX_VALUE;
    private float startHealth;
    private double maxLift;
    /** The wave's own height above the base under the ridden boat. */
    private double maxWaveLift;
    /** Probe boats that were removed from the world. */
    private int boatsLost;
    private int riderLost;
    private final List<Double> boatErr = new ArrayList<>();
    private final List<Double> boatLift = new ArrayList<>();

    // parity grid: server-side height samples over a square grid for a number of ticks
    private PrintWriter parityCsv;
    private int parityLeft;
    private int parityN;
    private double parityX0;
    private double parityZ0;
    private double parityStep;

    /* ---------------------------------------------------------------- session events ---------------------------------------------------------------- */

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // whether the client registered the sea channel, i.e. runs Whitecap
        boolean hears = sp.connection.hasChannel(SeaPayload.TYPE);
        WhitecapCommon.LOGGER.info("[WhitecapServer] {} joined; hears the sea channel: {}; announced: {}",
            sp.getName().getString(), hears, hears && WaveServer.INSTANCE.config().enabled);
        // Every login adds its own entry, so a rejoin gets a fresh deadline of tick + kickAfter.
        if (KICK_AFTER > 0) kicks.add(new int[]{ sp.getId(), tick + KICK_AFTER });
        // a client without the channel becomes the guest when the site control is set
        if (!hears && KICK_AFTER > 0 && !GUEST_SITE.isEmpty()) {
            guest = sp;
            guestSince = tick;
        }
    }

    /**
     * When the last player leaves, the boats the probe tagged are removed from every level.
     */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The cleanup runs only when at most one player is counted, which treats the one leaving
        // as the last.
        if (sp.server.getPlayerCount() > 1) return;
        for (ServerLevel level : sp.server.getAllLevels()) {
            // Matches are collected first and discarded afterwards, so the entity collection is
            // not changed while it is being walked.
            List<Entity> ours = new ArrayList<>();
            // Selects by tag rather than by the boats list, so tagged boats from any earlier
            // session are removed too.
            for (Entity e : level.getAllEntities()) if (e.getTags().contains("wcdev")) ours.add(e);
            ours.forEach(Entity::discard);
            if (!ours.isEmpty()) WhitecapCommon.LOGGER.info("[WhitecapServer] {} of the probe's boats taken off the water", ours.size());
        }
    }

    /**
     * Guest flight: 20 ticks after joining the guest is made creative and flown to the site above sea
     * level; at 160 ticks eight boats are placed around it and tracking starts.
     */
    private void guestTick() {
        ServerPlayer sp = guest;
        if (sp == null || sp.hasDisconnected()) {
            guest = null;
            return;
        }
        int t = tick - guestSince;
        if (t == 20) {
            // The site must be "x,z"; a malformed value throws when the guest reaches tick 20.
            String[] xz = GUEST_SITE.split(",");
            ServerLevel level = sp.serverLevel();
            sp.setGameMode(GameType.CREATIVE);
            // Placed 5 blocks above sea level, facing yaw -90 and pitch 20.
            sp.teleportTo(level, Double.parseDouble(xz[0]), level.getSeaLevel() + 5, Double.parseDouble(xz[1]), -90F, 20F);
            sp.getAbilities().flying = true;
            // Pushes the changed abilities to the client so the flight takes effect there.
            sp.onUpdateAbilities();
        } else if (t == 160) {
            // 140 ticks after the teleport; the boats are seated against the field at that moment.
            int placed = placeBoats(sp, 8);
            startTrack(sp, "guest");
            WhitecapCommon.LOGGER.info("[WhitecapServer] {} boats floated around {}, who runs no Whitecap", placed, sp.getName().getString());
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        this.server = server;
        // Counted after each server tick, so the first tick handled is 1; kick deadlines and
        // maxTicks use this count.
        tick++;
        // timed session ends
        for (int i = kicks.size() - 1; i >= 0; i--) {
            int[] k = kicks.get(i);
            // Matches by entity id. If that player is no longer online, the entry is still dropped
            // without any disconnect.
            if (tick < k[1]) continue;
            kicks.remove(i);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getId() != k[0]) continue;
                WhitecapCommon.LOGGER.info("[WhitecapServer] ending {}'s session after {} ticks, as asked; {}", p.getName().getString(), KICK_AFTER, summary());
                p.connection.disconnect(Component.literal("[wcdev] test session over"));
            }
        }
        // Guest runs before tracking, so a startTrack made at guest tick 160 gets its first
        // tracking row in the same server tick.
        if (guest != null) guestTick();
        if (trackName != null) trackTick(server);
        if (parityLeft > 0) parityTick(server);

        // unattended shutdown: once the server has been empty for stopWhenEmpty ticks after someone joined,
        // or maxTicks is reached, write the summary and halt the server. maxTicks also covers runs where
        // no client ever connects.
        int players = server.getPlayerList().getPlayerCount();
        // Sticky: once any player has been seen, emptiness counts toward stopWhenEmpty; before
        // that, only maxTicks can stop the run.
        joined |= players > 0;
        // emptySince stays -1 while anyone is online or before anyone has joined. On the first
        // empty tick after that it takes the current tick and keeps it until a player returns, so
        // "tick - emptySince" counts the empty stretch.
        emptySince = players > 0 || !joined ? -1 : (emptySince < 0 ? tick : emptySince);
        if ((STOP_WHEN_EMPTY > 0 && emptySince >= 0 && tick - emptySince >= STOP_WHEN_EMPTY) || (MAX_TICKS > 0 && tick >= MAX_TICKS)) {
            WhitecapCommon.LOGGER.info("[WhitecapServer] unattended run over at tick {}: stopping the server; {}", tick, status());
            closeTrack(); // writes the final summary line before the halt
            if (parityCsv != null) parityCsv.close(); // a parity grid still logging keeps its rows
            server.halt(false);
        }
    }

    /* ---------------------------------------------------------------- commands ---------------------------------------------------------------- */

    private int sea(CommandContext<CommandSourceStack> c, boolean weather) {
        WhitecapServerConfig cfg = WaveServer.INSTANCE.config();
        cfg.swellHeight = FloatArgumentType.getFloat(c, "swell");
        cfg.surfStrength = FloatArgumentType.getFloat(c, "surf");
        if (weather) {
            cfg.rainSwell = FloatArgumentType.getFloat(c, "rain");
            cfg.thunderSwell = FloatArgumentType.getFloat(c, "thunder");
        }
        return say(c, "sea " + cfg.sea() + " (announced at the next tick)");
    }

    private int boats(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        if (sp == null) return 0;
        int placed = placeBoats(sp, IntegerArgumentType.getInteger(c, "n"));
        return say(c, placed + " boats placed around " + sp.getName().getString());
    }

    /**
     * Places up to n tagged boats around the player on a golden-angle spiral with growing radius, so no
     * two share a column, each seated on the server's base surface (or just under sea level without a field).
     */
    private int placeBoats(ServerPlayer sp, int n) {
        ServerLevel level = sp.serverLevel();
        int placed = 0;
        // At most 4n attempts, since create may return null. The golden angle is about 137.5
        // degrees and the radius grows from 5 blocks; eight boats span radii 5 to 14.1.
        for (int i = 0; i < n * 4 && placed < n; i++) {
            double a = i * 2.39996; // golden angle
            double r = 5 + 1.3 * i;
            double x = sp.getX() + Math.cos(a) * r;
            double z = sp.getZ() + Math.sin(a) * r;
            ServerWaveField f = WaveServer.INSTANCE.field(level);
            float base = f == null ? Float.NaN : f.baseSurfaceY(x, z);
            // Seated at base - DRAFT, so the lift computed later starts at 0; without a field the
            // boat goes 0.4 below sea level instead.
            double y = Float.isNaN(base) ? level.getSeaLevel() - 0.4 : base - WaveBuoyancy.DRAFT;
            Boat boat = EntityType.BOAT.create(level);
            if (boat == null) continue;
            boat.moveTo(x, y, z, (float) Math.toDegrees(a), 0F);
            boat.addTag("wcdev");
            level.addFreshEntity(boat);
            boats.add(boat);
            placed++;
        }
        return placed;
    }

    private int track(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        if (sp == null) return 0;
        startTrack(sp, StringArgumentType.getString(c, "name"));
        return say(c, "tracking " + trackName);
    }

    /** (Re)arms tracking on a player: the single path for command tracking and the guest flight alike. */
    private void startTrack(ServerPlayer sp, String name) {
        // Every counter below is reset, and health starts as both the start and the running
        // minimum.
        closeTrack(); // close before resetting: closeTrack reports the PREVIOUS session's summary
        trackName = name;
        tracked = sp;
        riderLost = boatsLost = 0;
        boatTicks = boatAirTicks = 0;
        airTicks = maxFloatCount = trackTicks = 0;
        maxPlayerFall = maxBoatFall = 0; maxWaveLift = maxLift = 0; minHealth = startHealth = sp.getHealth();
        boatErr.clear();
        boatLift.clear();
        java.io.File dir = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("physics").toFile();
        dir.mkdirs();
        try {
            // Files are named server_<name>.csv and server_<name>_boats.csv; an existing file of
            // that name is overwritten.
            playerCsv = new PrintWriter(new java.io.File(dir, "server_" + this.trackName + ".csv"));
            playerCsv.println("tick,gameTime,x,y,z,vehicleY,base,wave,lift,status,boatFall,playerFall,health,floatCount,onTheWaves,holdsFall");
            boatsCsv = new PrintWriter(new java.io.File(dir, "server_" + this.trackName + "_boats.csv"));
            boatsCsv.println("tick,gameTime,id,x,y,z,base,wave,level,err,status");
        } catch (java.io.IOException e) {
            // A file that cannot be opened aborts the command with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private int stop(CommandContext<CommandSourceStack> c) {
        // The summary is taken first because closeTrack clears trackName, after which summary
        // reports "nothing tracked".
        String s = summary();
        closeTrack();
        return say(c, s);
    }

    private int parity(CommandContext<CommandSourceStack> c) {
        parityX0 = DoubleArgumentType.getDouble(c, "x0");
        parityZ0 = DoubleArgumentType.getDouble(c, "z0");
        parityStep = DoubleArgumentType.getDouble(c, "step");
        parityN = IntegerArgumentType.getInteger(c, "n");
        parityLeft = IntegerArgumentType.getInteger(c, "ticks");
        java.io.File dir = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("physics").toFile();
        dir.mkdirs();
        try {
            // A new parity command replaces a running grid; the old file keeps the rows written so
            // far.
            if (parityCsv != null) parityCsv.close();
            // Uses the same server_<name>.csv pattern as tracking, so a parity name equal to a
            // track name writes the same file.
            parityCsv = new PrintWriter(new java.io.File(dir, "server_" + StringArgumentType.getString(c, "name") + ".csv"));
            parityCsv.println("seconds,x,z,height,base,swellPart,surfPart,swell,surf");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return say(c, "parity grid logging for " + parityLeft + " ticks");
    }

    /* ---------------------------------------------------------------- per-tick work ---------------------------------------------------------------- */

    private void trackTick(MinecraftServer server) {
        ServerPlayer sp = tracked;
        if (sp == null || sp.isRemoved() || sp.hasDisconnected()) {
            // the tracked player is gone: log it and end the session
            WhitecapCommon.LOGGER.info("[WhitecapServer] {}: the tracked player left at tick {}", trackName, trackTicks);
            closeTrack();
            return;
        }
        trackTicks++;
        ServerLevel level = sp.serverLevel();
        ServerWaveField field = WaveServer.INSTANCE.field(level);
        double seconds = WaveTime.seconds(level, 1F);
        // One sea state, taken at the tracked player's position, is used for the rider and for
        // every probe boat this tick.
        WaveParams sea = field == null ? null : field.params(sp.getX(), sp.getZ());
        Entity vehicle = sp.getVehicle();
        Boat boat = vehicle instanceof Boat b ? b : null;
        double base = Double.NaN;
        double wave = Double.NaN;
        if (boat != null && field != null) {
            wave = field.surfaceY(sea, seconds, boat.getX(), boat.getZ());
            // Read after surfaceY so the sampler holds this boat's sample.
            base = field.sampler().base();
        }
        // NaN when the player rides no boat or the level has no field.
        double lift = boat == null || Double.isNaN(base) ? Double.NaN
            : boat.getY() + WaveBuoyancy.DRAFT - base;
        int floatCount = floatCount(sp);
        maxFloatCount = Math.max(maxFloatCount, floatCount);
        if (boat != null) {
            maxBoatFall = Math.max(maxBoatFall, boat.fallDistance);
            if (!Double.isNaN(lift)) maxLift = Math.max(maxLift, lift);
            if (!Double.isNaN(wave)) maxWaveLift = Math.max(maxWaveLift, wave - base);
            if (status(boat) == Boat.Status.IN_AIR) airTicks++;
        } else if (trackTicks > 1) {
            // the tracked player is not in a boat
            riderLost++;
        }
        maxPlayerFall = Math.max(maxPlayerFall, sp.fallDistance);
        minHealth = Math.min(minHealth, sp.getHealth());

        playerCsv.printf(java.util.Locale.ROOT,
            "%d,%d,%.3f,%.4f,%.3f,%.4f,%.4f,%.4f,%.4f,%s,%.3f,%.3f,%.2f,%d,%b,%b%n",
            trackTicks, level.getGameTime(), sp.getX(), sp.getY(), sp.getZ(),
            boat == null ? Double.NaN : boat.getY(), base, wave, lift,
            boat == null ? "-" : status(boat), boat == null ? 0F : boat.fallDistance, sp.fallDistance, sp.getHealth(), floatCount,
            boat != null && BoatWaves.onTheWaves(boat),
            boat != null && BoatWaves.holdsFall(boat));

        // every boat we spawned that nobody rides: a CSV row and its error against the expected level;
        // removed boats are counted as lost and dropped from the list
        for (int i = boats.size() - 1; i >= 0; i--) {
            Boat b = boats.get(i);
            if (b.isRemoved()) {
                boatsLost++;
                boats.remove(i);
                continue;
            }
            // Ridden boats and levels without a field give no row, but removed boats are still
            // counted as lost above.
            if (field == null || b.isVehicle()) continue;
            // exempt boats follow the full wave; otherwise the expected lift is capped by the FALL limit
            float w = field.surfaceY(sea, seconds, b.getX(), b.getZ());
            // The base is read only after surfaceY for this boat, so it describes this sample;
            // reading it first would give the previous sample's state.
            double bs = field.sampler().base();
            if (Float.isNaN(w)) continue;
            WaveBuoyancy.Limit lim =
                WaveServer.INSTANCE.exempts() ? WaveBuoyancy.Limit.NONE
                : WaveBuoyancy.Limit.FALL;
            // Expected level is the base plus the wave's rise, clamped to between 0 and the
            // limit's target lift. With base 62, wave 63.5 and a target lift of 0.5, lvl is 62.5;
            // a trough at 61.2 gives 62, never below the base.
            double lvl = bs + Math.max(0, Math.min(w - bs, WaveBuoyancy.targetLift(bs, lim)));
            // Positive err means the boat's hull sits above the expected level; DRAFT is added
            // back so a boat placed at base - DRAFT reads as lift 0.
            double err = b.getY() + WaveBuoyancy.DRAFT - lvl;
            Boat.Status st = status(b);
            boatTicks++;
            if (st == Boat.Status.IN_AIR) boatAirTicks++;
            // Only samples after tracking tick 40 feed the error and lift percentiles; the CSV
            // rows and the IN_AIR counts still include the earlier ticks.
            if (trackTicks > 40) {
                boatErr.add(Math.abs(err));
                boatLift.add(b.getY() + WaveBuoyancy.DRAFT - bs);
            }
            boatsCsv.printf(java.util.Locale.ROOT, "%d,%d,%d,%.3f,%.4f,%.3f,%.4f,%.4f,%.4f,%.4f,%s%n",
                trackTicks, level.getGameTime(), b.getId(), b.getX(), b.getY(), b.getZ(), bs, w, lvl, err, st);
        }
    }

    private void parityTick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        ServerWaveField field = WaveServer.INSTANCE.field(level);
        // Without an overworld field the countdown ends at once and no rows are written.
        if (field == null) { parityLeft = 0; return; }
        parityLeft--;
        double seconds = WaveTime.seconds(level, 1F);
        // The whole grid shares the sea state at its origin, so rows differ only by position and
        // time.
        WaveParams sea = field.params(parityX0, parityZ0); // one sea state for the whole grid
        for (int j = 0; j < parityN; j++) {
            for (int i = 0; i < parityN; i++) {
                double x = parityX0 + i * parityStep;
                double z = parityZ0 + j * parityStep;
                field.prefetch(x, z, 1);
                float h = field.surfaceY(sea, seconds, x, z);
                // the sampler's base, swell and surf parts of this sample, plus the sea state used
                parityCsv.printf(java.util.Locale.ROOT, "%.4f,%.4f,%.4f,%.6f,%.6f,%.6f,%.6f,%.4f,%.4f%n",
                    seconds, x, z, h, field.sampler().base(), field.sampler().swellPart(),
                    field.sampler().surfPart(), sea.swellHeight(), sea.surfStrength());
            }
        }
        if (parityLeft == 0) {
            parityCsv.close();
            parityCsv = null;
            WhitecapCommon.LOGGER.info("[WhitecapServer] parity grid logged");
        }
    }

    /* ---------------------------------------------------------------- reporting ---------------------------------------------------------------- */

    private String summary() {
        if (trackName == null) return "nothing tracked; " + status();
        return String.format(java.util.Locale.ROOT,
            "%s: %d ticks; rider: max lift %.3f (wave %.3f), max boat fall %.3f, max player fall %.3f, health %.1f -> min %.1f, floating counter max %d, IN_AIR ticks %d, ticks out of the boat %d; "
                + "server boats: %d boat-ticks, |err| p50 %.3f p95 %.3f max %.3f, lift max %.3f, IN_AIR %d, lost %d; %s",
            trackName, trackTicks, maxLift, maxWaveLift, maxBoatFall, maxPlayerFall, startHealth, minHealth, maxFloatCount, airTicks, riderLost,
            boatTicks, pct(boatErr, 50), pct(boatErr, 95), pct(boatErr, 100), pct(boatLift, 100), boatAirTicks, boatsLost, status());
    }

    private String status() {
        // Before the first server tick no server is known, so the field reads as "none".
        ServerWaveField f = server == null ? null : WaveServer.INSTANCE.field(server.overworld());
        return String.format(java.util.Locale.ROOT, "sea %s, exempt %b, server boats %b, ships %b; overworld field: %s; probe %s",
            WaveServer.INSTANCE.sea(), WaveServer.INSTANCE.exempts(),
            WaveServer.INSTANCE.floatsBoats(), WaveServer.INSTANCE.floatsShips(),
            f == null ? "none" : f.describe(), dev.galvimex.whitecap.physics.PhysicsProbe.describe());
    }

    private void closeTrack() {
        if (trackName != null) {
            WhitecapCommon.LOGGER.info("[WhitecapServer] {}", summary());
        } // files are closed even when nothing is tracked
        if (playerCsv != null) playerCsv.close();
        if (boatsCsv != null) boatsCsv.close();
        boatsCsv = null;
        playerCsv = null;
        // A null trackName stops trackTick on the following ticks.
        trackName = null;
        tracked = null;
    }

    private static int say(CommandContext<CommandSourceStack> c, String text) {
        WhitecapCommon.LOGGER.info("[WhitecapServer] {}", text);
        // False keeps the feedback from being broadcast to other operators.
        c.getSource().sendSuccess(() -> Component.literal("[wcdev] " + text), false);
        // Brigadier reads 1 as one success.
        return 1;
    }

    /* ---------------------------------------------------------------- reflection into private game state; fields looked up once */

    private static final class Fields {
        /**
         * The names must match the runtime field names; a mismatch throws at that first use.
         */
        static final Field FLOAT_COUNT = field(ServerGamePacketListenerImpl.class, "aboveGroundVehicleTickCount");
        static final Field BOAT_STATUS = field(Boat.class, "status");
    }

    private static int floatCount(ServerPlayer sp) {
        try {
            return Fields.FLOAT_COUNT.getInt(sp.connection);
        } catch (IllegalAccessException e) {
            // -1 marks an unreadable counter in the CSV and the maximum.
            return -1;
        }
    }

    private static Boat.Status status(Boat boat) {
        try {
            return (Boat.Status) Fields.BOAT_STATUS.get(boat);
        } catch (IllegalAccessException e) {
            // Null is printed as "null" and never equals IN_AIR, so an unreadable status adds no
            // air ticks.
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double pct(java.util.List<Double> v, int p) {
        // With no samples every percentile is NaN, and the summary prints it as such.
        if (v.isEmpty()) return Double.NaN;
        double[] a = v.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        // Nearest-rank percentile over the sorted copy; the index is clamped so p=0 and p=100 stay
        // in range. With 10 values, p50 picks index ceil(5.0)-1=4, p95 picks ceil(9.5)-1=9 (the
        // largest), and p100 also picks 9.
        return a[Mth.clamp((int) Math.ceil(p / 100.0 * a.length) - 1, 0, a.length - 1)];
    }

}
