// Stand-in for Wakes Reforged 1.21.1's SplashCloudParticle (not served by any registry here): only what Whitecap reads and hooks.
package com.leclowndu93150.wakes.particle.custom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A puff of spray from a splash: it drifts off, swells and fades; drawn as the quad its superclass draws. */
public class SplashCloudParticle extends TextureSheetParticle {
    public SplashCloudParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        setSprite(sprite);
        this.lifetime = 20;
        this.xd = (level.random.nextDouble() - 0.5) * 0.05;
        this.zd = (level.random.nextDouble() - 0.5) * 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        alpha = 1.0F - (float) age / lifetime;
        quadSize *= 1.05F;
    }
}
