// Stand-in for Distant Horizons' GlDhTerrainShaderProgram_neoforge (not served by any registry here): only what Whitecap hooks, written from its callers.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

/** The LOD terrain program of Distant Horizons' NeoForge build: it fills the same uniforms. */
public class GlDhTerrainShaderProgram_neoforge extends GlDhTerrainShaderProgram {
    @Override
    public void fillUniformData(DhApiRenderParam param) { super.fillUniformData(param); }
}
