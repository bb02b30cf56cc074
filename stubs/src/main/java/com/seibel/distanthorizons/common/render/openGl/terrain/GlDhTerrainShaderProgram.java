// Stand-in for Distant Horizons' GlDhTerrainShaderProgram (not served by any registry here): only what Whitecap hooks, written from its callers.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

/** The program Distant Horizons draws its LOD terrain with. */
public class GlDhTerrainShaderProgram extends GlShaderProgram {
    public GlDhTerrainShaderProgram(String vertex, String fragment) { super(vertex, fragment); }

    /** Sets the program's uniforms for a render pass, with the program current. */
    public void fillUniformData(DhApiRenderParam param) {
        GlStateManager._glUseProgram(id);
    }
}
