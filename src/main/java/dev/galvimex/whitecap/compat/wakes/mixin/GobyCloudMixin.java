/*
 * Raises each splash cloud particle's billboard by a surface lift, replacing the render method it
 * inherits. The particle's position for this frame is worked out from partialTicks and passed to
 * WakeDecals.surfaceLift. The result is added to y before the call is handed to the superclass.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.class_1058;
import net.minecraft.class_11944;
import net.minecraft.class_3532;
import net.minecraft.class_3940;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com/goby56/wakes/particle/custom/SplashCloudParticle", remap = false)
public abstract class GobyCloudMixin extends class_3940 {
    /**
     * Exists only to match the superclass constructor so the class compiles.
     */
    private GobyCloudMixin(class_638 level, double x, double y, double z, class_1058 sprite) {
        super(level, x, y, z, sprite);
    }

    /**
     * Only y is changed. Rotation, x, z and partialTicks reach the superclass as given, so the
     * sprite keeps its facing and just moves up or down.
     */
    @Override
    protected void method_60375(class_11944 state, Quaternionf rotation, float x, float y, float z, float partialTicks) {
        // Each axis blends its two stored coordinates by partialTicks, so the lift is sampled
        // where the particle is drawn this frame.
        float px = (float) class_3532.method_16436(partialTicks, field_3858, field_3874);
        float py = (float) class_3532.method_16436(partialTicks, field_3838, field_3854);
        float pz = (float) class_3532.method_16436(partialTicks, field_3856, field_3871);
        // Lift the billboard by the surface offset at the interpolated particle position.
        super.method_60375(state, rotation, x, y + WakeDecals.surfaceLift(px, py, pz), z, partialTicks);
    }
}
