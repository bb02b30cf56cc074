// Stand-in for Iris's ImageHolder (not served by any registry here): only what Whitecap's hooks name, written from them.
package net.irisshaders.iris.gl.image;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/** The images (load/store textures) a program binds, by name. */
public class ImageHolder {
    private final Map<String, IntSupplier> images = new LinkedHashMap<>();

    public void addTextureImage(IntSupplier texture, String name) { images.put(name, texture); }

    public Map<String, IntSupplier> images() { return Map.copyOf(images); }
}
