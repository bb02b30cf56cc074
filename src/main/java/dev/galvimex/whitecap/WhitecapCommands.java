/*
 * Registers the client-side /whitecap command tree and builds its replies. Every subcommand runs
 * through withLevel, which sends a failure and returns 0 when no world is loaded, and otherwise
 * runs the action and returns 1. The status subcommand reads live state from the config, renderer,
 * tile store, sea and sky state, hulls and wakes into a list of lines. That list ends with the
 * verdict line, which names the first thing keeping the sheet from drawing. The debug subcommands
 * toggle the shared config field debugMode between a mode number and 0.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.foreign.ForeignWaves;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.physics.RideMode;
import dev.galvimex.whitecap.render.SceneCopy;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.SkyState;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;
import dev.galvimex.whitecap.wave.SeaSettings;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * {@code /whitecap} — client-side diagnostics. Every line of {@code /whitecap status} is computed
 * from live state when the command runs.
 *
 * <p>Debug views live under {@code /whitecap debug}.
 */
public final class WhitecapCommands {
    private WhitecapCommands() {}

    /**
     * Builds the literals status, test, rebuild, reload and debug (with flat and d beneath it);
     * because each executes goes through withLevel, the lambdas receive a non-null ClientLevel.
     */
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("whitecap")
                .then(Commands.literal("status").executes(ctx -> withLevel(ctx.getSource(), (src, lv) -> {
                    // Each status line is sent as its own chat message with the same prefix, in
                    // list order.
                    for (String line : status(lv)) {
                        src.sendSuccess(() -> Component.literal("[Whitecap] " + line), false);
                    }
                })))
                .then(Commands.literal("test").executes(ctx -> withLevel(ctx.getSource(), (src, lv) -> {
                    // The 60_000 passed here matches the 60 s the reply announces; test mode is
                    // requested even when the sheet shader is missing.
                    WhitecapRenderer.INSTANCE.forceTest(60_000L);
                    // The reply depends on whether sheet() is null: test mode bypasses the config
                    // toggle and the shader-pack stand-down, but it cannot supply a shader that
                    // failed to load.
                    src.sendSuccess(() -> Component.literal(WhitecapShaders.sheet() == null
                            ? "[Whitecap] test mode cannot help: the sheet shader failed to load,"
                                    + " so there is nothing to draw with. See /whitecap status."
                            : "[Whitecap] test mode: the config toggle and the shader-pack"
                                    + " stand-down are bypassed for 60 s."), false);
                })))
                .then(Commands.literal("rebuild").executes(ctx -> withLevel(ctx.getSource(), (src, lv) -> {
                    // Tiles are rebuilt nearest first while the sea keeps drawing.
                    WhitecapRenderer.INSTANCE.store().invalidateAll();
                    src.sendSuccess(() -> Component.literal(
                            "[Whitecap] rescanning every tile, nearest first; the sea keeps drawing"
                                    + " until each one is rebuilt."), false);
                })))
                .then(Commands.literal("reload").executes(ctx -> withLevel(ctx.getSource(), (src, lv) -> {
                    // The config is re-read before the tiles are invalidated, so the rescan starts
                    // only once the new values are in place.
                    WhitecapConfig.reload();
                    WhitecapRenderer.INSTANCE.store().invalidateAll();
                    src.sendSuccess(() -> Component.literal(
                            "[Whitecap] config re-read from disk; rescanning every tile."), false);
                })))
                .then(Commands.literal("debug")
                        .then(Commands.literal("flat").executes(ctx -> withLevel(ctx.getSource(),
                                (src, lv) -> setDebug(src, 1, "flat sheet — no "
                                        + "displacement, no surf, colour and fresnel only"))))
                        .then(Commands.literal("d").executes(ctx -> withLevel(ctx.getSource(),
                                (src, lv) -> setDebug(src, 2, "shore distance field — "
                                        + "R = 4-block contours, G = D/28, B = surf energy")))))
        );
    }

    /**
     * Toggle rule: asking for the mode already set turns debug off, and any other mode switches
     * straight to it. For example, with debugMode 1, "debug d" sets 2, while "debug flat" sets 0.
     */
    private static void setDebug(CommandSourceStack src, int mode, String what) {
        WhitecapConfig cfg = WhitecapConfig.get();
        boolean on = cfg.debugMode != mode;
        cfg.debugMode = on ? mode : 0;
        src.sendSuccess(() -> Component.literal(on
                ? "[Whitecap] debug: " + what
                : "[Whitecap] debug off."), false);
    }

    /** Every line of {@code /whitecap status}: gates first, then the field. */
    static List<String> status(ClientLevel level) {
        // The whole report comes from this single snapshot, so every line describes the same
        // moment.
        WhitecapConfig cfg = WhitecapConfig.get();
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        TileStore store = WhitecapRenderer.INSTANCE.store();
        String shaderProblem = WhitecapShaders.problem();
        boolean iris = IrisDetect.shaderPackActive();
        boolean testing = WhitecapRenderer.INSTANCE.testing();
        // Counts only tiles with a valid mesh inside the effective radius; drawn, on the next
        // line, is what the renderer reports for the previous frame.
        int meshes = meshesInRange(store, cam);
        int drawn = WhitecapRenderer.INSTANCE.drawnLastFrame();

        // Reasons the sheet would not draw; a shader pack whose water carries the waves is not one.
        List<String> chosen = new ArrayList<>();
        if (!cfg.enabled) chosen.add("disabled in config");
        // A shader pack blocks the sheet only when its water is not ready to carry the waves; when
        // packWaves is true, the pack takes the sheet's place and nothing is added to chosen.
        boolean packWaves = iris && ForeignWaves.packReady();
        if (iris && !packWaves) chosen.add("a shader pack is active and its water does not"
                + " carry the waves (the shader pack line above says why)");

        List<String> out = new ArrayList<>();
        // The gates line always comes first, even when every gate is open, so a failed shader or a
        // test bypass is visible at a glance.
        out.add(String.format("gates: shader=%s  enabled=%s  iris=%s  test=%s",
                shaderProblem == null ? "loaded" : "FAILED", cfg.enabled,
                iris ? "ACTIVE" : "inactive", testing ? "on (60 s bypass)" : "off"));
        if (shaderProblem != null) {
            out.add("shader: " + shaderProblem);
        }
        // The pack line appears only while Iris reports a pack in use; packLine picks one of three
        // explanations.
        if (iris) out.add(packLine(cfg, packWaves));
        out.add(store.describe());
        out.add(String.format("drawn last frame: %d tiles, of %d holding a mesh within R_eff",
                drawn, meshes));
        // Being underwater is informational only and is never added to chosen.
        if (cameraIsUnderwater(level, cam)) {
            out.add("camera is underwater: the sheet is drawn from below as the surface overhead"
                    + " (not a gate).");
        }
        out.add(String.format("style: %s  |  tuning: swell=%.2f blocks  sheetOpacity=%.2f  surf=%.2f"
                        + "  foam=%.2f  fresnel=%.2f  glint=%.2f  quality=%d  debug=%d",
                cfg.cinematic() ? "cinematic" : "vanilla (default)",
                cfg.swellHeight(), cfg.sheetOpacity(), cfg.surfStrength(), cfg.foamIntensity(),
                cfg.fresnelStrength(), cfg.sunGlint(),
                cfg.qualityComponents(), cfg.debugMode));
        WaveParams sea = SeaState.params(level, 1f);
        // calm is the swell height before weather, taken from the server's settings when the
        // server drives the sea and from the slider otherwise. The weather factor below is then
        // sea/calm; for example, swell 1.20 over calm 0.80 prints x1.50. A calm of 0 prints x1.00
        // instead of dividing.
        float calm = SeaState.serverSea()
                ? SeaState.synced().sea().swellHeight() : cfg.swellHeight();
        RideMode ride = RideMode.resolve();
        // The suffix is added only in PHYSICS mode: with limit NONE boats ride the whole wave, and
        // with any other limit they ride within the server's rules.
        String physics = ride != RideMode.PHYSICS ? ""
                : RideMode.limit()
                        == WaveBuoyancy.Limit.NONE
                        ? " (the whole wave)" : " (within the server's rules)";
        // The boats field shows "off (standing down)" ahead of the resolved ride mode whenever
        // Whitecap is standing down.
        out.add(String.format("sea now: swell=%.2f  surf=%.2f  (weather x%.2f: rain %.2f,"
                        + " thunder %.2f%s)  |  boats: %s",
                sea.swellHeight(), sea.surfStrength(),
                calm > 0f ? sea.swellHeight() / calm : 1f,
                SkyState.rain(level, 1f),
                SkyState.thunder(level, 1f),
                SkyState.local(level) ? ", a weather mod's sky where you are" : "",
                Whitecap.standingDown() ? "off (standing down)" : ride.name().toLowerCase(Locale.ROOT) + physics));
        out.add(seaSource());
        String sceneProblem = SceneCopy.problem();
        // Clear water reads off when disabled, UNAVAILABLE with SceneCopy's reason when enabled
        // but the scene copy has a problem, and on otherwise. Refraction and sounds are scaled by
        // 100 to print as percentages.
        out.add(String.format("look: clear water %s (clarity %.0f blocks, refraction %.0f%%)"
                        + "  |  wave light %s  shore foam %s  rain & storms %s  caustics %s"
                        + "  |  sounds %.0f%%",
                !cfg.clearWater ? "off"
                        : sceneProblem != null ? "UNAVAILABLE — " + sceneProblem : "on",
                cfg.waterClarity(), cfg.refraction() * 100f,
                onOff(cfg.waveLight), onOff(cfg.shoreFoam), onOff(cfg.weatherEffects),
                onOff(cfg.caustics), cfg.oceanSounds() * 100f));
        out.add(Hulls.INSTANCE.describe());
        String wakes = WakeDecals.status();
        if (wakes != null) out.add(wakes);
        // Warns only when all three sliders are exactly zero; any single non-zero slider
        // suppresses the line.
        if (cfg.swellHeight() == 0f && cfg.sheetOpacity() == 0f && cfg.surfStrength() == 0f) {
            out.add("every strength slider is at zero — nothing would be visible even"
                    + " with the gates open.");
        }
        // packWaves is passed as false during test mode, so a test run reports on the sheet draw
        // and not on the pack's water.
        out.add(verdict(shaderProblem, chosen, testing, meshes, drawn, packWaves && !testing));
        return out;
    }

    /** The line that says what the shader pack's water is doing. */
    private static String packLine(WhitecapConfig cfg, boolean packWaves) {
        // Checked in order: the pack's water carries the waves; the player has turned the option
        // off; otherwise the pack or Iris did not take them.
        if (packWaves) return "shader pack: its water carries the waves"
                + " (the pack draws the water, Whitecap moves it; the sheet steps aside)"
                + (cfg.shaderPackFoam ? "" : ", without foam (Foam under shader packs is off)");
        if (!cfg.shaderPackWaves) return "shader pack: its water lies flat,"
                + " because Waves under shader packs is off"
                + " (switched back on, it takes effect when the pack is next loaded)";
        return "shader pack: its water lies flat. Whitecap moves a pack's water through Iris 1.8;"
                + " this pack's water did not take the waves: an Iris of another shape,"
                + " or a pack whose water would not build with them."
                + " logs/latest.log has a [Whitecap] line saying which.";
    }

    /** Whose sea is being drawn and ridden: the player's sliders, or the server's synced settings. */
    private static String seaSource() {
        SeaPayload synced = SeaState.synced();
        Minecraft mc = Minecraft.getInstance();
        // With no synced payload the player's sliders drive the sea; the two messages separate an
        // integrated server, where Whitecap's server side is off, from a remote one that never
        // announced Whitecap.
        if (synced == null) {
            return mc.hasSingleplayerServer()
                    ? "sea source: your sliders (this world's server has its Whitecap side switched off)"
                    : "sea source: your sliders — this server has not said it runs Whitecap";
        }
        SeaSettings s = synced.sea();
        // Locale.ROOT keeps '.' as the decimal separator in the synced-settings summary whatever
        // the player's locale is.
        String what = String.format(Locale.ROOT,
                "swell=%.2f surf=%.2f quality=%d rain x%.2f thunder x%.2f; exempts wave boats: %s, floats its boats: %s, Sable ships: %s",
                s.swellHeight(), s.surfStrength(), s.quality(), s.rainSwell(), s.thunderSwell(),
                synced.has(SeaPayload.EXEMPT) ? "yes" : "no",
                synced.has(SeaPayload.SERVER_BOATS) ? "yes" : "no",
                synced.has(SeaPayload.SHIPS) ? "yes" : "no");
        // A local server means the player's own sliders are what the server synced back; a remote
        // server's sea replaces them for drawing and riding.
        return mc.isLocalServer()
                ? "sea source: your sliders, and this world's server floats its boats on them (" + what + ")"
                : "sea source: SERVER-SYNCED — this server's sea, drawn and ridden instead of your sliders (" + what + ")";
    }

    /** The draw decision, naming the first blocker. */
    private static String verdict(String shaderProblem, List<String> chosen, boolean testing,
            int meshes, int drawn, boolean packWaves) {
        // A failed shader cannot be bypassed by anything -- not even test mode.
        if (shaderProblem != null) {
            // Checked first because neither test mode nor anything else can draw without the sheet
            // shader.
            return "DRAWING NOTHING because: the sheet shader failed (the shader line above)."
                    + " Whitecap is off until a resource reload (F3+T) loads it; the full error"
                    + " is in logs/latest.log. Test mode cannot bypass this.";
        }
        // Config or pack blockers stop the draw unless test mode is on; in test mode they are
        // listed as bypassed instead.
        if (!chosen.isEmpty() && !testing) {
            return "DRAWING NOTHING because: " + String.join("; ", chosen);
        }
        // bypass stays empty when nothing was bypassed, so the later lines carry no prefix.
        String bypass = chosen.isEmpty() ? "" : "test mode is bypassing: "
                + String.join("; ", chosen) + ". ";
        // The shader pack's own water carries the waves: the sheet steps aside, so only built tiles count.
        if (packWaves) return meshes == 0
                ? "moving nothing yet: no tiles built — the field is still growing, or there is no"
                        + " ocean within R_eff."
                : "moving the shader pack's water over " + meshes + " built tiles;"
                        + " nothing is blocking the waves.";
        // With no built meshes there is nothing to draw, whether or not test mode is on.
        if (meshes == 0) {
            return bypass + "DRAWING NOTHING because: no tiles built yet — the field is still"
                    + " growing, or there is no ocean within R_eff.";
        }
        // Meshes exist but none were drawn last frame, which this line reports as none being in
        // view.
        if (drawn == 0) {
            return bypass + "drawing nothing this frame: none of the " + meshes
                    + " built tiles is in view.";
        }
        return bypass + "drawing " + drawn + " tiles; nothing is blocking the draw.";
    }

    /** Tiles within the effective radius of the camera that hold a valid mesh. */
    private static int meshesInRange(TileStore store, Vec3 cam) {
        // Scans the chunk box that bounds the radius and keeps only chunks whose centre falls
        // inside the circle. For example, with cam.x = 100 and r = 40 the x range is chunks
        // floor(60/16) = 3 to floor(140/16) = 8. Chunk 3's centre is 3·16 + 8 = 56, so dx = -44.
        double r = store.effectiveRadius();
        int c0x = Mth.floor((cam.x - r) / 16.0), c1x = Mth.floor((cam.x + r) / 16.0);
        int c0z = Mth.floor((cam.z - r) / 16.0), c1z = Mth.floor((cam.z + r) / 16.0);
        int n = 0;
        for (int cz = c0z; cz <= c1z; cz++) {
            for (int cx = c0x; cx <= c1x; cx++) {
                // cx << 4 is the chunk's first block coordinate and the + 8.0 moves to its centre;
                // the test uses squared distances to avoid a square root.
                double dx = (cx << 4) + 8.0 - cam.x, dz = (cz << 4) + 8.0 - cam.z;
                if (dx * dx + dz * dz > r * r) continue;
                Tile t = store.tile(ChunkPos.asLong(cx, cz));
                // A tile counts only when it has a vertex buffer that is not invalid; a missing
                // tile or a null buffer is skipped.
                if (t != null && t.vb != null && !t.vb.isInvalid()) n++;
            }
        }
        return n;
    }

    /** Whether the camera sits in water, below the fluid's height in its block. */
    private static boolean cameraIsUnderwater(ClientLevel level, Vec3 cam) {
        BlockPos p = BlockPos.containing(cam);
        FluidState f = level.getFluidState(p);
        if (!f.is(FluidTags.WATER)) return false;
        // getHeight gives the fluid's filled fraction of the block. For example, at block y 62
        // with height 0.9 the camera is under when cam.y is below 62.9.
        return cam.y < p.getY() + f.getHeight(level, p);
    }

    private static int withLevel(CommandSourceStack source,
            BiConsumer<CommandSourceStack, ClientLevel> action) {
        // The 0 or 1 returned here becomes the command's result: 0 when no world is loaded, 1
        // after the action has run.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            source.sendFailure(Component.literal("[Whitecap] not in a world."));
            return 0;
        }
        action.accept(source, level);
        return 1;
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
