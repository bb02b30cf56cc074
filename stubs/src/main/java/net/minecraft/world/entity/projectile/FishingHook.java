// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A cast bobber: it falls, and floats where it meets water. */
public class FishingHook extends Entity {
    public static final EntityType<FishingHook> TYPE = new EntityType<>("fishing_bobber", (type, level) -> new FishingHook(null, level), 0.25F, 0.25F);
    private @Nullable Player owner;

    public FishingHook(Player owner, Level level) {
        super(TYPE, level);
        this.owner = owner;
        if (owner != null) owner.fishing = this;
    }

    public @Nullable Player getPlayerOwner() { return owner; }

    /** The add carries the owner's id: on the client the hook is that player's. */
    @Override public int getAddEntityData() { return owner == null ? 0 : owner.getId(); }

    @Override
    public void recreateFromPacket(int data) {
        if (level().getEntity(data) instanceof Player p) { owner = p; p.fishing = this; }
    }

    /**
     * Only falling and floating in this stub; the game's hook also bites, reels and hooks
     * entities.
     */
    @Override
    public void tick() {
        super.tick();
        double surface = waterSurface();
        if (!Double.isNaN(surface)) { setDeltaMovement(getDeltaMovement().multiply(0.9, 0, 0.9)); setPos(getX(), surface - 0.1, getZ()); }
        else { setDeltaMovement(getDeltaMovement().add(0, -0.03, 0)); }
        move(getDeltaMovement());
    }

    @Override public void remove(RemovalReason reason) { super.remove(reason); if (owner != null && owner.fishing == this) owner.fishing = null; }
}
