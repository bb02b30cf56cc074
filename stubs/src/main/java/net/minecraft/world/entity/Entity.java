// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** An entity with a position, a motion, a box, passengers and tags; it falls, floats in water and stops on solid ground. */
public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private int id = IDS.incrementAndGet();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO;
    private boolean onGround;
    private boolean removed;
    public float fallDistance;
    public int tickCount;
    protected boolean wasTouchingWater;
    private final Set<String> tags = new HashSet<>();
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Component getName() { return Component.literal(type.name()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 getPosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z)); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; setOldPosAndRot(); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); }

    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private boolean lerping;

    /** Where the server has the entity: it goes there on its next tick (the game spreads this over a few ticks; here one). */
    public void lerpTo(double x, double y, double z, float yRot, float xRot) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot;
        lerping = true;
    }

    /** What the server's add of this entity carries besides its place and motion (0: nothing). */
    public int getAddEntityData() { return 0; }

    /** The client's copy takes what the server's add carried besides its place and motion. */
    public void recreateFromPacket(int data) {}

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public float getYRot() { return yRot; }
    public void setYRot(float r) { yRot = r; }
    public float getXRot() { return xRot; }
    public void setXRot(float r) { xRot = r; }
    public float getViewYRot(float partialTick) { return Mth.rotLerp(partialTick, yRotO, yRot); }
    public Vec3 getLookAngle() { float p = xRot * Mth.DEG_TO_RAD, w = -yRot * Mth.DEG_TO_RAD; return new Vec3(Mth.sin(w) * Mth.cos(p), -Mth.sin(p), Mth.cos(w) * Mth.cos(p)); }

    public float getBbWidth() { return type.width(); }
    public float getBbHeight() { return type.height(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }
    public AABB getBoundingBox() { double w = getBbWidth() / 2; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean g) { onGround = g; }
    /**
     * Always false in this stub; the game reads the entity's no-gravity flag.
     */
    public boolean isNoGravity() { return false; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isRemoved() { return removed; }
    public void discard() { remove(); }
    public void remove() { remove(RemovalReason.DISCARDED); }
    /**
     * The reason is ignored in this stub, unlike the game, which records it on the entity.
     */
    public void remove(RemovalReason reason) { removed = true; ejectPassengers(); stopRiding(); }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }
    public boolean isSpectator() { return false; }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    // ---- riding ----

    public @Nullable Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public @Nullable Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public @Nullable LivingEntity getControllingPassenger() { return getFirstPassenger() instanceof LivingEntity l ? l : null; }
    /**
     * The force flag is ignored in this stub; in the game it skips the checks on whether the ride
     * is allowed.
     */
    public boolean startRiding(Entity v, boolean force) { return startRiding(v); }
    public boolean startRiding(Entity v) {
        if (v == this || vehicle == v) return false;
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        v.positionRider(this);
        return true;
    }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }
    protected void positionRider(Entity p) { p.setPos(x, y + getPassengersRidingOffset(), z); }
    protected double getPassengersRidingOffset() { return getBbHeight() * 0.75; }
    public void rideTick() { setDeltaMovement(Vec3.ZERO); setOldPosAndRot(); if (vehicle != null) vehicle.positionRider(this); }

    /** Whether this side moves the entity: a player's vehicle on that player's client, everything else on the server. */
    public boolean isControlledByLocalInstance() {
        if (getControllingPassenger() instanceof net.minecraft.world.entity.player.Player p) return p.isLocalPlayer();
        return !level.isClientSide();
    }

    // ---- water ----

    public boolean isInWater() { return wasTouchingWater; }
    public boolean isUnderWater() { return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER); }

    /** The water surface this entity's box reaches into, or NaN. */
    protected double waterSurface() {
        AABB b = getBoundingBox();
        double top = Double.NaN;
        for (int by = Mth.floor(b.minY); by <= Mth.floor(b.maxY); by++) {
            BlockPos p = BlockPos.containing(x, by, z);
            FluidState f = level.getFluidState(p);
            if (f.is(FluidTags.WATER)) { double s = by + f.getHeight(level, p); if (s >= b.minY) top = s; }
        }
        return top;
    }

    // ---- movement ----

    public void tick() { baseTick(); }

    public void baseTick() {
        setOldPosAndRot();
        if (lerping) { setPos(lerpX, lerpY, lerpZ); yRot = lerpYRot; xRot = lerpXRot; lerping = false; }
        wasTouchingWater = !Double.isNaN(waterSurface());
        if (wasTouchingWater) resetFallDistance();
    }

    /** Moves by the motion, stopping on the top of solid blocks; checks the fall. */
    public void move(Vec3 by) {
        // Unlike the game, there is no box collision: walls never stop the entity, and only the
        // block at the new feet can end a downward move.
        double nx = x + by.x, nz = z + by.z, ny = y + by.y;
        boolean ground = false;
        if (by.y <= 0) {
            BlockPos below = BlockPos.containing(nx, ny, nz);
            BlockState st = level.getBlockState(below);
            if (st.blocksMotion()) { ny = below.getY() + 1; ground = true; }
        }
        setPos(nx, ny, nz);
        if (by.y < 0 && !ground) fallDistance -= (float) by.y;
        checkFallDamage(by.y, ground, level.getBlockState(BlockPos.containing(nx, ny - 0.2, nz)), BlockPos.containing(nx, ny - 0.2, nz));
        onGround = ground;
        if (ground) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }

    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) { if (fallDistance > 3) causeFallDamage(fallDistance - 3); resetFallDistance(); }
    }

    protected void causeFallDamage(float blocks) {}

    @Override public String toString() { return getClass().getSimpleName() + "#" + id + String.format("[%.2f, %.2f, %.2f]", x, y, z); }

    /**
     * Not the game's own: Wakes Reforged merges it into every entity (its WakeSpawnerMixin, private there), and the
     * Wakes stand-in asks it. Whether the bottom lies in a water block with no water over it, at or under its top.
     */
    public boolean onFluidSurface() {
        BlockPos feet = BlockPos.containing(x, y, z);
        FluidState water = level.getFluidState(feet);
        return water.is(FluidTags.WATER) && !level.getFluidState(feet.above()).is(FluidTags.WATER) && y <= feet.getY() + water.getHeight(level, feet);
    }

    /** Not the game's own: Wakes Reforged merges it into every entity for others to ask; its surface test. */
    public boolean wakes$onFluidSurface() { return onFluidSurface(); }

    /** Not the game's own, as above: the height Wakes lays this entity's trail at, or null where it finds no water. */
    public Float wakes$wakeHeight() {
        float height = com.leclowndu93150.wakes.utils.WakesUtils.getFluidLevel(level, this);
        return Float.isNaN(height) ? null : height;
    }
}
