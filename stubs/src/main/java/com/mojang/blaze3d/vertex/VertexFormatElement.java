// Stand-in for Minecraft 1.21.1's VertexFormatElement (not served by any registry here): only what Whitecap calls.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    public static final int MAX_COUNT = 32;
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[MAX_COUNT];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);

    /**
     * Checks only the id range; Minecraft also rejects a nonzero index unless the usage is UV.
     */
    public VertexFormatElement {
        if (id < 0 || id >= MAX_COUNT) throw new IllegalArgumentException("Element ID must be in range [0; " + MAX_COUNT + ")");
    }

    public static VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        VertexFormatElement e = new VertexFormatElement(id, index, type, usage, count);
        if (BY_ID[id] != null) throw new IllegalArgumentException("Duplicate element registration for: " + id);
        BY_ID[id] = e;
        return e;
    }

    public int mask() { return 1 << id; }
    public int byteSize() { return type.size() * count; }

    @Override
    public String toString() { return count + "," + usage + "," + type + " (" + id + ")"; }

    public enum Type {
        FLOAT(4, "Float"), UBYTE(1, "Unsigned Byte"), BYTE(1, "Byte"), USHORT(2, "Unsigned Short"),
        SHORT(2, "Short"), UINT(4, "Unsigned Int"), INT(4, "Int");

        private final int size;
        private final String name;

        Type(int size, String name) { this.size = size; this.name = name; }

        public int size() { return size; }

        @Override public String toString() { return name; }
    }

    public enum Usage { POSITION, NORMAL, COLOR, UV, GENERIC }
}
