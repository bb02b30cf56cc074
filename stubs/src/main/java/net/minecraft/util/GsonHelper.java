// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.util;

import java.io.Reader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class GsonHelper {
    private GsonHelper() {}

    public static JsonObject parse(Reader reader) { return JsonParser.parseReader(reader).getAsJsonObject(); }
}
