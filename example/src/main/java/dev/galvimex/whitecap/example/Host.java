package dev.galvimex.whitecap.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.leclowndu93150.wakes.WakesMod;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.WaveTime;
import dev.ryanhcode.sable.SableMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The host's part, as NeoForge and the game would do it: lists the mods, builds each mod on its own bus on
 * the client dist, posts the registration events, runs the resource reload, starts an integrated server over
 * a small world and joins it with a client level over the same world; then runs ticks and frames. Every line
 * on standard input is a chat line dispatched as the game would: client commands first, else the server's.
 */
public final class Host {
    /** A sea point (open water over a deep floor) and a shore point (shallow water over the beach). */
    static final double SEA_X = -60.5, SHORE_X = 6.5, Z = 0.5;

    private Host() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        // The mods are listed first, because everything below asks ModList what is loaded.
        listMods();
        // Set before any mod is built, so each sees the client dist.
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft mc = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        mc.gui.getChat().setListener(Host::chat);
        IEventBus modBus = new EventBus();
        // Whitecap alone listens on modBus, so the events posted there never reach the other mods'
        // buses.
        new WhitecapCommon(modBus);
        // The other listed mods' entries, each on a bus of its own, as NeoForge finds them by their @Mod class.
        if (ModList.get().isLoaded("sable")) new SableMod(new EventBus());
        if (ModList.get().isLoaded("wakes")) new WakesMod(new EventBus());
        // Payload handlers are registered before the connection below reads
        // NetworkRegistry.entries().
        modBus.post(new RegisterPayloadHandlersEvent());
        Client.reloadResources(modBus);

        // -Dwhitecap.example.server=dedicated: a dedicated server (its sea from config/whitecap-server.json), joined as a remote player.
        boolean dedicated = "dedicated".equals(System.getProperty("whitecap.example.server"));
        MinecraftServer server = new MinecraftServer(dedicated);
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, World::biome);
        // The same world is built again on the client level after joining, so both sides hold
        // identical blocks.
        World.build(overworld, overworld::loadChunk);
        server.addLevel(overworld);
        server.start();

        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, World::biome);
        ServerPlayer player = new ServerPlayer(server, overworld, "Dev");
        ClientPacketListener toServer = new ClientPacketListener(mc);
        LocalPlayer local = new LocalPlayer(mc, clientLevel, toServer, "Dev");
        // The login gives the client its player's entity id.
        local.setId(player.getId());
        // Hovering over the shore, looking out to sea, as a player who flies would.
        local.getAbilities().mayfly = local.getAbilities().flying = true;
        // Server and client players start in the same pose.
        player.moveTo(SHORE_X, 70, Z, 90, 20);
        local.moveTo(SHORE_X, 70, Z, 90, 20);
        // The two ends of the connection, linked as the game's local one.
        new ServerGamePacketListenerImpl(server, player, NetworkRegistry.entries().keySet(), toServer,
                payload -> received(local, payload), Host::chat);
        server.getPlayerList().placeNewPlayer(player);
        // On a dedicated run no server is passed, so the client joins as a remote player.
        mc.joinLevel(clientLevel, local, dedicated ? null : server);
        World.build(clientLevel, clientLevel::loadChunk);

        // The sea is solved around the points it is asked for, as a boat on it would ask.
        ServerWaveField field = WaveServer.INSTANCE.field(overworld);
        // 40 ticks with both points prefetched on each, so the sea there is solved before it is
        // read.
        for (int i = 0; i < 40; i++) {
            if (field != null) { field.prefetch(SEA_X, Z, 1); field.prefetch(SHORE_X, Z, 1); }
            Client.tick(server, mc);
        }
        if (field != null) {
            // Five readings ten ticks apart, covering 50 ticks.
            for (int i = 0; i < 5; i++) {
                System.out.println(String.format(Locale.ROOT, "tick %d: sea level at the sea point (%.1f, %.1f) %s, at the shore point (%.1f, %.1f) %s",
                        server.getTickCount(), SEA_X, Z, level(field, overworld, SEA_X), SHORE_X, Z, level(field, overworld, SHORE_X)));
                for (int t = 0; t < 10; t++) Client.tick(server, mc);
            }
            System.out.println("field: " + field.describe());
        } else {
            System.out.println("the server keeps no sea for the overworld (whitecap-server.json: enabled is false)");
        }
        Client.settle(server, mc);
        // Each job's part of the run, in turn (each class says what it shows):
        if (Tours.run(server, mc)) return;
        Boats.run(server, mc);
        WakesRun.run(server, mc);
        Compat.run(server, mc);
        SodiumPage.run(server, mc);
        ShaderPacks.run(server, mc);
        StreamsRun.run(server, mc);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until standard input closes. Blank lines are skipped.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // Plain text is only shown locally and never sent. A slash line loses its slash, runs
            // as a client command if one matches, and otherwise goes to the server.
            if (!line.startsWith("/")) chat(Component.literal("<Dev> " + line));
            else if (!ClientCommandHandler.runCommand(line.substring(1))) local.connection.sendCommand(line.substring(1));
            // One tick after each line, so its effects are processed before the next line is read.
            Client.tick(server, mc);
        }
        // The player logs out, as the game does on leaving: the connection closes and the client forgets the server's sea.
        mc.disconnect();
        // After the disconnect, SeaState.synced() is expected to be null.
        System.out.println("disconnected: the client " + (SeaState.synced() == null ? "holds no server sea" : "still holds a server sea: " + SeaState.synced()));
        server.stop();
    }

    /** The still-water surface and the moving one under the swell at a point. */
    private static String level(ServerWaveField field, ServerLevel level, double x) {
        float base = field.baseSurfaceY(x, Z);
        float now = field.surfaceY(field.params(x, Z), WaveTime.tickSeconds(level), x, Z);
        return String.format(Locale.ROOT, "still %.3f, now %.3f", base, now);
    }

    /** The client's end of the connection: what arrived, then the handler registered for it. */
    private static void received(LocalPlayer player, CustomPacketPayload payload) {
        System.out.println("Dev was sent " + payload.type().id() + ": " + payload);
        NetworkRegistry.handle(payload, player);
    }

    static void chat(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    /** The mods NeoForge would list: the game, the loader, each mod's metadata, and those named as loaded. */
    private static void listMods() throws IOException {
        ModList.get().add("minecraft", "1.21.1");
        ModList.get().add("neoforge", "21.1.0");
        try (InputStream in = Host.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IOException("no META-INF/neoforge.mods.toml on the class path");
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // With (?m), ^ matches at each line start. Only the first modId= line and the first
            // version= line are used, each found on its own.
            Matcher id = Pattern.compile("(?m)^modId=\"([^\"]+)\"").matcher(toml);
            Matcher version = Pattern.compile("(?m)^version=\"([^\"]+)\"").matcher(toml);
            if (!id.find() || !version.find()) throw new IOException("neoforge.mods.toml names no modId and version");
            ModList.get().add(id.group(1), version.group(1));
        }
        // A comma-separated list. Set.copyOf drops exact repeats, and the empty default gives one
        // blank entry, which is skipped.
        for (String mod : Set.copyOf(java.util.Arrays.asList(System.getProperty("whitecap.example.mods", "").split(",")))) {
            if (!mod.isBlank()) ModList.get().add(mod.strip(), "stand-in");
        }
    }
}
