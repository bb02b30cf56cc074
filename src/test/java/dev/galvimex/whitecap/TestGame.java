package dev.galvimex.whitecap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.leclowndu93150.wakes.WakesMod;

import dev.ryanhcode.sable.SableMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The mod as the host joins it on the client dist, once per test JVM, in a game folder of its own, with the other
 * mods the loader listed; and a small world: open sea (floor 40) west of x = -16, a beach rising out of the water
 * to x = 24, land beyond.
 */
public final class TestGame {
    /**
     * A fresh temporary folder per test JVM, so config files written here never reach another run.
     */
    public static final Path GAME_DIR;
    /** The client config the tests start from: the defaults. */
    public static final String CLIENT_CONFIG = "{\"configVersion\": 2}";
    /** The mod's own bus. */
    public static final EventBus MOD_BUS = new EventBus();
    /** Every chat line the client was shown. */
    public static final List<String> CHAT = new ArrayList<>();

    static {
        try {
            GAME_DIR = Files.createTempDirectory("whitecap-game");
        } catch (java.io.IOException e) {
            // A failure here leaves TestGame uninitialised; every later use in this JVM then fails
            // too.
            throw new ExceptionInInitializerError(e);
        }
        // Set before the client and the mod are constructed, so anything reading fml.gameDir sees
        // this folder.
        System.setProperty("fml.gameDir", GAME_DIR.toString());
        // Whitecap itself must be listed so isLoaded checks pass; "1.0.0" is the version the
        // Sodium page test expects.
        ModList.get().add("whitecap", "1.0.0");
        // The other mods the loader listed for the test JVM (-Dfml.weave.mods), as NeoForge lists them.
        for (String mod : System.getProperty("fml.weave.mods", "").split(",")) if (!mod.isBlank()) ModList.get().add(mod, "stand-in");
        try {
            // Written before the mod starts, so it reads a version-2 file holding only defaults.
            config("whitecap.json", CLIENT_CONFIG);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        Minecraft mc = new Minecraft(GAME_DIR.toFile());
        // command() reads this list, so every chat line must pass through this listener.
        mc.gui.getChat().setListener(m -> CHAT.add(m.getString()));
        // The mod is built after the client exists and before the events below are posted, so its
        // handlers are on MOD_BUS when they fire.
        new WhitecapCommon(MOD_BUS);
        // The other mods' entries, each on a bus of its own.
        if (ModList.get().isLoaded("sable")) new SableMod(new EventBus());
        if (ModList.get().isLoaded("wakes")) new WakesMod(new EventBus());
        // Payload handlers must be registered before play() and join() read
        // NetworkRegistry.entries().
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        MOD_BUS.post(new RegisterClientReloadListenersEvent(mc.getResourceManager()));
        // Reloaded after the reload-listener event, so the mod's listeners take part in this first
        // reload.
        mc.reloadResourcePacks();
    }

    /**
     * Initialised after the static block, in textual order, so nothing in the block may read OCEAN
     * or PLAINS.
     */
    private static final Holder<Biome> OCEAN = biome("ocean", Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> PLAINS = biome("plains", Set.of());

    private TestGame() {}

    /** Loads the mod (once) and writes config/<name>, or deletes it for null text. */
    public static Path config(String name, String json) throws java.io.IOException {
        Path file = GAME_DIR.resolve("config").resolve(name);
        Files.createDirectories(file.getParent());
        // Null deletes the file, putting a test back to having no such config; a missing file is
        // not an error.
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json);
        return file;
    }

    /** An integrated server over the small world, started. */
    public static MinecraftServer server() { return server(false); }

    /** A server over the small world, started. */
    public static MinecraftServer server(boolean dedicated) { return server(dedicated, TestGame::biome); }

    /** A server over the small world with the given biomes, started. */
    public static MinecraftServer server(boolean dedicated, Level.BiomeLayout biomes) {
        MinecraftServer server = new MinecraftServer(dedicated);
        server.addLevel(world(server, biomes));
        server.start();
        return server;
    }

    /** The small world's overworld with the given biomes, on a server that does not yet hold it. */
    public static ServerLevel world(MinecraftServer server, Level.BiomeLayout biomes) {
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, biomes);
        // Each chunk is filled before the level takes it.
        build(level, level::loadChunk);
        return level;
    }

    /**
     * Floor 40 west of x = -16; from there it rises one block per 4, from 56, capped at 66.
     * Example: x = 7 gives 61, under water at 62; x = 8 gives 62, dry; x = 24 gives 66.
     */
    public static int ground(int x) { return x < -16 ? 40 : Math.min(66, 56 + (x + 16) / 4); }

    /** Fills a level with the small world, handing each chunk to {@code load}. */
    private static void build(Level level, java.util.function.Consumer<LevelChunk> load) {
        // Chunks cx -4..2 and cz -2..1: blocks x -64..47, z -32..31.
        for (int cx = -4; cx <= 2; cx++) for (int cz = -2; cz <= 1; cz++) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx, top = ground(x);
                // Sea level is 62: sand up to the ground, water above it up to 62, so land at 62
                // or higher carries no water.
                for (int y = 0; y <= Math.max(top, 62); y++) {
                    var state = y > top ? Blocks.WATER : Blocks.SAND;
                    chunk.setBlockState(new BlockPos(x, y, (cz << 4) + lz), state.defaultBlockState(), false);
                }
            }
            load.accept(chunk);
        }
    }

    /**
     * This client joins the server's world as a flying player over (x, z), on a client copy of the world;
     * {@code remote}: as a server it does not run itself.
     */
    public static LocalPlayer play(MinecraftServer server, double x, double z, boolean remote) {
        Minecraft mc = Minecraft.getInstance();
        // The client copy always uses the default ocean/plains layout, even when the server was
        // given other biomes.
        ClientLevel level = new ClientLevel(Level.OVERWORLD, TestGame::biome);
        ServerPlayer sp = new ServerPlayer(server, server.overworld(), "Dev");
        ClientPacketListener toServer = new ClientPacketListener(mc);
        LocalPlayer player = new LocalPlayer(mc, level, toServer, "Dev");
        // The same entity id on both sides, so packets about the server player apply to this
        // client player.
        player.setId(sp.getId());
        // Flying keeps the player at y = 72 instead of falling into the water.
        player.getAbilities().mayfly = player.getAbilities().flying = true;
        player.moveTo(x, 72, z, 90, 20);
        sp.moveTo(x, 72, z, 90, 20);
        // Server payloads are handed straight to the client player, and server chat lands in CHAT.
        new ServerGamePacketListenerImpl(server, sp, NetworkRegistry.entries().keySet(), toServer, p -> NetworkRegistry.handle(p, player), m -> CHAT.add(m.getString()));
        server.getPlayerList().placeNewPlayer(sp);
        // A null server makes the client treat its server as one it does not run.
        mc.joinLevel(level, player, remote ? null : server);
        // The client copy is filled with the same blocks as the server's world.
        build(level, level::loadChunk);
        return player;
    }

    /** Game ticks: the server's, then the client's with a frame. */
    public static void tick(MinecraftServer server, int ticks) {
        // The server ticks first, so the client sees in the same step what the server sent.
        for (int i = 0; i < ticks; i++) { server.tickServer(); Minecraft.getInstance().runTick(0.5F); }
    }

    /** Ticks until the condition holds, for at most 15 s: the tile worker builds off the game thread, in real time. */
    public static void tickUntil(MinecraftServer server, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each tick, so nothing ticks if it already holds. On
        // timeout this returns silently; callers must assert the condition afterwards.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) tick(server, 1);
    }

    /** Types a command as the player would (client commands first); returns the chat lines it produced. */
    public static List<String> command(String line) {
        // Cleared first, so only this command's lines are returned; the copy stays fixed as later
        // chat arrives.
        CHAT.clear();
        // Only a line no client command claims is sent to the server.
        if (!ClientCommandHandler.runCommand(line)) Minecraft.getInstance().player.connection.sendCommand(line);
        return List.copyOf(CHAT);
    }

    /** Leaves the world and stops the server. */
    public static void quit(MinecraftServer server) {
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    /**
     * qx << 2 is the quart's block x: qx = 5 (x = 20) is ocean, qx = 6 (x = 24) is plains.
     */
    private static Holder<Biome> biome(int qx, int qy, int qz) { return (qx << 2) < 24 ? OCEAN : PLAINS; }

    /** A player who joins; what their client is sent lands in the returned list. */
    public static List<CustomPacketPayload> join(MinecraftServer server, String name, boolean hasMod) {
        List<CustomPacketPayload> received = new ArrayList<>();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.moveTo(4, 70, 0, 0, 0);
        // Without the mod the client advertises no payload channels; nothing the server sends
        // reaches a client connection, only the returned list.
        new ServerGamePacketListenerImpl(server, player, hasMod ? NetworkRegistry.entries().keySet() : Set.of(), null, received::add, m -> {});
        server.getPlayerList().placeNewPlayer(player);
        return received;
    }

    public static Holder<Biome> biome(String name, Set<net.minecraft.tags.TagKey<Biome>> tags) {
        return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)),
                new Biome(0x3F76E4, 0x050533, 0.8F, true), tags);
    }
}
