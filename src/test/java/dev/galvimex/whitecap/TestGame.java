package dev.galvimex.whitecap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The mod as the host joins it, once per test JVM, in a game folder of its own; and a small world:
 * open sea (floor 40) west of x = 0, a beach rising from the water to x = 24, land beyond.
 */
public final class TestGame {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("whitecap-game");
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("fml.gameDir", GAME_DIR.toString());
        ModList.get().add("whitecap", "1.0.0");
        EventBus modBus = new EventBus();
        new WhitecapCommon(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private static final Holder<Biome> OCEAN = biome("ocean", Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> PLAINS = biome("plains", Set.of());

    private TestGame() {}

    /** Loads the mod (once) and writes config/<name>, or deletes it for null text. */
    public static Path config(String name, String json) throws java.io.IOException {
        Path file = GAME_DIR.resolve("config").resolve(name);
        Files.createDirectories(file.getParent());
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json);
        return file;
    }

    /** An integrated server over the small world, started. */
    public static MinecraftServer server() {
        MinecraftServer server = new MinecraftServer(false);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, (qx, qy, qz) -> (qx << 2) < 24 ? OCEAN : PLAINS);
        for (int cx = -4; cx <= 2; cx++) for (int cz = -2; cz <= 1; cz++) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx, top = ground(x);
                for (int y = 0; y <= Math.max(top, 62); y++) {
                    var state = y > top ? Blocks.WATER : Blocks.SAND;
                    chunk.setBlockState(new BlockPos(x, y, (cz << 4) + lz), state.defaultBlockState(), false);
                }
            }
            level.loadChunk(chunk);
        }
        server.addLevel(level);
        server.start();
        return server;
    }

    public static int ground(int x) { return x < 0 ? 40 : Math.min(66, 58 + x / 3); }

    /** A player who joins; what their client is sent lands in the returned list. */
    public static List<CustomPacketPayload> join(MinecraftServer server, String name, boolean hasMod) {
        List<CustomPacketPayload> received = new ArrayList<>();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.moveTo(4, 70, 0, 0, 0);
        new ServerGamePacketListenerImpl(server, player, hasMod ? NetworkRegistry.entries().keySet() : Set.of(), received::add, m -> {});
        server.getPlayerList().placeNewPlayer(player);
        return received;
    }

    private static Holder<Biome> biome(String name, Set<net.minecraft.tags.TagKey<Biome>> tags) {
        return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)),
                new Biome(0x3F76E4, 0x050533, 0.8F, true), tags);
    }
}
