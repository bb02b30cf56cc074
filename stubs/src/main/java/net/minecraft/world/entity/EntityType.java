// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {
    public static final EntityType<Boat> BOAT = new EntityType<>("boat", Boat::new, 1.375F, 0.5625F);
    public static final EntityType<net.minecraft.world.entity.vehicle.ChestBoat> CHEST_BOAT = new EntityType<>("chest_boat", net.minecraft.world.entity.vehicle.ChestBoat::new, 1.375F, 0.5625F);
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player", null, 0.6F, 1.8F);

    private final String name;
    private final @Nullable BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;

    public EntityType(String name, @Nullable BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
        this.name = name; this.factory = factory; this.width = width; this.height = height;
    }

    /**
     * Minecraft's create also returns null when the type's feature flags are disabled in the
     * level; this stub skips that check.
     */
    public @Nullable T create(Level level) { return factory == null ? null : factory.apply(this, level); }
    public String name() { return name; }
    public float width() { return width; }
    public float height() { return height; }

    @Override public String toString() { return "minecraft:" + name; }
}
