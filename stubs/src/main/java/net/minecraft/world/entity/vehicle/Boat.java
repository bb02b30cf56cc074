// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// A plain boat: it floats at the water it sits in, falls through air and stops on land.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Boat extends VehicleEntity {
    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }

    public enum Type { OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, CHERRY, DARK_OAK, MANGROVE, BAMBOO }

    private Type variant = Type.OAK;

    public Type getVariant() { return variant; }
    public void setVariant(Type variant) { this.variant = variant; }

    /** The game sends the variant as the entity's data after the add; here it rides in the add. */
    @Override public int getAddEntityData() { return variant.ordinal(); }
    @Override public void recreateFromPacket(int data) { variant = Type.values()[data]; }

    private double waterLevel;
    private Status status = Status.IN_AIR;
    private Status oldStatus;
    private double lastYd;
    private boolean inputLeft, inputRight, inputUp, inputDown;

    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    public Status status() { return status; }

    @Override
    public void tick() {
        oldStatus = status;
        status = getStatus();
        super.tick();
        if (isControlledByLocalInstance()) {
            floatBoat();
            if (getControllingPassenger() != null) controlBoat();
            move(getDeltaMovement());
        }
    }

    public void setInput(boolean left, boolean right, boolean up, boolean down) {
        inputLeft = left; inputRight = right; inputUp = up; inputDown = down;
    }

    /** Paddling: forward and back along the heading, a degree of turn a tick. */
    private void controlBoat() {
        float turn = (inputRight ? 1 : 0) - (inputLeft ? 1 : 0), push = (inputUp ? 0.04F : 0) - (inputDown ? 0.005F : 0);
        setYRot(getYRot() + turn);
        if (turn != 0 && !inputUp && !inputDown) push += 0.005F;
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * push, 0, Mth.cos(yaw) * push));
    }

    @Override
    protected void positionRider(net.minecraft.world.entity.Entity p) { p.setPos(getX(), getY() + 0.1, getZ()); }

    private Status getStatus() {
        AABB b = getBoundingBox();
        FluidState above = level().getFluidState(BlockPos.containing(getX(), b.maxY + 0.001, getZ()));
        // Water is sampled in one column at the boat's centre here; the game's boat checks every
        // column under its bounding box.
        if (above.is(FluidTags.WATER)) { waterLevel = b.maxY; return above.isSource() ? Status.UNDER_WATER : Status.UNDER_FLOWING_WATER; }
        if (checkInWater()) return Status.IN_WATER;
        return level().getBlockState(BlockPos.containing(getX(), b.minY - 0.001, getZ())).blocksMotion() ? Status.ON_LAND : Status.IN_AIR;
    }

    /** Whether the hull dips into water; sets {@link #waterLevel} to the highest surface it touches. */
    private boolean checkInWater() {
        AABB b = getBoundingBox();
        waterLevel = -Double.MAX_VALUE;
        boolean in = false;
        for (int y = Mth.floor(b.minY); y < Mth.ceil(b.minY + 0.001); y++) {
            BlockPos p = BlockPos.containing(getX(), y, getZ());
            FluidState f = level().getFluidState(p);
            if (!f.is(FluidTags.WATER)) continue;
            double top = y + f.getHeight(level(), p);
            waterLevel = Math.max(top, waterLevel);
            in |= b.minY < top;
        }
        return in;
    }

    /** The top of the water column the boat floats in. */
    public float getWaterLevelAbove() {
        AABB b = getBoundingBox();
        int y = Mth.floor(b.maxY);
        for (; y < b.maxY + 8; y++) {
            BlockPos p = BlockPos.containing(getX(), y, getZ());
            FluidState f = level().getFluidState(p);
            if (!f.is(FluidTags.WATER)) return y;
            if (f.getHeight(level(), p) < 1F) return y + f.getHeight(level(), p);
        }
        return y + 1;
    }

    /**
     * Land friction is a fixed 0.5 here, and flowing water overhead gets the same lift and
     * friction as still water, unlike the game's boat, which takes land friction from the blocks
     * beneath and sinks slowly under flowing water.
     */
    private void floatBoat() {
        double gravity = isNoGravity() ? 0 : -0.04;
        double buoyancy = 0;
        float friction = 0.9F;
        if (oldStatus == Status.IN_AIR && status != Status.IN_AIR && status != Status.ON_LAND) {
            waterLevel = getY() + getBbHeight();
            setPos(getX(), getWaterLevelAbove() - getBbHeight() + 0.101, getZ());
            setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
            lastYd = 0;
            status = Status.IN_WATER;
            return;
        }
        if (status == Status.IN_WATER) buoyancy = (waterLevel - getY()) / getBbHeight();
        else if (status == Status.UNDER_WATER || status == Status.UNDER_FLOWING_WATER) { buoyancy = 0.01; friction = 0.45F; }
        else if (status == Status.ON_LAND) friction = 0.5F;
        var v = getDeltaMovement();
        setDeltaMovement(v.x * friction, v.y + gravity, v.z * friction);
        if (buoyancy > 0) {
            v = getDeltaMovement();
            setDeltaMovement(v.x, (v.y + buoyancy * 0.0615) * 0.75, v.z);
        }
    }

    @Override
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
        lastYd = getDeltaMovement().y;
        if (status == Status.IN_WATER || level().getFluidState(pos.above()).is(FluidTags.WATER)) { resetFallDistance(); return; }
        super.checkFallDamage(dy, onGround, state, pos);
    }
}
