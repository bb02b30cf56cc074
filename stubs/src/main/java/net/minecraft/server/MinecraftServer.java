// Stand-in for Minecraft 1.21.1 (not served by any registry here): the game's server, plainly: levels, players,
// commands, and the ticks and lifecycle events NeoForge posts on the game bus.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private boolean running;
    private boolean flightAllowed;
    private int tickCount;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();

    public MinecraftServer(boolean dedicated) { this.dedicated = dedicated; }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return !dedicated; }
    public boolean isRunning() { return running; }
    public int getTickCount() { return tickCount; }
    public boolean isFlightAllowed() { return flightAllowed; }
    public void setFlightAllowed(boolean allowed) { flightAllowed = allowed; }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public Commands getCommands() { return commands; }
    public net.minecraft.world.level.GameRules getGameRules() { return gameRules; }

    /** Runs the task on the server thread: at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public CommandSourceStack createCommandSourceStack() {
        // Command output goes to CommandSource.NULL here, at the origin; the game's server source
        // is the server itself, placed at the overworld spawn.
        return new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, overworld(), 4, this, null);
    }

    /** Starts: about-to-start, each level and its loaded chunks, the commands, started. */
    public void start() {
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            for (LevelChunk c : level.getChunkSource().loaded()) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, level, false));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        // This stub never posts ServerStartingEvent, which NeoForge posts between about-to-start
        // and started.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick. */
    public void tickServer() {
        if (!running) return;
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) if (p.connection != null) p.connection.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Asks the server to stop after this tick. */
    public void halt(boolean wait) { running = false; }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        // Nothing is saved while stopping here, unlike the game, which saves players and levels.
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : levels.values()) {
            for (LevelChunk c : level.getChunkSource().loaded()) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c, level));
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
