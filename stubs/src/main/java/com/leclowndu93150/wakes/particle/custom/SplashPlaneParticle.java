// Stand-in for Wakes Reforged 1.21.1's SplashPlaneParticle (not served by any registry here): only what Whitecap reads and hooks.
package com.leclowndu93150.wakes.particle.custom;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** The flat splash at an entity's bow, drawn in a level stage on a pose moved out to it from the camera. */
public class SplashPlaneParticle extends Particle {
    public SplashPlaneParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.lifetime = 10;
    }

    /** Moves the pose from the camera to the splash, where it is this frame. */
    public void translateMatrix(RenderLevelStageEvent event, PoseStack matrices) {
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        matrices.translate(Mth.lerp(partialTick, xo, x) - cam.x, Mth.lerp(partialTick, yo, y) - cam.y, Mth.lerp(partialTick, zo, z) - cam.z);
    }
}
