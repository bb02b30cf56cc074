package dev.galvimex.whitecap.example;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import dev.galvimex.whitecap.field.ColumnChunk;
import dev.galvimex.whitecap.field.Currents;
import dev.galvimex.whitecap.field.WhitecapField;
import dev.galvimex.whitecap.render.WaveSurface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;

/**
 * Streams Reflowing's currents: with the mod listed as loaded and {@code streamCurrents} on, Whitecap's scan stores the
 * flow of each source-water column. After the field's first scan of the stream's chunk, this shows the columns it stored
 * with a current and the directions their codes stand for; then, over a few seconds, how far the sheet rises and falls in
 * the sea at the stream's mouth, where the waves are calmed, against the same shore 16 blocks along it.
 */
final class StreamsRun {
    /**
     * Ticks the sheet is sampled over, one sample at each of the two points per tick.
     */
    private static final int TICKS = 100;
    private static final String[] POINTS = {"east", "south-east", "south", "south-west", "west", "north-west", "north", "north-east"};

    private StreamsRun() {}

    static void run(MinecraftServer server, Minecraft mc) throws InterruptedException {
        ClientLevel level = mc.level;
        // Chunk coordinates by arithmetic shift, which floors: MOUTH_X 8 gives chunk 0, STREAM_Z
        // -40 gives chunk -3.
        int cx = World.MOUTH_X >> 4, cz = World.STREAM_Z >> 4;
        // Null while the chunk is not loaded, NOT_LIT (no columns stored) while its light has not arrived.
        Client.tickUntil(server, mc, () -> WhitecapField.INSTANCE.chunk(level, cx, cz) != null
                && WhitecapField.INSTANCE.chunk(level, cx, cz) != ColumnChunk.NOT_LIT);
        ColumnChunk chunk = WhitecapField.INSTANCE.chunk(level, cx, cz);
        Map<String, Integer> directions = new TreeMap<>();
        int columns = 0;
        // Code 0 is a column without a current; the rest are counted per direction, and the
        // TreeMap keeps the printed keys in order.
        for (byte code : chunk.current) if (code != 0) { directions.merge(direction(code), 1, Integer::sum); columns++; }
        if (columns == 0) {
            System.out.println("streams: no column of the stream's chunk (" + cx + ", " + cz + ") carries a current"
                    + (Currents.ACTIVE ? " (streamCurrents is off)" : " (add -Dwhitecap.example.mods=streamsreflowing)"));
            return;
        }
        System.out.println("streams: the field stored " + columns + " columns of the stream's chunk (" + cx + ", " + cz
                + ") with a current, by code: " + directions);
        // x is 3.5, out in the sea west of the mouth; mouth is z -40.5, the middle of row -41;
        // along is z -24.5, outside the stream's rows.
        double x = World.MOUTH_X - 4.5, mouth = World.STREAM_Z - 0.5, along = mouth + 16;
        // Waits until the sheet has a height at both points; NaN means none there yet.
        Client.tickUntil(server, mc, () -> !Float.isNaN(WaveSurface.surfaceY(level, 0.5F, x, mouth))
                && !Float.isNaN(WaveSurface.surfaceY(level, 0.5F, x, along)));
        // Each pair is {lowest, highest}, started inverted so the first sample sets both.
        float[] atMouth = {Float.MAX_VALUE, -Float.MAX_VALUE}, alongShore = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int t = 0; t < TICKS; t++) {
            Client.tick(server, mc);
            track(atMouth, WaveSurface.surfaceY(level, 0.5F, x, mouth));
            track(alongShore, WaveSurface.surfaceY(level, 0.5F, x, along));
        }
        System.out.println(String.format(Locale.ROOT,
                "streams: over %d ticks the sheet at the stream's mouth (%.1f, %.1f) rose and fell %.3f (%.3f to %.3f); on the same shore 16 blocks along (%.1f, %.1f) %.3f (%.3f to %.3f)",
                TICKS, x, mouth, atMouth[1] - atMouth[0], atMouth[0], atMouth[1], x, along, alongShore[1] - alongShore[0], alongShore[0], alongShore[1]));
    }

    private static void track(float[] range, float y) {
        range[0] = Math.min(range[0], y);
        range[1] = Math.max(range[1], y);
    }

    /** What a current's code stands for: its angle, from east (+x) round toward south (+z), and the nearest compass point. */
    private static String direction(byte code) {
        // Codes 1 to 255 span the full turn: code 1 is 0° (east), 65 is about 90.4° (south), and
        // 255 is about 358.6°, which rounds to 8 and wraps to east through the % 8.
        double degrees = ((code & 0xff) - 1) / 255.0 * 360;
        return String.format(Locale.ROOT, "%d (%.0f°, %s)", code & 0xff, degrees, POINTS[(int) Math.round(degrees / 45) % 8]);
    }
}
