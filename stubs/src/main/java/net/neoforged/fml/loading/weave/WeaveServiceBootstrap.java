// Stand-in for NeoForge's loader (not served by any registry here): the part that weaves mixins.
package net.neoforged.fml.loading.weave;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Names the {@link WeaveService} to Mixin; nothing to prepare. */
public class WeaveServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Weave"; }
    @Override public String getServiceClassName() { return WeaveService.class.getName(); }
    @Override public void bootstrap() {}
}
