/*
 * Decides at mixin load time whether the Iris compatibility mixins apply at all. onLoad finds the
 * Iris mod file in the loading mod list, reads the class files named by IrisShape.CLASSES from its
 * jar, and asks IrisShape.misfit whether they have the expected structure; only a null answer sets
 * armed. shouldApplyMixin returns that one flag for every mixin in this config, so all of them
 * apply or none does, and the flag is set only when Mixin calls onLoad before it.
 */
package dev.galvimex.whitecap.compat.iris;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Arms the shader-pack water mixins only for an Iris this can actually hook. */
public final class IrisMixinPlugin implements IMixinConfigPlugin {
	private static final Logger LOGGER = LoggerFactory.getLogger("Whitecap");
	/**
	 * False until onLoad finds every checked class shaped as expected, and stays false when Iris
	 * is absent.
	 */
	private boolean armed;

	@Override
	public void onLoad(String mixinPackage) {
		var mods = LoadingModList.get();
		// A null mod list is treated the same as a missing Iris.
		var iris = mods == null ? null : mods.getModFileById("iris");
		if (iris == null) return; // without Iris there is nothing to mix
		// Used only in the log lines, and "?" when the file declares no mods.
		String version = iris.getMods().isEmpty() ? "?"
			: iris.getMods().get(0).getVersion().toString();

		// One slot per IrisShape.CLASSES entry, in the same order, because misfit reads them by
		// index; a class not found stays null and misfit reports it.
		byte[][] classes = new byte[IrisShape.CLASSES.length][];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = read(iris, IrisShape.CLASSES[i]);
		}
		String misfit = IrisShape.misfit(classes);
		if (misfit != null) {
			LOGGER.warn("[Whitecap] Iris {} is not shaped the way this Whitecap knows ({}): under a "
				+ "shader pack the water stays the pack's own, and Whitecap pauses.", version, misfit);
			return;
		}
		armed = true;
		LOGGER.info("[Whitecap] Iris {}: under a shader pack, the pack's water takes Whitecap's waves.", version);
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return armed;
	}

	private static byte[] read(ModFileInfo file, String resource) {
		try {
			var path = file.getFile().findResource(resource);
			// A missing resource gives null instead of an exception, and so does a failed read
			// once it is logged.
			return Files.exists(path) ? Files.readAllBytes(path) : null;
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("[Whitecap] could not read {} from the Iris jar", resource, e);
			return null;
		}
	}

	@Override public String getRefMapperConfig() { return null; }
	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
	@Override public List<String> getMixins() { return null; }
	@Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
	@Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
