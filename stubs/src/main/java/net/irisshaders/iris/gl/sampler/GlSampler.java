// Stand-in for Iris's GlSampler (not served by any registry here): only what Whitecap's checks name, written from them.
package net.irisshaders.iris.gl.sampler;

/** A GL sampler object: how a texture bound beside it is filtered. */
public record GlSampler(boolean linear, boolean mipmapped) {}
