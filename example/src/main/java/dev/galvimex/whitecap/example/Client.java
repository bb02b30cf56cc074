package dev.galvimex.whitecap.example;

import java.util.List;
import java.util.Locale;

import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The game client's part of the host: the resource reload, and each tick followed by a frame. */
final class Client {
    private Client() {}

    /** Stitches the block atlas's water sprites, then runs the reload listeners the mods registered. */
    static void reloadResources(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        blocks.stitch(List.of(new SpriteContents(ResourceLocation.withDefaultNamespace("block/water_still"), 16, 16),
                new SpriteContents(ResourceLocation.withDefaultNamespace("block/water_flow"), 32, 32)));
        mc.getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, blocks);
        mc.getModelManager().addAtlas(blocks);
        modBus.post(new RegisterClientReloadListenersEvent(mc.getResourceManager()));
        mc.getResourceManager().reload(Runnable::run, Runnable::run).join();
    }

    /** One game tick: the server's, the player's movement reaching it, the client's; then a frame. */
    static void tick(MinecraftServer server, Minecraft mc) {
        server.tickServer();
        if (mc.player != null) {
            ServerPlayer sp = server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
            if (sp != null) sp.moveTo(mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot(), mc.player.getXRot());
        }
        mc.tick();
        frame(mc, 0.5F);
    }

    static void frame(Minecraft mc, float partialTick) {
        DeltaTracker.Timer timer = mc.timer();
        timer.setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        if (mc.level != null) mc.gameRenderer.renderLevel(timer);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
    }

    /** Ticks until the sheet has tiles drawn (or a few seconds pass), and says what it drew. */
    static void settle(MinecraftServer server, Minecraft mc) {
        int ticks = 0;
        while (ticks < 200 && WhitecapRenderer.INSTANCE.drawnLastFrame() == 0) { tick(server, mc); ticks++; }
        System.out.println(String.format(Locale.ROOT, "client: sheet shader %s; after %d more ticks %d tiles drawn in the last frame",
                WhitecapShaders.sheet() != null ? "loaded" : "missing (" + WhitecapShaders.problem() + ")",
                ticks, WhitecapRenderer.INSTANCE.drawnLastFrame()));
    }
}
