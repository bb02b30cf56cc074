package dev.galvimex.whitecap.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.field.Currents;
import dev.galvimex.whitecap.field.WhitecapField;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the field when a chunk section is marked dirty.
 *
 * <p>Injects into {@link LevelRenderer#setSectionDirty(int, int, int)} and passes the section's
 * X and Z to {@link WhitecapField#sectionMarked}, only while currents are active and only on the
 * render thread.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererSectionMixin {

    @Shadow
    @Nullable
    private ClientLevel level;

    @Inject(method = "setSectionDirty(III)V", at = @At("HEAD"))
    private void whitecap$onSectionMarked(int x, int y, int z, CallbackInfo ci) {
        // The level is null between worlds. The render-thread check keeps the field from being
        // reached from any other thread.
        if (!Currents.ACTIVE || level == null || !RenderSystem.isOnRenderThread()) return;
        WhitecapField.INSTANCE.sectionMarked(level, x, z);
    }
}
