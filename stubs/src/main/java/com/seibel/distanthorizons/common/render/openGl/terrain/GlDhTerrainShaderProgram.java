// Stand-in for Distant Horizons' GlDhTerrainShaderProgram (not served by any registry here): only what Whitecap hooks, written from its callers.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

/** The program Distant Horizons draws its LOD terrain with, from its terrain shader files. */
public class GlDhTerrainShaderProgram extends GlShaderProgram {
    public GlDhTerrainShaderProgram() {
        super(GlShader.loadFile("assets/distanthorizons/shaders/terrain/gl/vert.vert"),
                GlShader.loadFile("assets/distanthorizons/shaders/terrain/gl/frag.frag"));
    }

    /** Sets the program's uniforms for a render pass, with the program current. */
    public void fillUniformData(DhApiRenderParam param) {
        GlStateManager._glUseProgram(id);
    }
}
