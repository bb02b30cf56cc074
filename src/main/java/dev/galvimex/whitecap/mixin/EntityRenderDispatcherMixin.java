package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.physics.EntityBob;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Draws floating entities lifted by the wave under them. @see EntityBob */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /** The render height is moved, not the entity: its position, box and physics stay where they are. */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double whitecap$bobWithTheWave(double y, Entity entity, double x, double originalY, double z,
                                           float rotationYaw, float partialTick) {
        // Ordinal 1 is the second double argument, y. The offset is added to this call's argument
        // each frame, so it never builds up.
        return y + EntityBob.offset(entity, partialTick);
    }
}
