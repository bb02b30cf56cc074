/*
 * Decides, once at mixin load, whether Whitecap's Oculus mixins may apply. onLoad finds the Oculus
 * mod file, reads four class files from its jar and passes them to OculusShape.misfit; only a null
 * answer sets armed. shouldApplyMixin returns that flag for every mixin, so nothing applies when
 * Oculus is absent, a class is missing, or a name or descriptor differs, and a warning then names
 * the mismatch.
 */
package dev.galvimex.whitecap.compat.oculus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Lets the Oculus mixins apply only when Oculus is present and laid out the way this Whitecap knows.
 *
 * The question is asked once, at load, from the Oculus jar's own class bytes; the answer is kept,
 * and it is the only thing {@link #shouldApplyMixin} ever returns.
 */
public final class OculusMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Whitecap");

    /**
     * Stays false unless onLoad finds Oculus and a matching shape.
     */
    private boolean armed;

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList mods = LoadingModList.get();
        // A null mod list is treated the same as Oculus being absent.
        ModFileInfo oculus = mods == null ? null : mods.getModFileById("oculus");
        if (oculus == null) {
            return;
        }
        // The version only feeds the log lines; it is "?" when the file lists no mods.
        String version = oculus.getMods().isEmpty()
            ? "?"
            : oculus.getMods().get(0).getVersion().toString();
        String misfit = OculusShape.misfit(
            read(oculus, OculusShape.PIPELINE),
            read(oculus, OculusShape.BUILDER),
            read(oculus, OculusShape.HOLDER),
            read(oculus, OculusShape.SHADER));
        if (misfit != null) {
            LOGGER.warn("[Whitecap] Oculus {} is not shaped the way this Whitecap knows ({}): under a shader"
                + " pack the water stays the pack's own, and Whitecap pauses.", version, misfit);
            return;
        }
        armed = true;
        LOGGER.info("[Whitecap] Oculus {}: under a shader pack drawn with Embeddium, the pack's water takes Whitecap's waves.", version);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return armed;
    }

    /**
     * Null covers both a resource that is not a regular file and a failed read, so misfit reports
     * either as its classes being elsewhere rather than the load failing.
     */
    private static byte[] read(ModFileInfo file, String resource) {
        try {
            Path p = file.getFile().findResource(resource);
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Whitecap] could not read {} from the Oculus jar", resource, e);
            return null;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
