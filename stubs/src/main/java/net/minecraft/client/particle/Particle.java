// Stand-in for Minecraft 1.21.1's Particle (not served by any registry here): only what Whitecap and the Wakes stand-in call.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** A particle: where it is and was a tick ago, how it drifts, its colour, and how long it lives. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;
    protected int age;
    protected int lifetime;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.lifetime = (int) (4.0F / (level.random.nextFloat() * 0.9F + 0.1F));
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getPos() { return new Vec3(x, y, z); }

    /** A tick: the old position is kept, then the particle ages (and is removed at its lifetime) or drifts on. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // Unlike vanilla, there is no gravity, friction or collision: the particle drifts by its
        // full speed each tick.
        if (age++ >= lifetime) remove();
        else setPos(x + xd, y + yd, z + zd);
    }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }

    /** The packed block and sky light where the particle is. */
    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
