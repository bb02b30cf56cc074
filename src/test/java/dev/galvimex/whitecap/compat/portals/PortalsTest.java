/*
 * Checks Whitecap's behaviour inside Immersive Portals' portal views. PortalRendering.renderPortal
 * runs the given code as a portal pass for a level, position and facing. The first test renders a
 * whole frame through it and reads how many pieces of sea the renderer drew; the second calls
 * Portals.clipPlane inside and outside a pass and checks the plane it writes.
 */
package dev.galvimex.whitecap.compat.portals;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/** J19: through Immersive Portals the sea is drawn only into its own dimension, cut at the portal's plane. */
class PortalsTest {
    /**
     * The portal's facing, toward negative x.
     */
    private static final Vec3 WEST = new Vec3(-1, 0, 0);

    @Test
    void aPortalViewDrawsTheSeaOnlyInItsOwnDimension() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        Minecraft mc = Minecraft.getInstance();
        try {
            TestGame.play(server, -20, 0, false);
            TestGame.tick(server, 1); // a frame in this world, so the count below is this world's
            TestGame.tickUntil(server, () -> WhitecapRenderer.INSTANCE.drawnLastFrame() > 0);
            Vec3 far = new Vec3(-40, 63, 0);
            // A bare Nether client level: a view into another dimension must leave the renderer's
            // count at 0.
            PortalRendering.renderPortal(new ClientLevel(Level.NETHER, (x, y, z) -> null), far, WEST,
                    () -> mc.gameRenderer.renderLevel(mc.getTimer()));
            assertEquals(0, WhitecapRenderer.INSTANCE.drawnLastFrame(), "not into the Nether");
            PortalRendering.renderPortal(mc.level, far, WEST, () -> mc.gameRenderer.renderLevel(mc.getTimer()));
            assertTrue(WhitecapRenderer.INSTANCE.drawnLastFrame() > 0, "into its own dimension");
            // Even drawing into its own dimension, the portal pass hands the sheet no boat hulls.
            assertEquals(0, WhitecapShaders.sheet().getUniform("HullCount").intValues()[0], "no hulls cut into a portal view");
        } finally {
            TestGame.quit(server);
        }
    }

    @Test
    void theClipPlaneSitsJustBehindThePortalAndIsNeutralOutsideAPass() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, (x, y, z) -> null);
        Vec3 camera = new Vec3(10, 70, 5);
        float[] plane = new float[4];
        // The plane is read inside the pass, where clipPlane can see the portal, and its result is
        // asserted there.
        PortalRendering.renderPortal(level, new Vec3(-40, 63, 0), WEST, () -> assertTrue(Portals.clipPlane(plane, camera)));
        // Camera-relative x <= -49.99 is kept: world x <= -39.99, what lies past the portal.
        assertArrayEquals(new float[] {-1, 0, 0, -49.99F}, plane, 1e-4F);

        // With clipping switched off globally, clipPlane returns false and writes (0,0,0,1), for
        // which 0x+0y+0z+1 is positive everywhere, so no point is cut.
        IPGlobal.enableClippingMechanism = false;
        try {
            PortalRendering.renderPortal(level, new Vec3(-40, 63, 0), WEST, () -> assertFalse(Portals.clipPlane(plane, camera)));
        } finally {
            // IPGlobal is global state, so it is restored before any later test runs.
            IPGlobal.enableClippingMechanism = true;
        }
        assertArrayEquals(new float[] {0, 0, 0, 1}, plane, "clipping off: nothing is cut");
        // Outside any portal pass the neutral plane is written as well.
        assertFalse(Portals.clipPlane(plane, camera), "no portal view");
        assertArrayEquals(new float[] {0, 0, 0, 1}, plane);
    }
}
