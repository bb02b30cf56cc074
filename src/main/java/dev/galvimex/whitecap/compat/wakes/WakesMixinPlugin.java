package dev.galvimex.whitecap.compat.wakes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides, for the installed Wakes build, which of Whitecap's Wakes hooks
 * apply, and logs what it decided once at load.
 */
public final class WakesMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Whitecap");

    /** The version-matched decal hook, or {@code null} while Wakes is not one Whitecap can draw on. */
    private String decalHook;

    /** Whether Wakes' spawner fits the spawner hooks. */
    private boolean spawner;

    /** Whether Wakes' splash particles fit the splash hooks; used only together with the decal hook. */
    private boolean splash;

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList mods = LoadingModList.get();
        // LoadingModList can be null this early; that case is treated as Wakes not being
        // installed.
        ModFileInfo wakes = mods == null ? null : mods.getModFileById("wakes");
        if (wakes == null) return; // not installed: quiet

        // A jar declaring no mod still logs, with "?" for its version.
        String version = wakes.getMods().isEmpty() ? "?" : wakes.getMods().get(0).getVersion().toString();
        byte[] renderer = read(wakes, "com/leclowndu93150/wakes/render/WakeRenderer.class");
        // Without the Reforged renderer class, decalHook stays null and spawner false, so
        // shouldApplyMixin turns every hook off.
        if (renderer == null) {
            // No Reforged renderer: no hook applies.
            LOGGER.info("[Whitecap] Wakes {} is not Wakes Reforged: its trails keep drawing on vanilla's water plane, under the sheet.", version);
            return;
        }

        byte[] brick = read(wakes, "com/leclowndu93150/wakes/simulation/Brick.class");
        // Each check reads its own classes; a class missing from the jar arrives as null and its
        // check answers false.
        decalHook = ReforgedShape.hookFor(renderer, brick);
        spawner = ReforgedShape.spawnerFits(
                read(wakes, "com/leclowndu93150/wakes/mixin/WakeSpawnerMixin.class"),
                read(wakes, "com/leclowndu93150/wakes/utils/WakesUtils.class"));
        splash = ReforgedShape.splashFits(
                read(wakes, "com/leclowndu93150/wakes/particle/custom/SplashPlaneParticle.class"),
                read(wakes, "com/leclowndu93150/wakes/particle/custom/SplashCloudParticle.class"));

        if (decalHook == null) {
            LOGGER.warn("[Whitecap] Wakes Reforged {} draws its trails in a way this Whitecap does not know: they keep drawing on vanilla's water plane, under the sheet, where the waves hide them.", version);
        } else {
            LOGGER.info("[Whitecap] Wakes Reforged {}: its trails ride the swell (renderer family {}){}{}.", version, ReforgedShape.RELEASES.get(decalHook),
                    spawner ? "; a boat riding the swell keeps laying them"
                            : "; its spawner is not one this Whitecap knows, so a boat up on a crest may leave gaps",
                    splash ? "; its splashes rise from the swell"
                            : "; its splashes stay on vanilla's plane");
        }
    }

    /**
     * Applies each hook only where the Wakes jar fits it; the probe only with
     * the decal hook and the {@code whitecap.wakes.probe} system property.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Only the simple class name is matched, so the mixin package does not matter.
        String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        return switch (name) {
            case "ReforgedSpawnerMixin", "ReforgedFluidLevelMixin" -> spawner;
            // The splash hooks only go together with the decal hook.
            case "ReforgedSplashMixin", "ReforgedCloudMixin" -> decalHook != null && splash;
            // The probe observes the decal hook.
            case "ReforgedProbeMixin" -> decalHook != null && Boolean.getBoolean("whitecap.wakes.probe");
            // Decal hooks apply only when the name equals the armed family, so at most one of them
            // applies.
            default -> name.equals(decalHook);
        };
    }

    private static byte[] read(ModFileInfo file, String resource) {
        try {
            Path p = file.getFile().findResource(resource);
            // A resource that is absent or not a regular file gives null, not an error.
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("[Whitecap] could not read {} from the Wakes jar", resource, ex);
            return null;
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Null refmap, targets and mixin list leave those to the mixin config itself.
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
