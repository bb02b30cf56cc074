package dev.galvimex.whitecap.server;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.net.SeaSync;
import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.wave.SeaSettings;
import dev.galvimex.whitecap.wave.WaveModel;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** The server's side of the sea: one instance for the running server, holding the server config, a
 *  {@link ServerWaveField} per level, and the sea settings announced to players through {@link SeaSync}. On an
 *  integrated server the settings come from the host when it publishes them. */
public final class WaveServer {

    public static final WaveServer INSTANCE = new WaveServer();

    /** The host's weather at a point, shared in full within {@link #NEAR} blocks and fading out by {@link #FAR}. */
    public record HostSky(ResourceKey<Level> dimension, double x, double z, float rain, float thunder) {

        private static final float NEAR = 256f, FAR = 512f;

        public float share(double px, double pz) {
            double dx = px - x, dz = pz - z;
            // Full share within 256 blocks, none beyond 512, eased between: at 384 blocks
            // smoothstep gives 0.5, so the share is 0.5.
            return 1f - WaveModel.smoothstep(NEAR, FAR, (float) Math.sqrt(dx * dx + dz * dz));
        }
    }

    /** The settings a single-player host publishes for its integrated server. */
    public record Host(SeaSettings sea, float surfPush, boolean oceanOnly, @Nullable HostSky sky) {
        @Override public @Nullable HostSky sky() { return sky; }
    }

    // Published by the host and read on the server tick.
    private static volatile @Nullable Host host;

    /**
     * Volatile so a host thread's publish is seen by the server thread on its next refresh.
     */
    public static void publishHost(Host h) { host = h; }

    /** Told of every block change reported through {@link #blockChanged}. */
    private static @Nullable BiConsumer<ServerLevel, BlockPos> blockListener;

    public static void setBlockListener(BiConsumer<ServerLevel, BlockPos> listener) { blockListener = listener; }

    private @Nullable MinecraftServer server;

    /** The server config, reloaded when a server starts. */
    private WhitecapServerConfig config = new WhitecapServerConfig();

    /** One field per server level, created only while the config is enabled. */
    private final Reference2ObjectOpenHashMap<ServerLevel, ServerWaveField> fields = new Reference2ObjectOpenHashMap<>();

    /** The sea in effect: the host's when one is published on an integrated server, otherwise the config's. */
    private SeaSettings sea = SeaSettings.DEFAULTS;
    /** The surf push in effect, from the same source as {@link #sea}. */
    private float surfPush = 0.3F;
    /** Whether the shore solve treats only ocean as sea, from the same source as {@link #sea}. */
    private boolean oceanOnly = true;
    /** The host's weather, or {@code null} when no host publishes one. */
    private @Nullable HostSky hostSky;
    /** Set once ship support has been installed. */
    private boolean shipsInstalled;
    /** The settings last sent to players, resent to each player who logs in. */
    private @Nullable SeaPayload announced;

    private WaveServer() {}

    public void shipsInstalled() { shipsInstalled = true; }

    public @Nullable ServerWaveField field(Level level) {
        return level instanceof ServerLevel sl ? fields.get(sl) : null;
    }

    public @Nullable BoatWaves.Sea boatSea(Level level) {
        ServerWaveField f = field(level);
        return f == null ? null : f.boats();
    }

    public WhitecapServerConfig config() { return config; }
    public SeaSettings sea() { return sea; }
    public float surfPush() { return surfPush; }
    public boolean oceanOnly() { return oceanOnly; }

    /** The host's weather if it is for the given level's dimension, otherwise {@code null}. */
    public @Nullable HostSky hostSky(Level level) {
        HostSky sky = hostSky;
        return sky != null && sky.dimension().equals(level.dimension()) ? sky : null;
    }

    public boolean exempts() { return config.enabled && config.exemptWaveBoats; }
    public boolean floatsBoats() { return config.enabled && config.serverBoats; }
    /** Whether ships ride the waves: needs the config enabled, ship support installed, and a positive ship wave strength. */
    public boolean floatsShips() {
        return config.enabled && shipsInstalled
            && config.sableShips && config.sableWaveStrength() > 0f; }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        server = event.getServer();
        config = WhitecapServerConfig.load();
        // Clearing it makes the first refresh of the new server count as a change and record
        // settings to send.
        announced = null;           // a fresh server is a fresh handshake, whatever the last one ended on
        refresh(false);
        WhitecapCommon.LOGGER.info("[Whitecap] server side {}: sea swell {} surf {} quality {}, exempt wave boats {}, server boats {}{}",
            config.enabled ? "on" : "OFF (whitecap-server.json)",
            sea.swellHeight(), sea.surfStrength(), sea.quality(), exempts(), floatsBoats(),
            server.isDedicatedServer() ? "" : " (the sea is the host's own)");
    }

    @SubscribeEvent public void onServerStopped(ServerStoppedEvent event) { server = null; fields.clear(); announced = null; host = null; }

    // ---- levels ----

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        // Levels loaded while the config is disabled get no field, so every per-level handler here
        // does nothing for them.
        if (config.enabled && event.getLevel() instanceof ServerLevel sl) fields.put(sl, new ServerWaveField(sl));
    }

    @SubscribeEvent public void onLevelUnload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel sl) fields.remove(sl); }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel sl) {
            ServerWaveField f = fields.get(sl); if (f == null) return;
            var p = event.getChunk().getPos();
            f.chunkLoaded(p.x, p.z);
        }
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel sl) {
            ServerWaveField f = fields.get(sl); if (f == null) return;
            var p = event.getChunk().getPos();
            f.chunkUnloaded(p.x, p.z);
        }
    }

    /** Passes a block change on to the level's field and to the block listener. */
    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        ServerWaveField f = INSTANCE.fields.get(level);
        if (f != null) f.blockChanged(pos, oldState, newState);
        // Read once into a local so a concurrent setBlockListener cannot swap it between the null
        // check and the call.
        var listener = blockListener;
        if (listener != null) listener.accept(level, pos);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // a joining player gets the current settings now rather than waiting for the next change
        if (announced != null && event.getEntity() instanceof ServerPlayer sp) SeaSync.send(sp, announced);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Pre event) {
        // Runs every server tick, so host or config changes reach players within a tick.
        refresh(true);
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Pre event) {
        ServerWaveField f = field(event.getLevel());
        if (f != null) f.tick();
    }

    /** Adopt the host's or the config's current settings, and when {@code broadcast} is set send changed settings to every
     *  player. */
    private void refresh(boolean broadcast) {
        MinecraftServer s = server; if (s == null) return;
        // a dedicated server always uses its own config
        Host h = s.isDedicatedServer() ? null : host;
        SeaSettings next = h != null ? h.sea().clamped() : config.sea();
        // Keeps the existing instance when equal, so the field's identity comparison on the
        // settings does not recompute params every tick.
        if (!next.equals(sea)) sea = next;
        // the host's values are clamped before use
        surfPush = h != null ? SeaSettings.clamp(h.surfPush(), 0f, 1f) : config.surfPush();
        oceanOnly = h != null ? h.oceanOnly() : config.oceanOnly;
        hostSky   = h != null ? h.sky() : null;
        // With the config disabled nothing is announced, and joining players get no settings
        // message.
        SeaPayload now = config.enabled ? new SeaPayload(sea, flags()) : null;
        // Sends only when settings or flags differ from what was last announced, so steady ticks
        // cost no packets.
        if (Objects.equals(now, announced)) return;
        announced = now;
        // Turning the config off records null but sends nothing; players keep what they last
        // received.
        if (broadcast && now != null) for (var p : s.getPlayerList().getPlayers()) SeaSync.send(p, now);
    }

    /** The flag bits sent with the sea settings. */
    private int flags() {
        // Bit values are part of what SeaPayload carries to clients: 1 exempt, 2 server boats, 4
        // ships, 8 any water counts as sea.
        int f = 0;
        if (exempts())      f |= SeaPayload.EXEMPT;
        if (floatsBoats())  f |= SeaPayload.SERVER_BOATS;
        if (floatsShips())  f |= SeaPayload.SHIPS;
        if (!oceanOnly)     f |= SeaPayload.INLAND;
        return f;
    }
}
