package dev.galvimex.whitecap.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.field.Currents;
import dev.galvimex.whitecap.field.WhitecapField;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a terrain section is marked dirty, tell the water field about that column
 * ({@link WhitecapField#sectionMarked}).
 *
 * <p>Injected at HEAD. Render thread only, and only while {@link Currents#ACTIVE} is set.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorSectionMixin {
    @Inject(method = "setSectionDirty(III)V", at = @At("HEAD"))
    private void whitecap$onSectionMarked(int x, int y, int z, CallbackInfo ci) {
        // Calls from other threads are dropped, not queued. Only x and z reach the field, so every
        // section in a column reports the same column.
        if (Currents.ACTIVE && RenderSystem.isOnRenderThread()) {
            WhitecapField.INSTANCE.sectionMarked(x, z);
        }
    }
}
