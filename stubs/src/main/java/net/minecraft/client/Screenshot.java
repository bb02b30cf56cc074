// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
// Nothing is drawn, so there are no pixels to save: the grab is reported as not taken.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> done) {
        done.accept(Component.literal("Couldn't save screenshot " + name + ": no picture is drawn here"));
    }
}
