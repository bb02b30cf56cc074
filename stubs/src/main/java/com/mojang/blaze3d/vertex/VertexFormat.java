// Stand-in for Minecraft 1.21.1's VertexFormat (not served by any registry here): only what Whitecap calls.
// The element layout is real (names, offsets, vertex size); there is no GL buffer state to set up.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class VertexFormat {
    public static final int UNKNOWN_ELEMENT = -1;

    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int vertexSize;
    private final int elementsMask;
    private final int[] offsetsByElement = new int[VertexFormatElement.MAX_COUNT];

    VertexFormat(List<VertexFormatElement> elements, List<String> names, List<Integer> offsets, int vertexSize) {
        this.elements = Collections.unmodifiableList(elements);
        this.names = Collections.unmodifiableList(names);
        this.vertexSize = vertexSize;
        int mask = 0;
        Arrays.fill(offsetsByElement, UNKNOWN_ELEMENT);
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement e = elements.get(i);
            mask |= e.mask();
            offsetsByElement[e.id()] = offsets.get(i);
        }
        this.elementsMask = mask;
    }

    public static Builder builder() { return new Builder(); }

    public List<VertexFormatElement> getElements() { return elements; }
    public List<String> getElementAttributeNames() { return names; }
    public int getVertexSize() { return vertexSize; }
    public int getElementsMask() { return elementsMask; }
    public boolean contains(VertexFormatElement element) { return (elementsMask & element.mask()) != 0; }
    public int[] getOffsetsByElement() { return offsetsByElement.clone(); }

    @Nullable
    public String getElementName(VertexFormatElement element) {
        int i = elements.indexOf(element);
        return i < 0 ? null : names.get(i);
    }

    @Override
    public String toString() { return "VertexFormat" + names; }

    @Override
    public boolean equals(Object o) {
        return o instanceof VertexFormat f && f.elementsMask == elementsMask && f.vertexSize == vertexSize
                && f.names.equals(names);
    }

    @Override
    public int hashCode() { return elementsMask * 31 + names.hashCode(); }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int offset;

        Builder() {}

        public Builder add(String name, VertexFormatElement element) {
            if (elements.contains(element)) throw new IllegalStateException("Element " + element + " is already in the format");
            if (names.contains(name)) throw new IllegalStateException("Duplicate attribute name: " + name);
            elements.add(element);
            names.add(name);
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() { return new VertexFormat(elements, names, offsets, offset); }
    }

    public enum IndexType {
        SHORT(2), INT(4);

        /**
         * Ignores the byte count; Minecraft's IndexType keeps it, and a GL type, as public fields.
         */
        IndexType(int bytes) {}

        public static IndexType least(int indexCount) { return (indexCount & -65536) != 0 ? INT : SHORT; }
    }

    public enum Mode {
        LINES(4, 2, 2, false),
        LINE_STRIP(5, 2, 1, true),
        DEBUG_LINES(1, 2, 2, false),
        DEBUG_LINE_STRIP(3, 2, 1, true),
        TRIANGLES(4, 3, 3, false),
        TRIANGLE_STRIP(5, 3, 1, true),
        TRIANGLE_FAN(6, 3, 1, true),
        QUADS(4, 4, 4, false);

        public final int asGLMode;
        public final boolean connectedPrimitives;

        /**
         * Drops primitiveLength and primitiveStride; Minecraft's Mode keeps both as public fields
         * beside asGLMode and connectedPrimitives.
         */
        Mode(int asGLMode, int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.asGLMode = asGLMode;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }
}
