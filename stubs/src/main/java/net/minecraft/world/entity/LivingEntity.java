// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20F;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }
    /**
     * Fixed here; the game reads an attribute.
     */
    public float getMaxHealth() { return 20F; }
    public boolean isFallFlying() { return false; }

    @Override protected void causeFallDamage(float blocks) { setHealth(health - blocks); }
}
