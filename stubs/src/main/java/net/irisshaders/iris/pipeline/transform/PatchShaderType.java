// Stand-in for Iris's PatchShaderType (not served by any registry here): only what Whitecap calls, written from its callers.
package net.irisshaders.iris.pipeline.transform;

import net.irisshaders.iris.gl.shader.ShaderType;

/** The stages of a program Iris transforms. */
public enum PatchShaderType {
    /**
     * Iris also has COMPUTE.
     */
    VERTEX(ShaderType.VERTEX),
    GEOMETRY(ShaderType.GEOMETRY),
    TESS_CONTROL(ShaderType.TESSELATION_CONTROL),
    TESS_EVAL(ShaderType.TESSELATION_EVAL),
    FRAGMENT(ShaderType.FRAGMENT);

    public final ShaderType glShaderType;

    PatchShaderType(ShaderType glShaderType) { this.glShaderType = glShaderType; }
}
