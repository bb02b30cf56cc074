// Stand-in for Distant Horizons' GlShaderProgram (not served by any registry here): only what Whitecap reads, written from its callers.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

/** A GL program Distant Horizons builds from a vertex and a fragment source. */
public class GlShaderProgram {
    /** The GL program. */
    public final int id;

    /** Compiles both stages and links them; a stage that does not compile throws with the compiler's log. */
    public GlShaderProgram(String vertex, String fragment) {
        Map<Integer, String> stages = new LinkedHashMap<>();
        stages.put(GL20.GL_VERTEX_SHADER, vertex);
        stages.put(GL20.GL_FRAGMENT_SHADER, fragment);
        id = GlStateManager.glCreateProgram();
        GlStateManager.compileAndLink(id, stages);
    }
}
