/*
 * Builds Whitecap's page in Sodium's settings screen and ties each control to a field or accessor
 * of the config object that WhitecapConfig.get() returns. registerConfigLate fills five option
 * groups with boolean toggles, integer sliders and two enum pickers, then adds them to one page
 * and attaches that page to the mod's options. Sodium's sliders hold only integers, so float
 * settings are shown in hundredths or tenths: the getter scales and rounds the stored float up to
 * a slider value, and the setter divides it back down. The bool and slider helpers set the same
 * name, tooltip, binding, storage and default on each option, and every option shares one storage
 * handler that saves the config.
 */
package dev.galvimex.whitecap;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.option.Range;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers Whitecap's settings into Sodium's config screen, as a single page made of
 * several option groups.
 */
@ConfigEntryPointForge("whitecap")
public class WhitecapConfigMenu implements ConfigEntryPoint {

    /**
     * Builds every group first and attaches the finished page to the mod options last. Each
     * option's id is "whitecap:" plus its short term, and its name and tooltip come from the same
     * translation key.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Every binding below reads WhitecapConfig.get() through cfg() when it runs, so after
        // /whitecap reload the settings screen edits the re-read config object.
        // Every option stores its changes through this handler.
        StorageEventHandler save = () -> cfg().save();

        // The mod's entry uses the id "whitecap" and the version from Whitecap.version(); its icon
        // is the texture icon.png in the whitecap namespace.
        ModOptionsBuilder mod = builder.registerModOptions("whitecap", "Whitecap", Whitecap.version())
                .setIcon(ResourceLocation.parse("whitecap:icon.png"));

        // ---- The Ocean: the look and motion of a calm sea. ----
        OptionGroupBuilder base = builder.createOptionGroup();
        // Boolean options read and write the same public config field directly, with no accessor
        // in between.
        base.addOption(bool(builder, "enabled",
                "whitecap.option.enabled", save, v -> cfg().enabled = v, () -> cfg().enabled, true));
        // Range 96..512 in steps of 16, where the top value reads as unlimited: 512 shows "Full
        // render distance", while 256 shows "256 blocks". The setter writes the field, but the
        // getter reads through radius().
        base.addOption(slider(builder, "radius",
                "whitecap.option.radius", save, v -> cfg().radius = v, () -> cfg().radius(),
                512, new Range(96, 512, 16),
                v -> Component.literal(v >= 512 ? "Full render distance" : v + " blocks")));
        // Quality is stored as a plain int and read back through qualityComponents(). The switch
        // maps 2 to low and 4 to high; 3, and any value outside those two, shows the medium label.
        base.addOption(slider(builder, "quality",
                "whitecap.option.quality", save, v -> cfg().quality = v,
                () -> cfg().qualityComponents(), 3, new Range(2, 4, 1),
                v -> Component.translatable(switch (v) {
                    case 2 -> "whitecap.quality.low";
                    case 4 -> "whitecap.quality.high";
                    default -> "whitecap.quality.medium";
                })));
        base.addOption(bool(builder, "chat_notices",
                "whitecap.option.chat_notices", save, v -> cfg().chatNotices = v, () -> cfg().chatNotices, true));
        base.addOption(bool(builder, "ocean_only",
                "whitecap.option.ocean_only", save, v -> cfg().oceanOnly = v, () -> cfg().oceanOnly, true));
        base.addOption(bool(builder, "shader_pack_waves",
                "whitecap.option.shader_pack_waves", save, v -> cfg().shaderPackWaves = v, () -> cfg().shaderPackWaves, true));
        base.addOption(bool(builder, "shader_pack_foam",
                "whitecap.option.shader_pack_foam", save, v -> cfg().shaderPackFoam = v, () -> cfg().shaderPackFoam, true));
        // Shown as a percentage and stored as a fraction: slider value 30 becomes 0.30f, and
        // hundredths() turns 0.30f back into 30. At 0, OFF_PERCENT shows "Off".
        base.addOption(slider(builder, "shader_pack_shading",
                "whitecap.option.shader_pack_shading", save, v -> cfg().shaderPackShading = v / 100f,
                () -> hundredths(cfg().shaderPackShading()), 30, new Range(0, 100, 5), OFF_PERCENT));
        base.addOption(bool(builder, "distant_waves",
                "whitecap.option.distant_waves", save, v -> cfg().distantWaves = v, () -> cfg().distantWaves, true));
        // The range runs from 256 to 8192 in steps of 256 and is stored as whole blocks without
        // scaling. The default of 2048 is the eighth step.
        base.addOption(slider(builder, "distant_wave_range",
                "whitecap.option.distant_wave_range", save, v -> cfg().distantWaveRange = v,
                () -> cfg().distantWaveRange(), 2048, new Range(256, 8192, 256),
                v -> Component.literal(v + " blocks")));
        base.addOption(bool(builder, "stream_currents",
                "whitecap.option.stream_currents", save, v -> cfg().streamCurrents = v, () -> cfg().streamCurrents, true));

        // The second group holds wave shape and surface look. Most of its sliders store fractions
        // as hundredths, or seconds as tenths.
        OptionGroupBuilder styleGroup = builder.createOptionGroup();
        // The toggle is the inverse of the cinematic setting: checking it calls
        // setCinematic(false), and the getter negates cinematic(). Its default of true therefore
        // means non-cinematic.
        styleGroup.addOption(bool(builder, "vanilla_look",
                "whitecap.option.vanilla_look", save, v -> cfg().setCinematic(!v), () -> !cfg().cinematic(), true));
        // Hundredths of a block from 0 to 300, so the slider covers 0.00 to 3.00 blocks. The
        // default of 90 shows "0.90 blocks" and stores 0.9f.
        styleGroup.addOption(slider(builder, "swell_height",
                "whitecap.option.swell_height", save, v -> cfg().swellHeight = v / 100f,
                () -> hundredths(cfg().swellHeight()), 90, new Range(0, 300, 5),
                v -> Component.literal("%.2f blocks".formatted(v / 100f))));
        // A multiplier between 1.00 and 2.00: the default of 140 stores 1.4f and shows "x1.40".
        styleGroup.addOption(slider(builder, "rain_swell",
                "whitecap.option.rain_swell", save, v -> cfg().rainSwell = v / 100f,
                () -> hundredths(cfg().rainSwell()), 140, new Range(100, 200, 5),
                v -> Component.literal("x%.2f".formatted(v / 100f))));
        // Uses steps of 10 hundredths, so the multiplier moves between x1.00 and x3.00 in steps of
        // 0.10.
        styleGroup.addOption(slider(builder, "thunder_swell",
                "whitecap.option.thunder_swell", save, v -> cfg().thunderSwell = v / 100f,
                () -> hundredths(cfg().thunderSwell()), 200, new Range(100, 300, 10),
                v -> Component.literal("x%.2f".formatted(v / 100f))));
        // Kept in tenths of a second: slider 50..160 covers 5.0 to 16.0 s. The getter multiplies
        // by 10 and rounds, so 10.0f reads back as 100.
        styleGroup.addOption(slider(builder, "swell_period",
                "whitecap.option.swell_period", save, v -> cfg().swellPeriod = v / 10f,
                () -> Math.round(cfg().swellPeriod() * 10f), 100, new Range(50, 160, 5),
                v -> Component.literal("%.1f s".formatted(v / 10f))));
        // Whole degrees from 0 to 355 in steps of 5. The getter's "% 360" folds a stored 360 back
        // to 0 so it falls inside the range. The default of 25 shows "25° (toward SE)".
        styleGroup.addOption(slider(builder, "swell_direction",
                "whitecap.option.swell_direction", save, v -> cfg().swellDirection = v,
                () -> Math.round(cfg().swellDirection()) % 360, 25, new Range(0, 355, 5),
                v -> Component.literal(v + "\u00B0 " + compass(v))));
        // Uses PERCENT rather than OFF_PERCENT, so 0 shows "0%" and not "Off".
        styleGroup.addOption(slider(builder, "swell_spread",
                "whitecap.option.swell_spread", save, v -> cfg().swellSpread = v / 100f,
                () -> hundredths(cfg().swellSpread()), 50, new Range(0, 100, 5), PERCENT));
        styleGroup.addOption(slider(builder, "cross_swell",
                "whitecap.option.cross_swell", save, v -> cfg().crossSwell = v / 100f,
                () -> hundredths(cfg().crossSwell()), 45, new Range(0, 100, 5), OFF_PERCENT));
        styleGroup.addOption(slider(builder, "wind_sea",
                "whitecap.option.wind_sea", save, v -> cfg().windSea = v / 100f,
                () -> hundredths(cfg().windSea()), 40, new Range(0, 100, 5), OFF_PERCENT));
        styleGroup.addOption(slider(builder, "variety",
                "whitecap.option.variety", save, v -> cfg().variety = v / 100f,
                () -> hundredths(cfg().variety()), 60, new Range(0, 100, 5), OFF_PERCENT));
        // Its default of 0 starts at the low end of the range, so the slider first shows "Off".
        styleGroup.addOption(slider(builder, "whitecaps",
                "whitecap.option.whitecaps", save, v -> cfg().whitecaps = v / 100f,
                () -> hundredths(cfg().whitecaps()), 0, new Range(0, 100, 5), OFF_PERCENT));
        styleGroup.addOption(slider(builder, "sheet_opacity",
                "whitecap.option.sheet_opacity", save, v -> cfg().sheetOpacity = v / 100f,
                () -> hundredths(cfg().sheetOpacity()), 100, new Range(0, 100, 5),
                v -> Component.literal(v + "%")));
        // The range goes past 100, so up to 150% is stored as 1.5f.
        styleGroup.addOption(slider(builder, "fresnel_strength",
                "whitecap.option.fresnel_strength", save, v -> cfg().fresnelStrength = v / 100f,
                () -> hundredths(cfg().fresnelStrength()), 100, new Range(0, 150, 5),
                v -> Component.literal(v + "%")));
        styleGroup.addOption(slider(builder, "sun_glint",
                "whitecap.option.sun_glint", save, v -> cfg().sunGlint = v / 100f,
                () -> hundredths(cfg().sunGlint()), 100, new Range(0, 100, 5),
                v -> Component.literal(v == 0 ? "Off" : v + "%")));

        // ---- The Surf: the beach break's rhythm — sets rolling in at a regular clip. ----
        OptionGroupBuilder surfGroup = builder.createOptionGroup();
        // Up to 200%, which is stored as 2.0f.
        surfGroup.addOption(slider(builder, "surf_strength",
                "whitecap.option.surf_strength", save, v -> cfg().surfStrength = v / 100f,
                () -> hundredths(cfg().surfStrength()), 100, new Range(0, 200, 5),
                v -> Component.literal(v + "%")));
        // Tenths of a second from 40 to 180, which is 4.0 to 18.0 s. The default of 100 is 10.0 s.
        surfGroup.addOption(slider(builder, "surf_interval",
                "whitecap.option.surf_interval", save, v -> cfg().surfInterval = v / 10f,
                () -> Math.round(cfg().surfInterval() * 10f), 100, new Range(40, 180, 5),
                v -> Component.literal("%.1f s".formatted(v / 10f))));
        surfGroup.addOption(slider(builder, "surf_sets",
                "whitecap.option.surf_sets", save, v -> cfg().surfSets = v / 100f,
                () -> hundredths(cfg().surfSets()), 60, new Range(0, 100, 5), OFF_PERCENT));
        surfGroup.addOption(slider(builder, "surf_irregularity",
                "whitecap.option.surf_irregularity", save, v -> cfg().surfIrregularity = v / 100f,
                () -> hundredths(cfg().surfIrregularity()), 50, new Range(0, 100, 5), OFF_PERCENT));
        // Steps of 4, so the default of 92 is the 23rd step on a scale that still reaches 100.
        surfGroup.addOption(slider(builder, "foam_intensity",
                "whitecap.option.foam_intensity", save, v -> cfg().foamIntensity = v / 100f,
                () -> hundredths(cfg().foamIntensity()), 92, new Range(0, 100, 4),
                v -> Component.literal(v + "%")));

        // The group for water rendering, lighting, effects and sound.
        OptionGroupBuilder extrasGroup = builder.createOptionGroup();
        extrasGroup.addOption(bool(builder, "clear_water",
                "whitecap.option.clear_water", save, v -> cfg().clearWater = v, () -> cfg().clearWater, true));
        // The setter stores the int unscaled, and the getter rounds the float from waterClarity()
        // to the nearest block.
        extrasGroup.addOption(slider(builder, "water_clarity",
                "whitecap.option.water_clarity", save, v -> cfg().waterClarity = v,
                () -> Math.round(cfg().waterClarity()), 12, new Range(3, 40, 1),
                v -> Component.literal(v + " blocks")));
        // Steps of 10 from 0 to 200: 0 shows "Off" and stores 0f; 200 stores 2.0f.
        extrasGroup.addOption(slider(builder, "refraction",
                "whitecap.option.refraction", save, v -> cfg().refraction = v / 100f,
                () -> hundredths(cfg().refraction()), 100, new Range(0, 200, 10),
                v -> Component.literal(v == 0 ? "Off" : v + "%")));
        extrasGroup.addOption(bool(builder, "wave_light",
                "whitecap.option.wave_light", save, v -> cfg().waveLight = v, () -> cfg().waveLight, true));
        extrasGroup.addOption(bool(builder, "shore_foam",
                "whitecap.option.shore_foam", save, v -> cfg().shoreFoam = v, () -> cfg().shoreFoam, true));
        extrasGroup.addOption(bool(builder, "weather_effects",
                "whitecap.option.weather_effects", save, v -> cfg().weatherEffects = v, () -> cfg().weatherEffects, true));
        extrasGroup.addOption(bool(builder, "caustics",
                "whitecap.option.caustics", save, v -> cfg().caustics = v, () -> cfg().caustics, true));
        extrasGroup.addOption(slider(builder, "ocean_sounds",
                "whitecap.option.ocean_sounds", save, v -> cfg().oceanSounds = v / 100f,
                () -> hundredths(cfg().oceanSounds()), 100, new Range(0, 100, 5),
                v -> Component.literal(v == 0 ? "Off" : v + "%")));

        // ---- Riding the sea: vessels in Whitecap's own waves. ----
        OptionGroupBuilder boatGroup = builder.createOptionGroup();
        // Enum options are built here by hand because the helpers make only boolean and integer
        // options. Each constant's label key is its name in lowercase; Locale.ROOT keeps that key
        // the same under any system locale, so AUTO becomes "whitecap.boat_physics.auto".
        EnumOptionBuilder<WhitecapConfig.BoatPhysics> physics = builder.createEnumOption(
                id("boat_physics"), WhitecapConfig.BoatPhysics.class);
        physics.setName(Component.translatable("whitecap.option.boat_physics"));
        physics.setTooltip(Component.translatable("whitecap.option.boat_physics.tooltip"));
        physics.setElementNameProvider(v -> Component.translatable(
                "whitecap.boat_physics." + v.name().toLowerCase(Locale.ROOT)));
        // Reads and writes go through setBoatPhysics and boatPhysics() rather than a field.
        physics.setBinding(v -> cfg().setBoatPhysics(v), () -> cfg().boatPhysics());
        physics.setStorageHandler(save);
        physics.setDefaultValue(WhitecapConfig.BoatPhysics.AUTO);
        boatGroup.addOption(physics);
        boatGroup.addOption(slider(builder, "boat_tilt",
                "whitecap.option.boat_tilt", save, v -> cfg().boatTilt = v / 100f,
                () -> hundredths(cfg().boatTilt()), 100, new Range(0, 150, 5),
                v -> Component.literal(v == 0 ? "Off" : v + "%")));
        boatGroup.addOption(bool(builder, "entity_bobbing",
                "whitecap.option.entity_bobbing", save, v -> cfg().entityBobbing = v,
                () -> cfg().entityBobbing, true));
        // Of the toggles on this page, this is the only one whose default is false.
        boatGroup.addOption(bool(builder, "bob_other_players",
                "whitecap.option.bob_other_players", save, v -> cfg().bobOtherPlayers = v,
                () -> cfg().bobOtherPlayers, false));
        boatGroup.addOption(slider(builder, "surf_push",
                "whitecap.option.surf_push", save, v -> cfg().surfPush = v / 100f,
                () -> hundredths(cfg().surfPush()), 30, new Range(0, 100, 5),
                v -> Component.literal(v == 0 ? "Off" : v + "%")));
        boatGroup.addOption(bool(builder, "surf_spray",
                "whitecap.option.surf_spray", save, v -> cfg().surfSpray = v, () -> cfg().surfSpray, true));
        // Built the same way as the boat physics picker, with its own key prefix and DRY as the
        // default.
        EnumOptionBuilder<WhitecapConfig.ShipInteriors> interiors = builder.createEnumOption(
                id("ship_interiors"), WhitecapConfig.ShipInteriors.class);
        interiors.setName(Component.translatable("whitecap.option.ship_interiors"));
        interiors.setTooltip(Component.translatable("whitecap.option.ship_interiors.tooltip"));
        interiors.setElementNameProvider(v -> Component.translatable(
                "whitecap.ship_interiors." + v.name().toLowerCase(Locale.ROOT)));
        interiors.setBinding(v -> cfg().setShipInteriors(v), () -> cfg().shipInteriors());
        interiors.setStorageHandler(save);
        interiors.setDefaultValue(WhitecapConfig.ShipInteriors.DRY);
        boatGroup.addOption(interiors);

        // Everything goes on one page, and the groups are added in the order they were built.
        OptionPageBuilder ocean = builder.createOptionPage();
        ocean.setName(Component.translatable("whitecap.page.title"));
        ocean.addOptionGroup(base);
        ocean.addOptionGroup(styleGroup);
        ocean.addOptionGroup(surfGroup);
        ocean.addOptionGroup(extrasGroup);
        ocean.addOptionGroup(boatGroup);
        mod.addPage(ocean);
    }

    // ---- value formatters ----

    private static final ControlValueFormatter PERCENT = v -> Component.literal(v + "%");
    /**
     * Shows 0 as "Off" and any other value n as "n%".
     */
    private static final ControlValueFormatter OFF_PERCENT =
            v -> Component.literal(v == 0 ? "Off" : v + "%");
    private static final ControlValueFormatter MULTIPLIER =
            v -> Component.literal("x%.2f".formatted(v / 100f));
    /**
     * Eight 45° sectors: index 0 is E at 0°, and each step adds 45°, so S sits at 90° and N at
     * 270°.
     */
    private static final String[] COMPASS = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};

    /** The live direction dial reads as a compass heading - the angle alone means nothing. */
    private static String compass(int degrees) {
        // Divides by 45 and rounds to the nearest sector. floorMod wraps the result into 0..7, so
        // 340 gives round(7.56)=8, which wraps to 0 and shows E. 200 gives round(4.44)=4, which
        // shows W.
        return "(toward " + COMPASS[Math.floorMod(Math.round(degrees / 45f), 8)] + ")";
    }

    /**
     * Fetches the config anew on each call. Every lambda above goes through it when it runs, not
     * when it is built.
     */
    private static WhitecapConfig cfg() {
        return WhitecapConfig.get();
    }

    /**
     * Rounds instead of truncating, because a float such as 0.3f times 100 may not come out as
     * exactly 30. Rounding keeps the slider on the stored value.
     */
    private static int hundredths(float value) {
        return Math.round(value * 100f);
    }

    // ---------------------------------------------------------------------------
    // builder helpers — keep the option list above readable
    // ---------------------------------------------------------------------------

    private static BooleanOptionBuilder bool(ConfigBuilder builder, String id, String key,
                                             StorageEventHandler save, Consumer<Boolean> setter,
                                             Supplier<Boolean> getter, boolean def) {
        // Uses the key as the name and key + ".tooltip" as the tooltip; the short id gets the
        // whitecap namespace from id().
        BooleanOptionBuilder b = builder.createBooleanOption(id(id));
        b.setName(Component.translatable(key));
        b.setTooltip(Component.translatable(key + ".tooltip"));
        b.setBinding(setter, getter);
        b.setStorageHandler(save);
        b.setDefaultValue(def);
        return b;
    }

    /**
     * The setter and getter work in slider units, so any scaling to or from the stored float has
     * to happen in the lambdas the caller passes in. The range, the formatter and the default are
     * all in those same units.
     */
    private static IntegerOptionBuilder slider(ConfigBuilder builder, String id, String key,
                                               StorageEventHandler save, Consumer<Integer> setter,
                                               Supplier<Integer> getter, int def, Range range,
                                               ControlValueFormatter format) {
        IntegerOptionBuilder b = builder.createIntegerOption(id(id));
        b.setName(Component.translatable(key));
        b.setTooltip(Component.translatable(key + ".tooltip"));
        b.setBinding(setter, getter);
        b.setRange(range);
        b.setValueFormatter(format);
        b.setStorageHandler(save);
        b.setDefaultValue(def);
        return b;
    }

    /**
     * ResourceLocation.parse accepts only valid resource characters, which is why every term
     * passed in here is lowercase with underscores.
     */
    private static ResourceLocation id(String term) {
        return ResourceLocation.parse("whitecap:" + term);
    }
}
