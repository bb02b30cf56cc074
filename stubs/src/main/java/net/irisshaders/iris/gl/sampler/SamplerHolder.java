// Stand-in for Iris's SamplerHolder (not served by any registry here): only what Whitecap calls and checks, written from its callers.
package net.irisshaders.iris.gl.sampler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A program's samplers: a texture added under names the program declares takes the next texture unit,
 * and is asked for at each draw.
 */
public class SamplerHolder {
    private static final Pattern SAMPLER = Pattern.compile(
            "\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?[iu]?sampler\\w*\\s+(\\w+)\\s*;");

    /** A sampler bound to a texture unit. */
    public record Binding(int unit, IntSupplier texture, @Nullable GlSampler sampler) {}

    private final Set<String> declared = new LinkedHashSet<>();
    private final int units;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();

    /** The samplers the program's stages declare, and the texture units it may use. */
    public SamplerHolder(Collection<String> stages, int units) {
        // Declarations are found in the source text here, so a sampler the linker drops still
        // counts; Iris asks the linked program for each name's uniform location.
        for (String stage : stages) {
            Matcher m = SAMPLER.matcher(stage);
            while (m.find()) declared.add(m.group(1));
        }
        this.units = units;
    }

    public boolean addDynamicSampler(IntSupplier texture, String... names) {
        return addDynamicSampler(texture, null, names);
    }

    /**
     * Binds the texture under the first of the names the program declares and has not bound yet.
     *
     * @return false when the program declares none of them
     * @throws IllegalStateException when every texture unit is taken
     */
    public boolean addDynamicSampler(IntSupplier texture, @Nullable GlSampler sampler, String... names) {
        for (String name : names) {
            if (!declared.contains(name) || bindings.containsKey(name)) continue;
            if (bindings.size() >= units)
                throw new IllegalStateException("No texture unit left for the sampler " + name + " (" + units + " in use)");
            bindings.put(name, new Binding(bindings.size(), texture, sampler));
            return true;
        }
        return false;
    }

    /** The binding of a sampler, or null when it has none. */
    public @Nullable Binding binding(String name) { return bindings.get(name); }

    public Map<String, Binding> bindings() { return Map.copyOf(bindings); }
}
