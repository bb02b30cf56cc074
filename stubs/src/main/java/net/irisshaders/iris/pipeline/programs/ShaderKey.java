// Stand-in for Iris's ShaderKey (not served by any registry here): only the keys Whitecap's checks name, written from its callers.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.gl.blending.AlphaTest;

/** The programs Iris builds for Sodium's terrain: the pass each draws, the pack program it comes from. */
public enum ShaderKey {
    /**
     * Iris has many more keys, one for each program it builds.
     */
    SODIUM_TERRAIN_SOLID("terrain", "gbuffers_terrain", false, AlphaTest.ALWAYS),
    SODIUM_TERRAIN_TRANSLUCENT("translucent", "gbuffers_water", false, AlphaTest.ALWAYS),
    SHADOW_SODIUM_TERRAIN_TRANSLUCENT("shadow_trans", "shadow", true, AlphaTest.ALWAYS);

    private final String pass;
    private final String program;
    private final boolean shadow;
    private final AlphaTest alphaTest;

    ShaderKey(String pass, String program, boolean shadow, AlphaTest alphaTest) {
        this.pass = pass;
        this.program = program;
        this.shadow = shadow;
        this.alphaTest = alphaTest;
    }

    /** Sodium's name of the pass. */
    public String pass() { return pass; }

    /** The pack program (its files program.vsh, .gsh, .tcs, .tes, .fsh). */
    public String program() { return program; }

    public boolean shadow() { return shadow; }

    public AlphaTest alphaTest() { return alphaTest; }
}
