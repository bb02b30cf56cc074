// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// Poses a boat's model as the game does (lift, heading, flip) and draws it; nothing is drawn here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.ChestBoatModel;
import net.minecraft.client.model.ChestRaftModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.RaftModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;

public class BoatRenderer extends EntityRenderer<Boat> {
    private final boolean chest;

    public BoatRenderer(EntityRenderDispatcher dispatcher, boolean chest) {
        super(dispatcher);
        this.chest = chest;
    }

    @Override
    public void render(Boat boat, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.375F, 0.0F);
        poseStack.mulPose(new Quaternionf().rotationY((180.0F - entityYaw) * Mth.DEG_TO_RAD));
        // The game also applies a hurt wobble and a bubble tilt here; this stub applies neither.
        ListModel<Boat> model = modelFor(boat);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.mulPose(new Quaternionf().rotationY(90.0F * Mth.DEG_TO_RAD));
        model.setupAnim(boat, partialTick, 0.0F, -0.1F, 0.0F, 0.0F);
        // The game uses the model's render type for the boat texture, not lines.
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.lines());
        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        // The game also draws the model's water patch; this stub only fetches the buffer.
        if (!boat.isUnderWater()) buffer.getBuffer(RenderType.waterMask());
        poseStack.popPose();
        super.render(boat, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private ListModel<Boat> modelFor(Boat boat) {
        boolean raft = boat.getVariant() == Boat.Type.BAMBOO;
        if (chest || boat instanceof ChestBoat) return raft ? new ChestRaftModel() : new ChestBoatModel();
        return raft ? new RaftModel() : new BoatModel();
    }
}
