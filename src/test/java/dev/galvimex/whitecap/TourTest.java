package dev.galvimex.whitecap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

/**
 * J23: the dev tours, each armed on the client as the mod arms it (the last listener on the client tick), find their
 * sites in a small world: open sea west of x = -16, a beach biome from there to x = 24 whose sand rises out of the
 * water at x = 8, land beyond.
 */
class TourTest {
    private static final Holder<Biome> OCEAN = biome("ocean", Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> DEEP = biome("deep_ocean", Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN));
    private static final Holder<Biome> BEACH = biome("beach", Set.of(BiomeTags.IS_BEACH));
    private static final Holder<Biome> PLAINS = biome("plains", Set.of());
    private static final Level.BiomeLayout COAST = (qx, qy, qz) -> (qx << 2) < -16 ? DEEP : (qx << 2) < 8 ? OCEAN : (qx << 2) < 24 ? BEACH : PLAINS;

    @Test
    void thePlainTourFindsTheOceanItsBeachTheShoreWaterAndTheSurfThenHoldsTheViewOverTheOpenSea() throws Exception {
        Rig rig = new Rig(COAST);
        try {
            DevTour tour = new DevTour();
            rig.until(tour, 400);
            assertEquals(new BlockPos(-18, 63, 0), site(tour, "ocean"), "the ocean nearest the player");
            assertEquals(90f, site(tour, "openYaw"), "out to sea (-x), not along the shore");
            assertEquals(new BlockPos(14, 63, 0), site(tour, "beach"), "the beach biome nearest the ocean, on the dry sand");
            assertEquals(new BlockPos(7, 63, 0), site(tour, "water"), "the water's edge by the beach");
            assertEquals(new BlockPos(-5, 63, 0), site(tour, "surfZone"), "12 blocks out to sea");
            rig.ticks(tour, 3);
            Minecraft mc = Minecraft.getInstance();
            assertEquals(-17.5, mc.player.getX(), 1e-9, "the first view is over the ocean");
            assertEquals(90f, mc.player.getYRot(), "facing the open sea");
        } finally {
            rig.quit();
        }
    }

    @Test
    void eachPlannedTourFindsItsSitesInTheSameWorld() throws Exception {
        Rig rig = new Rig(COAST);
        try {
            PerfTour perf = new PerfTour();
            rig.until(perf, 500);
            assertEquals(new BlockPos(7, 63, 0), site(perf, "water"));
            assertEquals(new BlockPos(-29, 63, 0), site(perf, "platform"), "36 blocks out to sea");
            assertEquals(new BlockPos(9, 63, 0), site(perf, "canopy"), "2 blocks inland of the water");
            assertEquals(new BlockPos(18, 64, -4), site(perf, "pond"), "dry land near the beach");
            assertNull(site(perf, "frozen"), "no frozen ocean in this world");

            PhysicsTour physics = new PhysicsTour();
            rig.until(physics, 400);
            assertEquals(new BlockPos(-5, 63, 0), site(physics, "surfZone"));
            assertEquals(-90f, site(physics, "shoreYaw"), "from the surf toward the beach (+x)");
            assertNull(site(physics, "crestRun"), "no 260 blocks of open sea in a world this small");
            // The first ride: the server seats the player in the boat it spawns, the client rides its copy of it.
            rig.ticks(physics, 10);
            Object ride = field(physics, "current");
            assertEquals("boat_open", field(ride, "name"));
            assertTrue((boolean) field(ride, "mounted") && (int) field(ride, "t") > 0, "the ride is tracked");

            // These two search from the world's spawn, at 0, 0.
            HullTour hulls = new HullTour();
            rig.until(hulls, 400);
            assertEquals(new BlockPos(-24, 63, 0), site(hulls, "ocean"));
            assertEquals(new BlockPos(-5, 63, 5), site(hulls, "surfZone"), "open water 4 deep, seaward of the beach");

            // The wakes tour measures only with Wakes loaded; nothing but that tour reads the mod list after the mod's start.
            ModList.get().add("wakes", "1.0.0");
            WakesTour wakes = new WakesTour();
            rig.until(wakes, 300);
            assertEquals(new BlockPos(8, 63, 0), site(wakes, "beach"));
            assertEquals(new BlockPos(-3, 63, 0), site(wakes, "surfZone"), "a ring of deep water off the shore");
        } finally {
            rig.quit();
        }
    }

    @Test
    void theSiteHelpersFallBackWhereTheWorldOffersNothingBetter() throws Exception {
        // Deep sea on every side: no heading is more open than another, so the first one searched (+x) is taken.
        ServerLevel open = new ServerLevel(new MinecraftServer(false), Level.OVERWORLD, (qx, qy, qz) -> DEEP);
        assertEquals(-90f, DevTour.openSeaYaw(open, new BlockPos(0, 63, 0), 63));

        Rig rig = new Rig((qx, qy, qz) -> PLAINS);
        try {
            ServerLevel level = rig.server.overworld();
            assertNull(DevTour.seaward(level, new BlockPos(-5, 63, 0), new BlockPos(7, 63, 0), 12, 63), "landward is no sea");
            DevTour tour = new DevTour();
            rig.until(tour, 400);
            assertNull(site(tour, "ocean"));
            rig.ticks(tour, 2);
            assertNull(Minecraft.getInstance().level, "with nowhere to go, the plain tour leaves the world");
        } finally {
            rig.quit();
        }
    }

    /** A server over the small world with the given biomes, joined by the flying player over (6, 0); the options as found. */
    private static final class Rig {
        final MinecraftServer server = new MinecraftServer(false);
        private final Options options;
        private final boolean hideGui, pauseOnLostFocus, bobView, vsync;
        private final int renderDistance, framerate;
        private final net.minecraft.client.CameraType camera;

        Rig(Level.BiomeLayout biomes) throws java.io.IOException {
            TestGame.config("whitecap-server.json", null);
            options = Minecraft.getInstance().options;
            hideGui = options.hideGui;
            pauseOnLostFocus = options.pauseOnLostFocus;
            bobView = options.bobView().get();
            vsync = options.enableVsync().get();
            renderDistance = options.renderDistance().get();
            framerate = options.framerateLimit().get();
            camera = options.getCameraType();
            ServerLevel level = new ServerLevel(server, Level.OVERWORLD, biomes);
            for (int cx = -4; cx <= 2; cx++) for (int cz = -2; cz <= 1; cz++) {
                LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
                for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                    int x = (cx << 4) + lx, top = TestGame.ground(x);
                    for (int y = 0; y <= Math.max(top, 62); y++)
                        chunk.setBlockState(new BlockPos(x, y, (cz << 4) + lz), (y > top ? Blocks.WATER : Blocks.SAND).defaultBlockState(), false);
                }
                level.loadChunk(chunk);
            }
            server.addLevel(level);
            server.start();
            TestGame.play(server, 6, 0, false);
        }

        /** Game ticks, each followed by the tour's client tick, until the tour has found its sites. */
        void until(Object tour, int most) throws Exception {
            EventBus bus = bus(tour);
            for (int i = 0; i < most && sites(tour) == null; i++) { TestGame.tick(server, 1); bus.post(new ClientTickEvent.Post()); }
        }

        void ticks(Object tour, int n) {
            EventBus bus = bus(tour);
            for (int i = 0; i < n; i++) { TestGame.tick(server, 1); bus.post(new ClientTickEvent.Post()); }
        }

        private final java.util.Map<Object, EventBus> buses = new java.util.IdentityHashMap<>();

        /** The tour on a bus of its own, so it is gone with the test. */
        private EventBus bus(Object tour) {
            return buses.computeIfAbsent(tour, t -> { EventBus b = new EventBus(); b.register(t); return b; });
        }

        void quit() {
            TestGame.quit(server);
            options.hideGui = hideGui;
            options.pauseOnLostFocus = pauseOnLostFocus;
            options.bobView().set(bobView);
            options.enableVsync().set(vsync);
            options.renderDistance().set(renderDistance);
            options.framerateLimit().set(framerate);
            options.setCameraType(camera);
        }
    }

    private static Object sites(Object tour) throws Exception { return field(tour, "sites"); }

    /** A field of the object, declared in its class or one it extends. */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** One site of those the tour found. */
    private static Object site(Object tour, String name) throws Exception {
        Object sites = sites(tour);
        Method m = sites.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(sites);
    }

    private static Holder<Biome> biome(String name, Set<TagKey<Biome>> tags) {
        return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)),
                new Biome(0x3F76E4, 0x050533, 0.8F, true), tags);
    }
}
