// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// No audio device: a sound plays as an entry in a list; tickable ones tick until they stop, one-shots
// end after a tick. A sound whose event is not in a loaded sounds.json is refused, as the game does.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> started = new ArrayList<>();
    private Predicate<ResourceLocation> known = id -> true;
    private Consumer<SoundInstance> listener = s -> {};

    /** The host says which sound events exist (those its sounds.json files name) and who hears a sound start. */
    public void setKnown(Predicate<ResourceLocation> known) { this.known = known; }
    public void setListener(Consumer<SoundInstance> listener) { this.listener = listener; }

    public void play(SoundInstance sound) {
        if (!known.test(sound.getLocation())) return;
        playing.add(sound);
        started.add(sound);
        listener.accept(sound);
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); }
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
