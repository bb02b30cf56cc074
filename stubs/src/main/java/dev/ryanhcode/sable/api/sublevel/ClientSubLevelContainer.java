// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The ships a client level sees: a mirror of the ships of one server level (an integrated server, in
 * the same process and on the same thread as the client).
 *
 * <p>The host calls {@link #attach(ClientLevel, ServerSubLevelContainer)} once, when the client level
 * is made (e.g. {@code ClientSubLevelContainer.attach(clientLevel,
 * ServerSubLevelContainer.attach(serverLevel))}), and {@link #detach(ClientLevel)} when it is dropped.
 * Nothing else: the first attach puts a listener on {@code NeoForge.EVENT_BUS} that runs {@link #tick()}
 * of every attached container on each {@link ClientTickEvent.Pre}, which {@code Minecraft.tick()} posts.
 * A host ticking a client level without {@code Minecraft.tick()} calls {@link #tick()} itself, once per
 * client tick after the server's tick (more calls in one server tick do no harm).
 *
 * <p>Each tick: a client ship is made for each new server ship (its plot's chunks are made in the client
 * level at the server plot's place and filled at once, then the ship is finalized); each ship's blocks
 * that changed on the server are set in the client level ({@code setBlock}, so the level's renderer and
 * listeners hear of them); its logical pose becomes the server's, the old one kept for
 * {@link ClientSubLevel#renderPose()}; ships gone from the server are removed, with their plots. A host
 * that copies the server's chunks into the client level itself leaves the plotyard
 * ({@link #inBounds}) to this container.
 */
public class ClientSubLevelContainer extends SubLevelContainer {
    private static final Set<ClientSubLevelContainer> ATTACHED = Collections.synchronizedSet(new HashSet<>());
    private static boolean listening;

    private final ClientLevel level;
    private final ServerSubLevelContainer source;
    private final List<ClientSubLevel> subLevels = new ArrayList<>();
    private final List<ClientSubLevel> view = Collections.unmodifiableList(subLevels);
    private final Map<UUID, ClientSubLevel> byId = new HashMap<>();
    private long sourceTicks = Long.MIN_VALUE;

    protected ClientSubLevelContainer(ClientLevel level, ServerSubLevelContainer source) {
        super(level);
        this.level = level;
        this.source = source;
    }

    /**
     * Makes the client level see the ships of {@code source}'s server level: the level's container is
     * made, registered and synced at once. Attaching the same pair again returns the container there is;
     * a client level already mirroring another server container is detached from it first.
     */
    public static ClientSubLevelContainer attach(ClientLevel level, ServerSubLevelContainer source) {
        synchronized (SubLevelContainer.class) {
            SubLevelContainer old = registered(level);
            if (old instanceof ClientSubLevelContainer c && c.source == source) {
                return c;
            }
            if (old != null) {
                detach(level);
            }
            ClientSubLevelContainer c = new ClientSubLevelContainer(level, source);
            register(level, c);
            ATTACHED.add(c);
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, e -> tickAll());
            }
            c.tick();
            return c;
        }
    }

    /** The client level is dropped: its ships and their plots go, and it has no container any more. */
    public static void detach(ClientLevel level) {
        synchronized (SubLevelContainer.class) {
            if (registered(level) instanceof ClientSubLevelContainer c) {
                for (ClientSubLevel ship : new ArrayList<>(c.subLevels)) {
                    c.drop(ship);
                }
                ATTACHED.remove(c);
                unregister(level, c);
            }
        }
    }

    private static void tickAll() {
        List<ClientSubLevelContainer> all;
        synchronized (ATTACHED) {
            all = new ArrayList<>(ATTACHED);
        }
        for (ClientSubLevelContainer c : all) {
            c.tick();
        }
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        return view;
    }

    /** Brings the client ships up to the server's: new ones, blocks, poses, removed ones (see the class). */
    public void tick() {
        // A new server tick (the server level's game time moved on) shifts the logical pose to the previous one.
        long ticks = source.getLevel().getGameTime();
        boolean newTick = ticks != sourceTicks;
        sourceTicks = ticks;

        // Gone ships first, so that a new ship may take the plot slot one of them leaves.
        Set<UUID> live = new HashSet<>();
        for (ServerSubLevel from : source.getAllSubLevels()) {
            if (!from.isRemoved()) {
                live.add(from.getUniqueId());
            }
        }
        for (ClientSubLevel ship : new ArrayList<>(subLevels)) {
            if (!live.contains(ship.getUniqueId())) {
                drop(ship);
            }
        }
        for (ServerSubLevel from : source.getAllSubLevels()) {
            if (from.isRemoved()) {
                continue;
            }
            ClientSubLevel ship = byId.get(from.getUniqueId());
            if (ship == null) {
                ship = make(from);
            } else {
                if (newTick) {
                    ship.previousPose().set(ship.logicalPose());
                }
                ship.logicalPose().set(from.logicalPose());
                ship.getPlot().copyFrom(from.getPlot(), false);
            }
            ship.setName(from.getName());
        }
    }

    private ClientSubLevel make(ServerSubLevel from) {
        LevelPlot at = from.getPlot();
        ClientLevelPlot plot = new ClientLevelPlot(level, at.getMinBlockX() >> 4, at.getMinBlockZ() >> 4,
                at.getSizeBlocks() >> 4);
        putPlot(slotOf(at), plot);
        ClientSubLevel ship = new ClientSubLevel(from.getUniqueId(), level, plot);
        plot.setSubLevel(ship);
        plot.copyFrom(at, true);
        plot.refresh();
        ship.logicalPose().set(from.logicalPose());
        ship.previousPose().set(from.logicalPose());
        ship.setFinalized(true);
        subLevels.add(ship);
        byId.put(ship.getUniqueId(), ship);
        return ship;
    }

    private void drop(ClientSubLevel ship) {
        subLevels.remove(ship);
        byId.remove(ship.getUniqueId());
        ship.markRemoved();
        ship.getPlot().setSubLevel(null);
        freePlot(ship.getPlot());
    }
}
