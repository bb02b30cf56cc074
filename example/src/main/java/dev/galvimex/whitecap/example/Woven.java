package dev.galvimex.whitecap.example;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.whitecap.WaveFog;
import dev.galvimex.whitecap.field.WhitecapField;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.physics.BoatTilt;
import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.physics.EntityBob;
import dev.galvimex.whitecap.physics.PhysicsProbe;
import dev.galvimex.whitecap.server.WaveServer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.BoatModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.model.RaftModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;

import org.joml.Quaternionf;

/**
 * The game's classes as Whitecap's mixins leave them. Nothing weaves mixins here, so each host subclass
 * overrides the method a mixin targets and calls what that mixin hands on to, at the point it injects
 * (each method names its mixin).
 */
final class Woven {
    private Woven() {}

    /** BoatWaveMixin. */
    static final class WavedBoat extends Boat {
        WavedBoat(EntityType<? extends Boat> type, Level level) { super(type, level); }

        /** checkInWater, at RETURN: a wave level counts as being in water. */
        @Override
        protected boolean checkInWater() {
            boolean in = super.checkInWater();
            double level = BoatWaves.waterLevel(this);
            if (Double.isNaN(level)) return in;
            waterLevel = Math.max(waterLevel, level);
            return true;
        }

        /** getWaterLevelAbove, at RETURN. */
        @Override
        public float getWaterLevelAbove() { float vanilla = super.getWaterLevelAbove(); return BoatWaves.waterLevelAbove(this, vanilla); }

        /** floatBoat, at TAIL: follow the wave while afloat. */
        @Override
        protected void floatBoat() {
            super.floatBoat();
            if (status == Status.IN_WATER) BoatWaves.afterFloat(this);
        }

        /** tick, at TAIL: the lift ceiling. */
        @Override
        public void tick() {
            super.tick();
            BoatWaves.clamp(this, status == Status.IN_WATER);
        }

        /** checkFallDamage, at HEAD: a drop onto a wave deals no fall damage. */
        @Override
        protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
            if (BoatWaves.holdsFall(this)) { lastYd = getDeltaMovement().y; resetFallDistance(); return; }
            super.checkFallDamage(dy, onGround, state, pos);
        }
    }

    /** BoatRendererMixin. */
    static final class TiltingBoatRenderer extends BoatRenderer {
        TiltingBoatRenderer(EntityRenderDispatcher dispatcher) { super(dispatcher, false); }

        /**
         * render: the tilt goes on after the lift and before the heading; where the model is drawn its
         * pose is captured as the hull the sea stays out of.
         */
        @Override
        public void render(Boat boat, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
            Quaternionf tilt = BoatTilt.INSTANCE.rotation(boat, partialTick);
            poseStack.pushPose();
            poseStack.translate(0.0F, 0.375F, 0.0F);
            if (tilt != null) poseStack.mulPose(tilt);
            poseStack.mulPose(new Quaternionf().rotationY((180.0F - yaw) * Mth.DEG_TO_RAD));
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.mulPose(new Quaternionf().rotationY(90.0F * Mth.DEG_TO_RAD));
            Hulls.INSTANCE.captureBoat(boat, boat.getVariant() == Boat.Type.BAMBOO ? new RaftModel() : new BoatModel(), poseStack.last().pose());
            poseStack.popPose();

            poseStack.pushPose();
            if (tilt != null) {
                poseStack.translate(0.0F, 0.375F, 0.0F);
                poseStack.mulPose(tilt);
                poseStack.translate(0.0F, -0.375F, 0.0F);
            }
            super.render(boat, yaw, partialTick, poseStack, buffer, light);
            poseStack.popPose();
        }
    }

    /** EntityRenderDispatcherMixin: floating entities are drawn lifted by their bob. */
    static final class BobbingDispatcher extends EntityRenderDispatcher {
        BobbingDispatcher() { register(EntityType.BOAT, new TiltingBoatRenderer(this)); }

        @Override
        public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                PoseStack poseStack, MultiBufferSource buffer, int light) {
            super.render(entity, x, y + EntityBob.offset(entity, partialTick), z, yaw, partialTick, poseStack, buffer, light);
        }
    }

    /** CameraMixin, getFluidInCamera at RETURN: under a crest is under water. */
    static FogType fogType(Camera camera) {
        FogType vanilla = camera.getFluidInCamera();
        if (vanilla == FogType.WATER) return vanilla;
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        return WaveFog.submerged(camera, partialTick) ? FogType.WATER : vanilla;
    }

    /** ScreenEffectRendererMixin, renderScreenEffect at TAIL: the underwater overlay under a crest too. */
    static void renderScreenEffect(Minecraft minecraft, PoseStack poseStack) {
        ScreenEffectRenderer.renderScreenEffect(minecraft, poseStack);
        if (minecraft.player == null || minecraft.player.isSpectator()) return;
        if (minecraft.player.isEyeInFluid(FluidTags.WATER)) return;
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        if (!WaveFog.submerged(minecraft.gameRenderer.getMainCamera(), partialTick)) return;
        ScreenEffectRenderer.renderFluid(minecraft, poseStack, ResourceLocation.withDefaultNamespace("textures/misc/underwater.png"));
    }

    /** LevelMixin: a server block change reaches the server's wave field. */
    static final class ReportingServerLevel extends ServerLevel {
        ReportingServerLevel(MinecraftServer server, ResourceKey<Level> dimension, BiomeLayout biomes) { super(server, dimension, biomes); }

        /** setBlocksDirty, at HEAD. */
        @Override
        public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {
            WaveServer.blockChanged(this, pos, old, now);
            super.setBlocksDirty(pos, old, now);
        }
    }

    /** ClientLevelMixin: a client block or section change reaches the wave field and the hull tracker. */
    static final class FieldClientLevel extends ClientLevel {
        FieldClientLevel(ResourceKey<Level> dimension, BiomeLayout biomes) { super(dimension, biomes); }

        /** setBlocksDirty, at HEAD. */
        @Override
        public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {
            WhitecapField.INSTANCE.blockChanged(this, pos, old, now);
            Hulls.INSTANCE.blockChanged(this, pos, old, now);
            super.setBlocksDirty(pos, old, now);
        }

        /** setSectionDirtyWithNeighbors, at HEAD. */
        @Override
        public void setSectionDirtyWithNeighbors(int x, int y, int z) {
            WhitecapField.INSTANCE.sectionChanged(this, x, z);
            super.setSectionDirtyWithNeighbors(x, y, z);
        }
    }

    /** DevFlightMixin: while the physics probe says so, the server reports flight as disallowed. */
    static final class DevFlightServer extends MinecraftServer {
        DevFlightServer(boolean dedicated) { super(dedicated); }

        /** isFlightAllowed, at HEAD. */
        @Override
        public boolean isFlightAllowed() { return !PhysicsProbe.flightDisallowed && super.isFlightAllowed(); }
    }
}
