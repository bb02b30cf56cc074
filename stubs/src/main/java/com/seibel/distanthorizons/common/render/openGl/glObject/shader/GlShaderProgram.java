// Stand-in for Distant Horizons' GlShaderProgram (not served by any registry here): only what Whitecap reads, written from its callers.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.regex.Pattern;

/** A GL program Distant Horizons builds from a vertex and a fragment source. */
public class GlShaderProgram {
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");

    /** The GL program. */
    public final int id;

    /** Links when both stages have a {@code void main()}. */
    public GlShaderProgram(String vertex, String fragment) {
        boolean linked = MAIN.matcher(vertex).find() && MAIN.matcher(fragment).find();
        id = GlStateManager.glCreateProgram(linked, linked ? "" : "a stage has no main function");
    }
}
