// Stand-in for Iris's ShaderType (not served by any registry here): only what Whitecap calls, written from its callers.
package net.irisshaders.iris.gl.shader;

/** A GL shader stage and its GL enum. */
public enum ShaderType {
    VERTEX(0x8B31),
    GEOMETRY(0x8DD9),
    TESSELATION_CONTROL(0x8E88),
    TESSELATION_EVAL(0x8E87),
    FRAGMENT(0x8B30);

    /** The stage's GL enum (GL_VERTEX_SHADER, ...). */
    public final int id;

    ShaderType(int id) { this.id = id; }
}
