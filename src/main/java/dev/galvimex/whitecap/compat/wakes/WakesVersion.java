package dev.galvimex.whitecap.compat.wakes;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Looks up the installed Wakes mod. */
final class WakesVersion {
	private WakesVersion() {}

	/** The installed Wakes version, or null when it is absent. */
	@Nullable
	static String installed() {
		// The version is reported with a "Reforged " prefix.
		return ModList.get().getModContainerById("wakes")
			.map(c -> "Reforged " + c.getModInfo().getVersion())
			.orElse(null);
	}
}
