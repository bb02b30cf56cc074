// Stand-in for Iris's API v0 (not served by any registry here): only what Whitecap calls, written from its callers.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

/** What other mods may ask Iris. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    /** Whether a shader pack draws the world: its pipeline is built and not yet destroyed. */
    public boolean isShaderPackInUse() { return IrisRenderingPipeline.live() != null; }
}
