/*
 * Exercises Whitecap's page in Sodium's video settings and its tie to the config file. The text of
 * config/whitecap.json is kept at the start. Every mod Sodium lists is printed with its pages,
 * groups and option values, and only Whitecap's options are then set, through their bindings,
 * around a hand edit of the file and a /whitecap reload. At the end the kept text is written back
 * and the config reloaded, so the live config matches the restored file.
 */
package dev.galvimex.whitecap.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.whitecap.WhitecapConfig;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.OptionPage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ClientCommandHandler;

/**
 * J22: Sodium's video settings build Whitecap's page from its config entry point (named in neoforge.mods.toml);
 * the page's pages, groups and options with their values; an option set through its binding changes the live
 * config and config/whitecap.json; after /whitecap reload the page edits the re-read config. The config file is
 * put back as it was at the end.
 */
final class SodiumPage {
    private SodiumPage() {}

    static void run(MinecraftServer server, Minecraft mc) throws IOException {
        if (!ModList.get().isLoaded("sodium")) {
            System.out.println("J22: Sodium is not loaded (add -Dwhitecap.example.mods=sodium)");
            return;
        }
        Path file = FMLPaths.CONFIGDIR.get().resolve("whitecap.json");
        // Throws when the file does not exist; the text kept here is written back at the end.
        String before = Files.readString(file);
        for (ModOptions mod : ConfigManager.registerConfigsLate()) {
            System.out.println("J22: Sodium's video settings list " + mod.name() + " " + mod.version() + " (icon " + mod.icon() + ")");
            for (OptionPage page : mod.pages()) {
                System.out.println("  page \"" + page.name().getString() + "\", " + page.groups().size() + " groups:");
                for (OptionGroup group : page.groups()) {
                    // One line per group, each option as its name and formatted value, joined by "
                    // | ".
                    System.out.println("    " + group.options().stream()
                            .map(o -> o.name().getString() + " " + o.formatValue().getString()).collect(Collectors.joining(" | ")));
                }
            }
            if (!mod.id().equals("whitecap")) continue;

            Option<Integer> swell = mod.option(ResourceLocation.parse("whitecap:swell_height"));
            // Set through the option's binding; the print then reads the live config and the file
            // separately to show that both changed.
            swell.setValue(150);
            System.out.println(String.format(Locale.ROOT, "  set \"%s\" to 150 through its binding: shows %s; live swellHeight %.2f; config/whitecap.json swellHeight %s",
                    swell.name().getString(), swell.formatValue().getString(), WhitecapConfig.get().swellHeight, saved(file, "swellHeight")));

            // The player edits the file by hand, then re-reads it with the client command.
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Changes only surfStrength in the parsed file and writes it back as compact JSON; the
            // whole text is restored at the end.
            json.addProperty("surfStrength", 1.5);
            Files.writeString(file, json.toString());
            System.out.println("  config/whitecap.json edited by hand: surfStrength 1.5");
            // The object before the reload, compared by identity afterwards to show whether the
            // reload replaced it.
            WhitecapConfig old = WhitecapConfig.get();
            System.out.println("> /whitecap reload");
            // The command text goes without its slash, as Host passes it.
            ClientCommandHandler.runCommand("whitecap reload");
            // Looked up after the reload, so their values show the re-read config.
            Option<Integer> surf = mod.option(ResourceLocation.parse("whitecap:surf_strength"));
            Option<Integer> tilt = mod.option(ResourceLocation.parse("whitecap:boat_tilt"));
            tilt.setValue(50);
            System.out.println(String.format(Locale.ROOT, "  the page now shows \"%s\" %s; set \"%s\" to 50: live boatTilt %.2f (%s config object), surfStrength %.2f;"
                            + " config/whitecap.json boatTilt %s, surfStrength %s",
                    surf.name().getString(), surf.formatValue().getString(), tilt.name().getString(), WhitecapConfig.get().boatTilt,
                    WhitecapConfig.get() == old ? "the old" : "the re-read", WhitecapConfig.get().surfStrength,
                    saved(file, "boatTilt"), saved(file, "surfStrength")));
        }
        // Puts the file's text back and reloads, so the edits made here last neither on disk nor
        // in the live config.
        Files.writeString(file, before);
        WhitecapConfig.reload();
    }

    /**
     * Reads the file fresh on each call and returns the key's value as JSON text, so 1.5 prints as
     * 1.5 and a string keeps its quotes; a key missing from the file makes get return null and
     * toString throw.
     */
    private static String saved(Path file, String key) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get(key).toString();
    }
}
