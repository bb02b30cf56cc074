// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// No audio device: a sound plays as an entry in a list; tickable ones tick until they stop, one-shots
// end after a tick. A sound whose event no loaded sounds.json names is refused, as the game does.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> started = new ArrayList<>();
    private final java.util.Set<ResourceLocation> known = new java.util.HashSet<>();
    private Consumer<SoundInstance> listener = s -> {};

    /** Who hears a sound start (the host's speakers). */
    public void setListener(Consumer<SoundInstance> listener) { this.listener = listener; }

    /** Reads the sound events every namespace's sounds.json names. */
    public void reload(net.minecraft.server.packs.resources.ResourceManager resources, Iterable<String> namespaces) {
        known.clear();
        for (String ns : namespaces) {
            for (var r : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "sounds.json"))) {
                try (var reader = r.openAsReader()) {
                    for (String event : com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().keySet())
                        known.add(ResourceLocation.fromNamespaceAndPath(ns, event));
                } catch (java.io.IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger("SoundManager").warn("Invalid {}:sounds.json", ns, e);
                }
            }
        }
    }

    /**
     * A silent sound still plays here; Minecraft skips one of zero volume unless canStartSilent.
     */
    public void play(SoundInstance sound) {
        if (!known.contains(sound.getLocation())) {
            org.slf4j.LoggerFactory.getLogger("SoundManager").warn("Unable to play unknown soundEvent: {}", sound.getLocation());
            return;
        }
        playing.add(sound);
        started.add(sound);
        listener.accept(sound);
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
    public List<SoundInstance> playing() { return playing; }

    /** One client tick: tickable sounds tick and leave once stopped; the rest have played out. */
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!started.contains(s)) {
                playing.remove(s);
            }
        }
        started.clear();
    }
}
