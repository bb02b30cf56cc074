// Stand-in for Minecraft 1.21.1's Uniform (not served by any registry here): only what Whitecap calls.
// A uniform of a ShaderInstance: its type and count come from the shader JSON, its location from the linked
// program; set(...) keeps the values, upload() sends those set since to OpenGL (the program is current). Setting an int uniform with floats or the other way
// round fails as it does in Minecraft, where the other buffer does not exist.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

public class Uniform implements AutoCloseable {
    public static final int UT_INT1 = 0;
    public static final int UT_INT2 = 1;
    public static final int UT_INT3 = 2;
    public static final int UT_INT4 = 3;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_FLOAT2 = 5;
    public static final int UT_FLOAT3 = 6;
    public static final int UT_FLOAT4 = 7;
    public static final int UT_MAT2 = 8;
    public static final int UT_MAT3 = 9;
    public static final int UT_MAT4 = 10;

    private final String name;
    private final int type;
    private final int[] intValues;
    private final float[] floatValues;
    private int location = -1;
    private boolean dirty;

    public Uniform(String name, int type, int count) {
        if (type < UT_INT1 || type > UT_MAT4) throw new IllegalArgumentException("Unknown uniform type " + type);
        if (count < 1) throw new IllegalArgumentException("Uniform " + name + " has count " + count);
        this.name = name;
        this.type = type;
        this.intValues = type <= UT_INT4 ? new int[count] : null;
        this.floatValues = type <= UT_INT4 ? null : new float[count];
    }

    /** "int" 0, "float" 4, "matrix2x2" 8, "matrix3x3" 9, "matrix4x4" 10, anything else -1. */
    public static int getTypeFromString(String typeName) {
        return switch (typeName) {
            case "int" -> UT_INT1;
            case "float" -> UT_FLOAT1;
            default -> typeName.startsWith("matrix")
                    ? typeName.endsWith("2x2") ? UT_MAT2 : typeName.endsWith("3x3") ? UT_MAT3 : typeName.endsWith("4x4") ? UT_MAT4 : -1
                    : -1;
        };
    }

    public String getName() { return name; }
    public int getLocation() { return location; }
    public void setLocation(int location) { this.location = location; }

    private float[] floats() {
        if (floatValues == null) throw new IllegalStateException("uniform " + name + " is an int uniform; it takes no floats");
        return floatValues;
    }

    private int[] ints() {
        if (intValues == null) throw new IllegalStateException("uniform " + name + " is a float uniform; it takes no ints");
        return intValues;
    }

    private void putFloats(float... v) {
        float[] f = floats();
        // A shorter array passed to set(float[]) overwrites only its first values here;
        // Minecraft's set(float[]) logs a warning and ignores the whole call.
        System.arraycopy(v, 0, f, 0, Math.min(v.length, f.length));
        dirty = true;
    }

    private void putInts(int... v) {
        int[] i = ints();
        System.arraycopy(v, 0, i, 0, Math.min(v.length, i.length));
        dirty = true;
    }

    public void set(float x) { putFloats(x); }
    public void set(float x, float y) { putFloats(x, y); }
    public void set(float x, float y, float z) { putFloats(x, y, z); }
    public void set(float x, float y, float z, float w) { putFloats(x, y, z, w); }
    public void set(Vector3f v) { putFloats(v.x(), v.y(), v.z()); }

    public void set(int x) { putInts(x); }
    public void set(int x, int y) { putInts(x, y); }
    public void set(int x, int y, int z) { putInts(x, y, z); }
    public void set(int x, int y, int z, int w) { putInts(x, y, z, w); }

    /** Writes the array from the start; a longer array than the uniform's count is cut to it. */
    public void set(float[] values) { putFloats(values); }

    public void set(Matrix4f m) {
        float[] f = new float[16];
        m.get(f);
        putFloats(f);
    }

    /** Sends the values set since the last upload to the program current now. */
    public void upload() {
        if (!dirty) return;
        dirty = false;
        switch (type) {
            case UT_INT1 -> GL20.glUniform1iv(location, intValues);
            case UT_INT2 -> GL20.glUniform2iv(location, intValues);
            case UT_INT3 -> GL20.glUniform3iv(location, intValues);
            case UT_INT4 -> GL20.glUniform4iv(location, intValues);
            case UT_FLOAT1 -> GL20.glUniform1fv(location, floatValues);
            case UT_FLOAT2 -> GL20.glUniform2fv(location, floatValues);
            case UT_FLOAT3 -> GL20.glUniform3fv(location, floatValues);
            case UT_FLOAT4 -> GL20.glUniform4fv(location, floatValues);
            case UT_MAT2 -> GL20.glUniformMatrix2fv(location, false, floatValues);
            case UT_MAT3 -> GL20.glUniformMatrix3fv(location, false, floatValues);
            default -> GL20.glUniformMatrix4fv(location, false, floatValues);
        }
    }

    /** A copy of the float values (empty for an int uniform). */
    public float[] floatValues() { return floatValues == null ? new float[0] : floatValues.clone(); }
    /** A copy of the int values (empty for a float uniform). */
    public int[] intValues() { return intValues == null ? new int[0] : intValues.clone(); }

    @Override public void close() {}

    @Override
    public String toString() {
        return name + (floatValues != null ? Arrays.toString(floatValues) : Arrays.toString(intValues));
    }
}
