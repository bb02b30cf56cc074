// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The eye: at the entity's eyes in first person, four blocks behind them when detached. */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private float xRot, yRot;
    private boolean detached;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            Vec3 look = new Vec3(forwards.x(), forwards.y(), forwards.z());
            // The distance is always four blocks and the rotation is left as the entity's, unlike
            // Minecraft, which shortens the distance where blocks are in the way and, when
            // mirrored, turns the camera around to face the entity.
            setPosition(position.subtract(look.scale(mirror ? -4 : 4)));
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot; this.xRot = xRot;
        float p = xRot * Mth.DEG_TO_RAD, w = -yRot * Mth.DEG_TO_RAD;
        forwards.set(Mth.sin(w) * Mth.cos(p), -Mth.sin(p), Mth.cos(w) * Mth.cos(p));
    }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }

    protected void setPosition(Vec3 pos) { position = pos; blockPosition.set(pos.x, pos.y, pos.z); }

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return blockPosition; }
    public Vector3f getLookVector() { return forwards; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }

    /** Water when the eye is below the surface of the water block it is in. */
    public FogType getFluidInCamera() {
        // This stub never reports powder snow, unlike Minecraft.
        if (!initialized) return FogType.NONE;
        FluidState f = level.getFluidState(blockPosition);
        if (f.is(FluidTags.WATER) && position.y < blockPosition.getY() + f.getHeight(level, blockPosition)) return FogType.WATER;
        if (f.is(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }
}
