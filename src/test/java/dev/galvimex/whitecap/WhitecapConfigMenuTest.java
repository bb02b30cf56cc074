/*
 * Checks that the settings page Sodium builds for Whitecap matches WhitecapConfig, and that edits
 * made through it reach both the live config and config/whitecap.json. Each test gets the page
 * from ConfigManager.registerConfigsLate, sets options through their bindings, and reads back
 * WhitecapConfig.get() or the saved file. All tests share the one WhitecapConfig instance and
 * config file, so the after-each step rewrites the client config and reloads it; without it, a
 * value one test sets would carry into the next.
 */
package dev.galvimex.whitecap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.option.Range;
import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J22: Sodium's video-settings page for Whitecap, found through neoforge.mods.toml and built as Sodium would. */
class WhitecapConfigMenuTest {

    @AfterEach
    void restore() throws Exception {
        // Runs after every test, even a failed one, because each test writes its own file or sets
        // options that save straight to disk.
        TestGame.config("whitecap.json", TestGame.CLIENT_CONFIG);
        WhitecapConfig.reload();
    }

    private static ModOptions page() {
        // Exactly one mod may register a page, so the first entry is Whitecap's; a second
        // registered mod fails here rather than letting the wrong page be read.
        List<ModOptions> mods = ConfigManager.registerConfigsLate();
        assertEquals(1, mods.size());
        return mods.get(0);
    }

    @Test
    void sodiumBuildsThePageAndAnOptionSetThroughItsBindingIsLiveAndSaved() throws Exception {
        ModOptions mod = page();
        assertEquals(List.of("whitecap", "Whitecap", "1.0.0"), List.of(mod.id(), mod.name(), mod.version()));
        assertEquals("Whitecap", mod.pages().get(0).name().getString());
        // Option counts per group, in page order, 45 in all: adding, removing or moving an option
        // changes this list.
        assertEquals(List.of(11, 14, 5, 8, 7), mod.pages().get(0).groups().stream().map(g -> g.options().size()).toList());

        Option<Integer> swell = mod.option(ResourceLocation.parse("whitecap:swell_height"));
        // Integer sliders hold hundredths of the float field: 150 sets swellHeight to 1.5, and the
        // label formats it with two decimals as blocks.
        swell.setValue(150);
        assertEquals(1.5f, WhitecapConfig.get().swellHeight);
        assertEquals("1.50 blocks", swell.formatValue().getString());
        // setValue alone writes the file; no separate save call is made here.
        assertTrue(Files.readString(TestGame.GAME_DIR.resolve("config/whitecap.json")).contains("\"swellHeight\": 1.5"));
    }

    @Test
    void afterReloadThePageEditsTheRereadConfigAndSavingKeepsTheFilesValues() throws Exception {
        ModOptions mod = page();
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            WhitecapConfig old = WhitecapConfig.get();
            // The file holds only surfStrength 1.5, so after the reload a binding that still read
            // the instance captured when the page was built would show the old value.
            Path file = TestGame.config("whitecap.json", "{\"configVersion\": 2, \"surfStrength\": 1.5}");
            TestGame.command("whitecap reload");
            assertNotSame(old, WhitecapConfig.get());
            // The 1.5 reread from the file comes back through the slider as 150.
            assertEquals(150, mod.option(ResourceLocation.parse("whitecap:surf_strength")).getValue());

            // Setting an option after the reload saves the reread config, so the file keeps the
            // surfStrength 1.5 it was given alongside the new boatTilt 0.5.
            mod.<Integer>option(ResourceLocation.parse("whitecap:boat_tilt")).setValue(50);
            assertEquals(0.5f, WhitecapConfig.get().boatTilt);
            String saved = Files.readString(file);
            assertTrue(saved.contains("\"boatTilt\": 0.5") && saved.contains("\"surfStrength\": 1.5"), saved);
        } finally {
            TestGame.quit(server);
        }
    }

    /** Sodium's reset puts an option to its default, and a control shows back what it set: each option's binding must agree with the config. */
    @Test
    @SuppressWarnings("unchecked")
    void everyDefaultIsTheConfigsOwnAndEveryOptionReadsBackWhatItSet() throws Exception {
        // A file holding only the version: every field takes its default, which each option's
        // defaultValue must then equal.
        TestGame.config("whitecap.json", "{\"configVersion\": 2}");
        WhitecapConfig.reload();
        for (OptionGroup group : page().pages().get(0).groups()) for (Option<?> option : group.options()) {
            assertEquals(option.defaultValue(), option.getValue(), option.id() + " default");
            Range range = option.range();
            // Values tried per option: a ranged option's min, max and default; an enum option's
            // every constant; any other option is treated as a boolean and set to true, then
            // false.
            List<Object> values = range != null ? List.of(range.min(), range.max(), option.defaultValue())
                    : option.defaultValue() instanceof Enum<?> e ? List.of(e.getDeclaringClass().getEnumConstants()) : List.of(true, false);
            // The default must lie on a slider step counted from min, e.g. min 0, step 5 and
            // default 25 leave remainder 0; the cast assumes every ranged option holds an Integer.
            if (range != null) assertEquals(0, ((Integer) option.defaultValue() - range.min()) % range.step(), option.id() + " default off the steps");
            for (Object value : values) {
                ((Option<Object>) option).setValue(value);
                assertEquals(value, option.getValue(), option.id() + " set to " + value);
            }
        }
    }
}
