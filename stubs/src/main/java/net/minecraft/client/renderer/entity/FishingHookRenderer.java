// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// Works out the fishing line from the owner's hand to the bobber, as the game does; nothing is drawn here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

public class FishingHookRenderer extends EntityRenderer<FishingHook> {
    /** The last line drawn, from the bobber (the pose's origin) to the hand. */
    private float lineX, lineY, lineZ;

    public FishingHookRenderer(EntityRenderDispatcher dispatcher) { super(dispatcher); }

    @Override
    public void render(FishingHook hook, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Player player = hook.getPlayerOwner();
        if (player == null) return;
        poseStack.pushPose();
        Vec3 hand = getPlayerHandPos(player, partialTick);
        Vec3 bobber = hook.getPosition(partialTick).add(0.0, 0.25, 0.0);
        lineX = (float) (hand.x - bobber.x);
        lineY = (float) (hand.y - bobber.y);
        lineZ = (float) (hand.z - bobber.z);
        poseStack.popPose();
        super.render(hook, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private Vec3 getPlayerHandPos(Player player, float partialTick) {
        // A fixed offset from the eyes; Minecraft places it by main arm, view and crouch.
        return player.getEyePosition(partialTick).add(player.getLookAngle().scale(0.45)).add(0, -0.35, 0);
    }
}
