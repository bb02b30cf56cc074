package dev.galvimex.whitecap.foreign;

import dev.galvimex.whitecap.render.WaveClock;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/// Pushes the Whitecap wave clock straight into a host program, by name: the binds are `whitecap_`-prefixed
/// against the same renaming the source block gets, so the pack's own uniforms are never touched.
public final class ForeignUniforms implements WaveClock.Sink {

    /// Per program, location by logical (bare) name; `MIN_VALUE` is uncached, `-1` resolved-absent.
    private final Int2ObjectOpenHashMap<Object2IntOpenHashMap<String>> byProgram = new Int2ObjectOpenHashMap<>();

    /**
     * Points at the cache for `program`. Set only by at(), so a setter called before at(), or
     * after forgetAll(), hits a null map.
     */
    private Object2IntOpenHashMap<String> locations;
    private int program;

    /// Targets the host program the frame is about to draw.
    public ForeignUniforms at(final int program) {
        this.program = program;

        var map = byProgram.get(program);
        if (map == null) {
            map = new Object2IntOpenHashMap<>();
            // MIN_VALUE marks a name not looked up yet. GL gives -1 for a uniform that is absent,
            // and that answer is cached too.
            map.defaultReturnValue(Integer.MIN_VALUE);
            byProgram.put(program, map);
        }

        this.locations = map;

        return this;
    }

    /// Drops every cached location and the current target.
    public void forgetAll() {
        // This must be called whenever programs are relinked or deleted. Otherwise stale locations
        // could be bound to a reused program id.
        byProgram.clear();
        locations = null;
        program = 0;
    }

    private int location(final String name) {
        var loc = locations.getInt(name);
        if (loc == Integer.MIN_VALUE) {
            // The bare name gets the same whitecap_ prefix that prefixGlobals gave the shader's
            // globals.
            loc = GL20.glGetUniformLocation(program, "whitecap_" + name);
            locations.put(name, loc);
        }

        return loc;
    }

    @Override
    public void set1(final String name, final float v) {
        final var loc = location(name);
        if (loc >= 0) GL20.glUniform1f(loc, v);
    }

    @Override
    public void set3(final String name, final float x, final float y, final float z) {
        final var loc = location(name);
        if (loc >= 0) GL20.glUniform3f(loc, x, y, z);
    }

    @Override
    public void set4(final String name, final float x, final float y, final float z, final float w) {
        final var loc = location(name);
        if (loc >= 0) GL20.glUniform4f(loc, x, y, z, w);
    }

    @Override
    public void setArray(final String name, final float[] v) {
        final var loc = location(name);
        // Absent uniforms are skipped silently, so a pack without foam or wash costs only one
        // cached lookup.
        if (loc < 0) return;

        try (final var stack = MemoryStack.stackPush()) {
            final FloatBuffer b = stack.mallocFloat(v.length);
            b.put(v).flip();
            // A length that is a multiple of 16 is sent as mat4s, anything else as a float array.
            // So a plain float array of 16 or 32 would go through the matrix path.
            if (v.length % 16 == 0) GL20.glUniformMatrix4fv(loc, false, b);
            else GL20.glUniform1fv(loc, b);
        }
    }

    @Override
    public void setInt(final String name, final int v) {
        final var loc = location(name);
        if (loc >= 0) GL20.glUniform1i(loc, v);
    }

    /// Sets an `ivec4` uniform.
    public void setInt4(final String name, final int x, final int y, final int z, final int w) {
        final var loc = location(name);
        if (loc >= 0) GL20.glUniform4i(loc, x, y, z, w);
    }
}
