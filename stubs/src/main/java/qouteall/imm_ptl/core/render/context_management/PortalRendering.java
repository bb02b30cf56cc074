// Stand-in for Immersive Portals (not served by any registry here): only what Whitecap calls, written from its callers.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.q_misc_util.my_util.Plane;

/**
 * Where the frame is among the portal views. Immersive Portals draws what is seen through a portal as a pass
 * of its own, inside the frame: during the pass the client's level is the level on the portal's far side, and
 * the view is cut at the portal's plane there, keeping what lies in front of it. Passes nest (a portal seen
 * through a portal).
 */
public final class PortalRendering {
    private static final Deque<Plane> PASSES = new ArrayDeque<>();

    private PortalRendering() {}

    /** Whether a portal's view is being drawn. */
    public static boolean isRendering() {
        return !PASSES.isEmpty();
    }

    /** The plane the innermost portal view is cut at; null outside portal views or with the clipping off. */
    @Nullable
    public static Plane getActiveClippingPlane() {
        return IPGlobal.enableClippingMechanism ? PASSES.peek() : null;
    }

    /**
     * Draws the view through a portal whose far side stands at {@code pos} in {@code level}, looking out
     * along {@code normal}: {@code draw} runs with the client's level set to {@code level} and the portal's
     * plane active, then the outer view comes back.
     */
    public static void renderPortal(ClientLevel level, Vec3 pos, Vec3 normal, Runnable draw) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel outer = mc.level;
        PASSES.push(new Plane(pos, normal.normalize()));
        mc.level = level;
        try {
            draw.run();
        } finally {
            mc.level = outer;
            PASSES.pop();
        }
    }
}
