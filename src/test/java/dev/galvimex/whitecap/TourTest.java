package dev.galvimex.whitecap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIfSystemProperty;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * J23: the dev tour the mod arms at its start finds its sites in a small world and logs them: open sea (deep ocean)
 * west of x = -16, then sand rising out of the water (ocean), dry from x = 8 (a beach biome) to x = 24, land beyond.
 * Each tour runs in a test JVM of its own, started with {@code -Dwhitecap.autotour=true} and its
 * {@code -Dwhitecap.tourplan} as the game would be (pom.xml); the site helpers' rules are tested without one.
 */
class TourTest {
    private static final Holder<Biome> OCEAN = TestGame.biome("ocean", Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> DEEP = TestGame.biome("deep_ocean", Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN));
    private static final Holder<Biome> BEACH = TestGame.biome("beach", Set.of(BiomeTags.IS_BEACH));
    private static final Holder<Biome> PLAINS = TestGame.biome("plains", Set.of());
    /**
     * Server biomes by block x: deep ocean west of -16, ocean from -16 to 7, beach from 8 to 23,
     * plains from 24.
     */
    private static final Level.BiomeLayout COAST = (qx, qy, qz) -> (qx << 2) < -16 ? DEEP : (qx << 2) < 8 ? OCEAN : (qx << 2) < 24 ? BEACH : PLAINS;

    @Test
    @EnabledIfSystemProperty(named = "whitecap.autotour", matches = "true")
    @DisabledIfSystemProperty(named = "whitecap.tourplan", matches = ".+")
    void thePlainTourFindsTheOceanItsBeachTheShoreWaterAndTheSurfThenHoldsTheViewOverTheOpenSea() throws Exception {
        Tour tour = new Tour();
        // Each expected string must appear verbatim in the logged Sites record; null marks a site
        // the tour did not find.
        tour.sites(400, "ocean=[-18, 63, 0]", "openYaw=90.0", "beach=[14, 63, 0]", "water=[7, 63, 0]", "surfZone=[-5, 63, 0]");
        tour.ticks(3);
        Minecraft mc = Minecraft.getInstance();
        // Block -18's centre, the ocean site's x plus 0.5.
        assertEquals(-17.5, mc.player.getX(), 1e-9, "the first view is over the ocean");
        assertEquals(90f, mc.player.getYRot(), "facing the open sea");
    }

    @Test
    @EnabledIfSystemProperty(named = "whitecap.tourplan", matches = "perf")
    void thePerfTourFindsItsPlatformOutAtSeaItsCanopyAndItsPond() throws Exception {
        // 36 blocks out to sea, 2 blocks inland of the water, dry land near the beach; no frozen ocean here.
        new Tour().sites(500, "water=[7, 63, 0]", "platform=[-29, 63, 0]", "canopy=[9, 63, 0]", "pond=[18, 64, -4]", "frozen=null");
    }

    @Test
    @EnabledIfSystemProperty(named = "whitecap.tourplan", matches = "physics")
    void thePhysicsTourFindsTheSurfAndRidesTheBoatTheServerSeatsThePlayerIn() throws Exception {
        Tour tour = new Tour();
        // From the surf toward the beach (+x); no 260 blocks of open sea in a world this small.
        tour.sites(400, "surfZone=[-5, 63, 0]", "shoreYaw=-90.0", "crestRun=null");
        // Up to 1200 ticks for the ride to start and log its first line.
        Matcher ride = tour.until(Pattern.compile("boat_open: (\\d+) ticks, tracking"), 1200);
        assertTrue(Integer.parseInt(ride.group(1)) > 0, "the ride is tracked: " + ride.group());
    }

    @Test
    @EnabledIfSystemProperty(named = "whitecap.tourplan", matches = "hulls")
    void theHullTourFindsTheOceanAndOpenWaterSeawardOfTheBeach() throws Exception {
        // It searches from the world's spawn, at 0, 0; its surf zone is open water 4 deep.
        new Tour().sites(400, "ocean=[-24, 63, 0]", "surfZone=[-5, 63, 5]");
    }

    @Test
    @EnabledIfSystemProperty(named = "whitecap.tourplan", matches = "wakes")
    void theWakesTourFindsTheBeachAndARingOfDeepWaterOffIt() throws Exception {
        new Tour().sites(300, "beach=[8, 63, 0]", "surfZone=[-3, 63, 0]");
    }

    @Test
    @DisabledIfSystemProperty(named = "whitecap.autotour", matches = "true")
    void theSiteHelpersFallBackWhereTheWorldOffersNothingBetter() {
        // Deep sea on every side: no heading is more open than another, so the first one searched (+x) is taken.
        ServerLevel open = new ServerLevel(new MinecraftServer(false), Level.OVERWORLD, (qx, qy, qz) -> DEEP);
        // Yaw -90 faces +x.
        assertEquals(-90f, DevTour.openSeaYaw(open, new BlockPos(0, 63, 0), 63));
        ServerLevel plains = TestGame.world(new MinecraftServer(false), (qx, qy, qz) -> PLAINS);
        assertNull(DevTour.seaward(plains, new BlockPos(-5, 63, 0), new BlockPos(7, 63, 0), 12, 63), "landward is no sea");
        assertNull(DevTour.findBiome(plains, new BlockPos(0, 63, 0), h -> h.is(BiomeTags.IS_OCEAN)), "no ocean within reach");
    }

    /** A server over the coast, joined by the flying player over (6, 0); the tour armed at the mod's start drives it, and what it logs is kept. */
    private static final class Tour {
        final MinecraftServer server;
        private final ByteArrayOutputStream log = new ByteArrayOutputStream();

        Tour() throws java.io.IOException {
            // No server config file, so the tour runs on the server defaults.
            TestGame.config("whitecap-server.json", null);
            server = TestGame.server(false, COAST);
            // Everything written to System.err from here on lands in log, including what the tour
            // writes once the player joins.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            // Over x = 6 the ground is 61, one block under the water.
            TestGame.play(server, 6, 0, false);
        }

        /** Game ticks until the tour has logged a line matching {@code line}, at most {@code most}; the match. */
        Matcher until(Pattern line, int most) {
            for (int i = 0; i < most; i++) {
                // The whole log is scanned each time, so a line logged before the call is found
                // too.
                Matcher m = line.matcher(log.toString(StandardCharsets.UTF_8));
                if (m.find()) return m;
                // Ticks only after a miss, so at most {@code most} ticks pass.
                TestGame.tick(server, 1);
            }
            throw new AssertionError("the tour logged no " + line + " in " + most + " ticks:\n" + log.toString(StandardCharsets.UTF_8));
        }

        /** Waits for the sites the tour logs and checks each of them. */
        void sites(int most, String... expected) {
            // Greedy up to the line's last bracket, so the nested brackets of each site's position
            // stay in the captured text.
            String sites = until(Pattern.compile("sites (Sites\\[.*])"), most).group(1);
            for (String site : expected) assertTrue(sites.contains(site), site + " in " + sites);
        }

        void ticks(int n) { TestGame.tick(server, n); }
    }
}
