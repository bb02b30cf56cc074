// Stand-in for Immersive Portals (not served by any registry here): only what Whitecap calls, written from its callers.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/** A plane through {@code pos} facing along {@code normal} (a unit vector); the side it faces is the front. */
public record Plane(Vec3 pos, Vec3 normal) {}
