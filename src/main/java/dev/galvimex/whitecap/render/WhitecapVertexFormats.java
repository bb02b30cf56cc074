package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * The vertex layouts of the sheet. Element names are the shader's attribute names
 * ({@code whitecap_sheet.json}).
 */
public final class WhitecapVertexFormats {
    /**
     * Holds constants only. The add order in WAVE fixes the byte layout, so TileBuilder must write
     * each corner's elements in that same order, and an element's name must stay its shader
     * attribute's name.
     */
    private WhitecapVertexFormats() {}

    /**
     * One sheet corner, as {@link TileBuilder} writes it (32 bytes):
     * <ul>
     *   <li>{@code Position}: tile-local x and z (0..16), surface height y.</li>
     *   <li>{@code Color}: the water tint (rgb) and the surf energy (alpha).</li>
     *   <li>{@code UV0}: shore distance D and water depth (floats).</li>
     *   <li>{@code UV1}: amplitude ×4096, or the current code; and the corner flags (shorts).</li>
     *   <li>{@code UV2}: block and sky light (shorts).</li>
     * </ul>
     */
    public static final VertexFormat WAVE = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .build();
}
