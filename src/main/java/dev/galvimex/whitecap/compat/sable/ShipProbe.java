/*
 * Builds hollow plank boxes in a level, turns each into a Sable sub-level with the assemble
 * command, and records a row of pose, motion, wave-surface and push-cost numbers per ship each
 * time sample is called. launch registers a Track and an empty SableShips.Probe per new ship.
 * phase opens fresh csv files and clears the stored rows. sample appends rows and drains the probe
 * counters. summarise reduces the rows of the current phase to one text line per ship, and sink or
 * close end the run. All of this state is static: the track list, csv directory, phase name, deck
 * ship, deck spot and the shared SableShips.probes map.
 */
package dev.galvimex.whitecap.compat.sable;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Test harness for the ship work: it builds plank boxes, assembles them into Sable sub-levels and
 * records their state every tick to csv, with a numeric summary per phase.
 */
public final class ShipProbe {
    /**
     * Indices into each 18-value row; their order must match the csv header written in open, since
     * rows are printed by index.
     */
    private static final int T = 0, CX = 1, CY = 2, CZ = 3, PITCH = 4, ROLL = 5, VY = 6, ANG = 7,
            WAVE = 8, BASE = 9, SLOPE_ALONG = 10, SLOPE_ACROSS = 11, FOOT = 12, LIFT = 13, WET = 14,
            NANOS = 15, MAX_NANOS = 16, PLAYER_REL = 17;

    /**
     * Prefix given to every probe sub-level's name; clearLeftovers finds ships from earlier runs
     * by it, so the trailing space is part of the match.
     */
    private static final String NAME = "whitecap-probe ";

    /**
     * Per-ship record. rows stays in memory until the next phase so summarise can work over the
     * whole phase. pushes and substeps accumulate the probe counters that sample resets each tick.
     */
    private static final class Track {
        final UUID id;
        final String name;
        final int length, beam;

        PrintWriter csv;
        final List<double[]> rows = new ArrayList<>();
        /**
         * NaN marks that no row has been taken yet this phase; startZ is only meaningful once
         * startX is set.
         */
        double startX = Double.NaN, startZ;
        int nans;
        long pushes, substeps;

        Track(final UUID id, final String name, final int length, final int beam) {
            this.id = id;
            this.name = name;
            this.length = length;
            this.beam = beam;
        }
    }

    private static final List<Track> TRACKS = new ArrayList<>();
    /**
     * Null until phase is first called; ships launched before that get no csv until phase opens
     * one.
     */
    private static File dir;

    private static String phase = "none";

    /** The track whose deck the probe player stands on, if anyone is. */
    @Nullable
    private static Track deckShip;

    /**
     * Deck spot in plot-local coordinates, set by board. sample transforms it again every tick for
     * deckShip so the player's height is measured against the moving deck.
     */
    private static final Vector3d DECK = new Vector3d();

    private ShipProbe() {}

    /**
     * Build the test ship out of planks and assemble it into a sub-level with Sable's assemble
     * command. Returns the name on success, or null if no new sub-level appeared.
     */
    @Nullable
    public static String launch(final MinecraftServer server, final ServerLevel level, final String name,
                                final int x0, final int y, final int z0, final int beam, final int length,
                                final int walls) {
        final BlockState plank = Blocks.OAK_PLANKS.defaultBlockState();

        // Lays a beam-by-length floor at y and raises walls blocks of planks on every edge cell,
        // giving an open-topped box; flag 3 makes each placement send a block update and notify
        // clients.
        for (int dz = 0; dz < length; ++dz) {
            for (int dx = 0; dx < beam; ++dx) {
                level.setBlock(new BlockPos(x0 + dx, y, z0 + dz), plank, 3);
                final boolean edge = dx == 0 || dz == 0 || dx == beam - 1 || dz == length - 1;
                for (int h = 1; h <= walls && edge; ++h) {
                    level.setBlock(new BlockPos(x0 + dx, y + h, z0 + dz), plank, 3);
                }
            }
        }

        // The existing sub-level ids are recorded first so the one made by the command can be told
        // apart afterwards.
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        final Set<UUID> before = new HashSet<>();
        for (final ServerSubLevel s : container.getAllSubLevels()) {
            before.add(s.getUniqueId());
        }

        // Corners are inclusive; for x0=30, y=64, z0=40, beam 3, length 5, walls 1 the area is 30
        // 64 40 to 32 65 44.
        final String cmd = String.format(Locale.ROOT, "sable assemble area %d %d %d %d %d %d", x0, y, z0,
                x0 + beam - 1, y + walls, z0 + length - 1);
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withPermission(4), cmd);

        // Only the first sub-level missing from the snapshot is tracked and named; the method
        // returns as soon as it finds one.
        for (final ServerSubLevel s : container.getAllSubLevels()) {
            if (before.contains(s.getUniqueId())) {
                continue;
            }
            s.setName(NAME + name);
            final Track t = new Track(s.getUniqueId(), name, length, beam);
            TRACKS.add(t);
            if (dir != null) {
                open(t);
            }
            // The shared map is created lazily and keyed by the sub-level object itself, so sample
            // looks probes up with the same ServerSubLevel it gets from the container.
            if (SableShips.probes == null) {
                SableShips.probes = new Reference2ObjectOpenHashMap<>();
            }
            SableShips.probes.put(s, new SableShips.Probe());
            // Block count is the floor plus walls times the perimeter cells; beam 3, length 5,
            // walls 1 gives 15 + 1 * (2 * 8 - 4) = 27.
            WhitecapCommon.LOGGER.info("[WhitecapShips] launched {}: {} ({} x {} x {}, {} blocks)", name, s, beam,
                    length, walls + 1, beam * length + walls * (2 * (beam + length) - 4));
            return name;
        }

        WhitecapCommon.LOGGER.warn("[WhitecapShips] {}: '/{}' made no ship", name, cmd);
        return null;
    }

    /** Sink any probe ship still afloat from an earlier run. */
    public static int clearLeftovers(final ServerLevel level) {
        final ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c == null) {
            return 0;
        }

        // Matches are collected into a separate list before removal, so the container is not
        // changed while its sub-levels are being iterated.
        final List<ServerSubLevel> old = new ArrayList<>();
        for (final ServerSubLevel s : c.getAllSubLevels()) {
            final String name = s.getName();
            if (!s.isRemoved() && name != null && name.startsWith(NAME)) {
                old.add(s);
            }
        }
        for (final ServerSubLevel s : old) {
            WhitecapCommon.LOGGER.info("[WhitecapShips] sinking {} at {}, left afloat by an earlier run", s,
                    s.logicalPose().position());
            c.removeSubLevel(s, SubLevelRemovalReason.REMOVED);
        }
        return old.size();
    }

    /** Set the configured Sable wave strength. */
    public static void strength(final float s) {
        WaveServer.INSTANCE.config().sableWaveStrength = s;
    }

    /** Open the per-ship csv logs for a new phase. */
    public static void phase(final File gameDir, final String name) {
        // Every phase writes into gameDir/physics, and every existing track gets a new file and an
        // emptied row list.
        dir = new File(gameDir, "physics");
        dir.mkdirs();
        phase = name;
        for (final Track t : TRACKS) {
            open(t);
        }
    }

    private static void open(final Track t) {
        // A track re-opened for a new phase has its previous writer closed first. Its rows,
        // counters and drift origin are reset so the summary covers this phase only.
        if (t.csv != null) {
            t.csv.close();
        }
        t.rows.clear();
        t.nans = 0;
        t.substeps = 0;
        t.pushes = 0;
        t.startX = Double.NaN;
        try {
            // File name is ship_<name>_<phase>.csv; an existing file of that name is truncated by
            // PrintWriter. A failure to create it is rethrown unchecked.
            t.csv = new PrintWriter(new File(dir, "ship_" + t.name + "_" + phase + ".csv"));
            t.csv.println("gameTime,comX,comY,comZ,pitchDeg,rollDeg,vy,angSpeed,waveCentre,base,slopeAlong,"
                    + "slopeAcross,footLift,lift,wet,nanosPerSubstep,maxNanos,playerRel");
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stand the player on the middle of a ship's deck, the spot being taken from its plot's bounding
     * box and carried into the world by the ship's pose.
     */
    public static void board(final ServerLevel level, final ServerPlayer player, final String name) {
        // An unknown name or a ship no longer in the container leaves everything, including
        // deckShip, unchanged.
        final Track t = find(name);
        final ServerSubLevel ship = t == null ? null : ship(level, t.id);
        if (ship == null) {
            return;
        }

        final BoundingBox3ic box = ship.getPlot().getBoundingBox();
        // The plot box's max is an inclusive block index, so +1 reaches the far face; minX 0, maxX
        // 2 gives 1.5, the middle of three blocks. minY + 1 is the top face of the floor layer.
        DECK.set((box.minX() + box.maxX() + 1) * 0.5, box.minY() + 1.0, (box.minZ() + box.maxZ() + 1) * 0.5);

        // A copy is transformed, leaving DECK in plot coordinates for sample to reuse.
        final Vector3d world = ship.logicalPose().transformPosition(new Vector3d(DECK));
        // Placed 0.05 above the deck, keeping the player's yaw and tilting the view 20 degrees
        // downward.
        player.teleportTo(level, world.x, world.y + 0.05, world.z, player.getYRot(), 20.0f);
        deckShip = t;
    }

    /** Stand nobody on any deck. */
    public static void leaveDeck() {
        deckShip = null;
    }

    /** Record one row for every track, and the force diagnostics alongside it. */
    public static void sample(final ServerLevel level, @Nullable final ServerPlayer player) {
        final ServerWaveField field = WaveServer.INSTANCE.field(level);
        if (field == null) {
            return;
        }

        // Wave time is computed once per call, so every track in this tick is sampled at the same
        // instant.
        final double seconds = WaveTime.seconds(level, 1.0f);

        for (final Track t : TRACKS) {
            final ServerSubLevel ship = ship(level, t.id);
            // Removed or missing ships produce no row, so tracks can end up with different row
            // counts.
            if (ship == null) {
                continue;
            }

            final BoundingBox3dc box = ship.boundingBox();
            // Wave parameters are taken at the centre of the ship's world bounding box and reused
            // for every surface sample below.
            final WaveParams sea = field.params((box.minX() + box.maxX()) * 0.5, (box.minZ() + box.maxZ()) * 0.5);

            final SableShips.Probe probe = SableShips.probes == null ? null : SableShips.probes.get(ship);

            // Position is measured at the centre of mass from the mass tracker.
            final MassData mass = ship.getMassTracker();
            // Without a centre of mass the whole row is skipped, including the probe drain, so
            // those probe counts carry into the next row.
            final Vector3dc centre = mass == null ? null : mass.getCenterOfMass();
            if (centre == null) {
                continue;
            }

            final Pose3d pose = ship.logicalPose();
            final Vector3d com = pose.transformPosition(centre, new Vector3d());
            // The ship's local Z and X axes in world space: along the length and across the beam.
            final Vector3d along = pose.orientation().transform(new Vector3d(0.0, 0.0, 1.0));
            final Vector3d across = pose.orientation().transform(new Vector3d(1.0, 0.0, 0.0));

            final double[] r = new double[18];
            r[T] = level.getGameTime();
            r[CX] = com.x;
            r[CY] = com.y;
            r[CZ] = com.z;
            // along is a unit vector, so its world y component is the sine of the pitch; along.y =
            // 0.5 gives 30 degrees. clamp1 keeps rounding past ±1 from turning asin into NaN.
            r[PITCH] = Math.toDegrees(Math.asin(clamp1(along.y)));
            r[ROLL] = Math.toDegrees(Math.asin(clamp1(across.y)));
            r[VY] = ship.latestLinearVelocity.y;
            r[ANG] = ship.latestAngularVelocity.length();
            r[WAVE] = field.surfaceY(sea, seconds, com.x, com.z);
            r[BASE] = field.sampler().base();

            // Surface slopes under the hull, rise per block: the difference between the surface at
            // the two ends along the length, and at the two sides across the beam.
            final double ah = Math.hypot(along.x, along.z);
            final double ch = Math.hypot(across.x, across.z);
            final double ax = along.x / ah, az = along.z / ah;
            final double cx = across.x / ch, cz = across.z / ch;
            final double half = t.length * 0.5, halfB = t.beam * 0.5;
            // The end-to-end rise is divided by the full length; length 10 with ends at +0.3 and
            // -0.2 gives a slope of 0.05.
            r[SLOPE_ALONG] = (field.surfaceY(sea, seconds, com.x + ax * half, com.z + az * half)
                    - field.surfaceY(sea, seconds, com.x - ax * half, com.z - az * half)) / t.length;
            r[SLOPE_ACROSS] = (field.surfaceY(sea, seconds, com.x + cx * halfB, com.z + cz * halfB)
                    - field.surfaceY(sea, seconds, com.x - cx * halfB, com.z - cz * halfB)) / t.beam;

            // Fifteen probes across the footprint (five along, three across): the mean surface
            // height above the base level under the deck.
            double sum = 0.0;
            int n = 0;
            // i/2 scales half into offsets -half, -half/2, 0, half/2, half along the length; for
            // length 8 that is -4, -2, 0, 2, 4. j places points at either side and the middle of
            // the beam.
            for (int i = -2; i <= 2; ++i) {
                for (int j = -1; j <= 1; ++j) {
                    final double px = com.x + ax * half * i / 2.0 + cx * halfB * j;
                    final double pz = com.z + az * half * i / 2.0 + cz * halfB * j;
                    final float h = field.surfaceY(sea, seconds, px, pz);
                    // Points with no surface are left out of the mean; if all fifteen are NaN,
                    // FOOT is NaN.
                    if (!Float.isNaN(h)) {
                        sum += h - field.sampler().base();
                        ++n;
                    }
                }
            }
            r[FOOT] = n == 0 ? Double.NaN : sum / n;
            // The probe counters are zeroed after reading, so each row covers only the substeps
            // since the previous sample. NANOS is the average cost per call, and 0 when no call
            // happened.
            if (probe != null) {
                r[LIFT] = probe.lift;
                r[WET] = probe.wet;
                r[NANOS] = probe.calls == 0 ? 0.0 : (double) probe.nanos / probe.calls;
                r[MAX_NANOS] = probe.maxNanos;
                t.pushes += probe.pushes;
                t.substeps += probe.calls;
                probe.pushes = 0;
                probe.maxNanos = 0;
                probe.calls = 0;
                probe.nanos = 0;
            }

            // How far the player's feet sit above the deck they were placed on.
            r[PLAYER_REL] = Double.NaN;
            // Only the ship chosen by board gets a value; every other row keeps NaN in this
            // column.
            if (t == deckShip && player != null) {
                final Vector3d deck = pose.transformPosition(new Vector3d(DECK));
                r[PLAYER_REL] = player.getY() - deck.y;
            }

            // Any NaN among the five values makes the sum NaN, so one check counts the row.
            if (Double.isNaN(r[CX] + r[CY] + r[CZ] + r[PITCH] + r[ROLL])) {
                ++t.nans;
            }
            // The first recorded row of the phase fixes the origin that drift is measured from.
            if (Double.isNaN(t.startX)) {
                t.startX = r[CX];
                t.startZ = r[CZ];
            }
            t.rows.add(r);

            final StringBuilder b = new StringBuilder();
            for (int k = 0; k < r.length; ++k) {
                if (k > 0) {
                    b.append(',');
                }
                // Game time is written as a whole number, everything else to five decimals. The
                // row is kept in rows even when no csv is open.
                b.append(String.format(Locale.ROOT, k == T ? "%.0f" : "%.5f", r[k]));
            }
            if (t.csv != null) {
                t.csv.println(b);
            }
        }
    }

    /** Summarise every track for the current phase. */
    public static List<String> summarise() {
        final List<String> out = new ArrayList<>();
        for (final Track t : TRACKS) {
            // Flushing here makes the csv on disk complete up to the rows being summarised.
            if (t.csv != null) {
                t.csv.flush();
            }
            final List<double[]> rows = t.rows;
            // Phases with under 40 rows get only a count; 40 is also the largest lag tried below.
            if (rows.size() < 40) {
                out.add(String.format(Locale.ROOT, "%s %s: only %d rows", t.name, phase, rows.size()));
                continue;
            }

            final int n = rows.size();
            final double[] y = col(rows, CY);
            final double[] wave = col(rows, WAVE);
            final double[] base = col(rows, BASE);
            final double[] foot = col(rows, FOOT);
            final double[] lift = new double[n];
            for (int i = 0; i < n; ++i) {
                lift[i] = wave[i] - base[i];
            }
            final double[] pitch = col(rows, PITCH);
            final double[] roll = col(rows, ROLL);
            final double[] along = new double[n];
            final double[] across = new double[n];
            for (int i = 0; i < n; ++i) {
                // Slopes are rise per block, turned into degrees by atan so they compare with
                // pitch and roll; 0.05 gives about 2.86 degrees.
                along[i] = Math.toDegrees(Math.atan(rows.get(i)[SLOPE_ALONG]));
                across[i] = Math.toDegrees(Math.atan(rows.get(i)[SLOPE_ACROSS]));
            }

            final double heave = corr(y, lift, 0);
            final double heaveFoot = corr(y, foot, 0);
            int bestLag = 0;
            double best = heave;
            // corr pairs y at tick i + lag with lift at tick i, so bestLag is how many samples the
            // centre of mass trails the wave. If every correlation is NaN, no comparison succeeds
            // and lag 0 is reported.
            for (int lag = 1; lag <= 40; ++lag) {
                final double c = corr(y, lift, lag);
                if (c > best) {
                    best = c;
                    bestLag = lag;
                }
            }

            final double[] last = rows.get(n - 1);
            final double drift = Math.hypot(last[CX] - t.startX, last[CZ] - t.startZ);
            double maxDrift = 0.0, maxVy = 0.0, maxAng = 0.0, maxPitch = 0.0, maxRoll = 0.0, nanosSum = 0.0, maxNanos = 0.0;
            int nanosN = 0;
            for (final double[] r : rows) {
                maxDrift = Math.max(maxDrift, Math.hypot(r[CX] - t.startX, r[CZ] - t.startZ));
                maxVy = Math.max(maxVy, Math.abs(r[VY]));
                maxAng = Math.max(maxAng, r[ANG]);
                maxPitch = Math.max(maxPitch, Math.abs(r[PITCH]));
                maxRoll = Math.max(maxRoll, Math.abs(r[ROLL]));
                // Only rows in which the probe ran count towards the average cost; the maximum
                // takes every row.
                if (r[NANOS] > 0) {
                    nanosSum += r[NANOS];
                    ++nanosN;
                }
                maxNanos = Math.max(maxNanos, r[MAX_NANOS]);
            }

            // Vertical speed is compared between the first and second half; with 41 rows the
            // halves are 20 and 21 rows, the odd row going to the later half.
            final double vyEarly = rms(col(rows, VY), 0, n / 2);
            final double vyLate = rms(col(rows, VY), n / 2, n);
            final double jitter = rmsSecondDiff(y);
            final double waveJitter = rmsSecondDiff(foot);

            final double[] rel = col(rows, PLAYER_REL);
            String deck = "";
            // Deck figures are reported only when the last row has a player height, i.e. the
            // player is still on deck at the end. The step is only taken between two consecutive
            // rows that both have a value.
            if (!Double.isNaN(rel[n - 1])) {
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, maxStep = 0.0;
                int m = 0;
                for (int i = 0; i < n; ++i) {
                    if (Double.isNaN(rel[i])) {
                        continue;
                    }
                    lo = Math.min(lo, rel[i]);
                    hi = Math.max(hi, rel[i]);
                    if (i > 0 && !Double.isNaN(rel[i - 1])) {
                        maxStep = Math.max(maxStep, Math.abs(rel[i] - rel[i - 1]));
                    }
                    ++m;
                }
                deck = String.format(Locale.ROOT, "; player on deck %d ticks: feet-above-deck %.3f..%.3f, "
                        + "largest tick step %.3f", m, lo, hi, maxStep);
            }

            // Cost figures are nanoseconds divided by 1e3, printed as microseconds.
            out.add(String.format(Locale.ROOT, "%s %s: %d ticks; heave corr %.3f (centre) %.3f (footprint), best "
                    + "%.3f at lag %d; mean COM y %.3f, mean lift centre %.3f footprint %.3f; pitch vs slope along "
                    + "corr %.3f, sign agree %.0f%%; roll vs slope across corr %.3f, sign agree %.0f%%; max pitch "
                    + "%.1f roll %.1f deg; drift %.2f (max %.2f) blocks; max |vy| %.3f, max ang %.3f rad/s, rms vy "
                    + "early %.4f late %.4f; jitter (rms d2y) %.5f vs wave %.5f; NaN %d; impulses in %d of %d "
                    + "substeps; push cost %.1f us/substep avg, %.1f max%s",
                    t.name, phase, n, heave, heaveFoot, best, bestLag, mean(y), mean(lift), mean(foot),
                    corr(pitch, along, 0), agree(pitch, along), corr(roll, across, 0), agree(roll, across),
                    maxPitch, maxRoll, drift, maxDrift, maxVy, maxAng, vyEarly, vyLate, jitter, waveJitter, t.nans,
                    t.pushes, t.substeps, nanosN == 0 ? 0.0 : nanosSum / nanosN / 1e3, maxNanos / 1e3, deck));
        }
        return out;
    }

    /** Sink every probe ship, then close the logs and forget the tracks. */
    public static void sink(final ServerLevel level) {
        // Ships are removed from the container before close forgets their tracks; without a
        // container, the tracks are still forgotten.
        final ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        for (final Track t : TRACKS) {
            final ServerSubLevel ship = ship(level, t.id);
            if (ship != null && c != null) {
                c.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            }
        }
        close();
    }

    /** Close the logs and forget every track, leaving the ships untouched. */
    public static void close() {
        for (final Track t : TRACKS) {
            if (t.csv != null) {
                t.csv.close();
            }
        }
        TRACKS.clear();
        // Dropping the probe map also drops every probe launch created; dir and phase are kept, so
        // a later launch still opens a csv under the last phase name.
        SableShips.probes = null;
        deckShip = null;
    }

    @Nullable
    private static Track find(final String name) {
        for (final Track t : TRACKS) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    private static ServerSubLevel ship(final ServerLevel level, final UUID id) {
        final ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c == null) {
            return null;
        }
        for (final ServerSubLevel s : c.getAllSubLevels()) {
            if (s.getUniqueId().equals(id) && !s.isRemoved()) {
                return s;
            }
        }
        return null;
    }

    private static double[] col(final List<double[]> rows, final int k) {
        final double[] v = new double[rows.size()];
        for (int i = 0; i < v.length; ++i) {
            v[i] = rows.get(i)[k];
        }
        return v;
    }

    /** Pearson correlation of a, taken lag ticks later, against b, ignoring NaNs. */
    private static double corr(final double[] a, final double[] b, final int lag) {
        // Uses population sums, so the result matches Pearson correlation over the n pairs that
        // have no NaN. With a lag, the overlap shrinks by lag pairs.
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        int n = 0;
        for (int i = 0; i + lag < a.length; ++i) {
            final double x = a[i + lag], y = b[i];
            if (Double.isNaN(x) || Double.isNaN(y)) {
                continue;
            }
            sa += x;
            sb += y;
            saa += x * x;
            sbb += y * y;
            sab += x * y;
            ++n;
        }
        // Fewer than three usable pairs or a constant series gives NaN rather than a division by
        // zero.
        if (n < 3) {
            return Double.NaN;
        }
        final double cov = sab / n - (sa / n) * (sb / n);
        final double va = saa / n - (sa / n) * (sa / n);
        final double vb = sbb / n - (sb / n) * (sb / n);
        return va <= 0 || vb <= 0 ? Double.NaN : cov / Math.sqrt(va * vb);
    }

    /** Percentage of ticks where tilt and local slope lean the same way, for slopes of at least one degree. */
    private static double agree(final double[] tilt, final double[] slopeDeg) {
        int n = 0, same = 0;
        for (int i = 0; i < tilt.length; ++i) {
            // Slopes under one degree are ignored as too flat to show a lean. A tilt of exactly
            // zero counts as disagreeing with any real slope.
            if (Double.isNaN(slopeDeg[i]) || Math.abs(slopeDeg[i]) < 1.0) {
                continue;
            }
            ++n;
            if (Math.signum(tilt[i]) == Math.signum(slopeDeg[i])) {
                ++same;
            }
        }
        return n == 0 ? Double.NaN : 100.0 * same / n;
    }

    private static double mean(final double[] v) {
        double s = 0;
        int n = 0;
        for (final double d : v) {
            if (!Double.isNaN(d)) {
                s += d;
                ++n;
            }
        }
        // NaN entries are skipped; an all-NaN or empty array gives NaN.
        return n == 0 ? Double.NaN : s / n;
    }

    private static double rms(final double[] v, final int from, final int to) {
        double s = 0;
        int n = 0;
        for (int i = from; i < to; ++i) {
            if (!Double.isNaN(v[i])) {
                s += v[i] * v[i];
                ++n;
            }
        }
        // from is inclusive and to exclusive; NaN entries are left out of both sum and count.
        return n == 0 ? Double.NaN : Math.sqrt(s / n);
    }

    /** Root mean square of the per-tick second difference, a measure of tick-to-tick jitter. */
    private static double rmsSecondDiff(final double[] v) {
        double s = 0;
        int n = 0;
        for (int i = 1; i + 1 < v.length; ++i) {
            // A series rising at a constant rate gives zero; the values 0, 1, 4 give 4 - 2 + 0 =
            // 2. Fewer than three values give NaN.
            final double d = v[i + 1] - 2 * v[i] + v[i - 1];
            if (Double.isNaN(d)) {
                continue;
            }
            s += d * d;
            ++n;
        }
        return n == 0 ? Double.NaN : Math.sqrt(s / n);
    }

    private static double clamp1(final double v) {
        // Keeps the input of asin within its domain.
        return Math.max(-1.0, Math.min(1.0, v));
    }
}
