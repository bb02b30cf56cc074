package dev.galvimex.whitecap.compat.wakes;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Wakes Reforged's classes, read off its jar before anything is mixed into
 * them: which decal hook fits its renderer, and whether the spawner and
 * splash hooks fit theirs. Each answer decides whether its mixins apply.
 */
final class ReforgedShape {

    /**
     * Internal name with slashes, as ASM reports owners; the single-s spelling matches the game's
     * class.
     */
    private static final String TESSELATOR = "com/mojang/blaze3d/vertex/Tesselator";

    /** Descriptor of the drawing {@code render} method to the hook that fits it. */
    private static final Map<String, String> FAMILIES = Map.of(
            "(Lorg/joml/Matrix4f;Lnet/minecraft/client/Camera;Lcom/leclowndu93150/wakes/simulation/Brick;Lnet/minecraft/world/level/Level;F)V",
            "Reforged14Mixin",

            "(Lorg/joml/Matrix4f;Lnet/minecraft/client/Camera;Lcom/leclowndu93150/wakes/simulation/Brick;Lcom/leclowndu93150/wakes/render/WakeTexture;Lnet/minecraft/world/level/Level;F)V",
            "Reforged13Mixin",

            "(Lorg/joml/Matrix4f;Lnet/minecraft/client/Camera;Lcom/leclowndu93150/wakes/simulation/Brick;Lcom/leclowndu93150/wakes/render/WakeTexture;)V",
            "Reforged10Mixin"
    );

    /** Each hook to the releases whose renderer it fits, for the log. */
    static final Map<String, String> RELEASES = Map.of(
            "Reforged14Mixin", "1.4",
            "Reforged13Mixin", "1.3",
            "Reforged10Mixin", "1.0-1.2");

    private ReforgedShape() {
    }

    /**
     * The hook that fits this renderer, or {@code null}: a renderer of
     * another shape, or a brick without the fields the hooks read.
     */
    @Nullable
    static String hookFor(byte[] renderer, @Nullable byte[] brick) {
        // Only the drawing render method's descriptor selects a family; an unknown descriptor
        // leaves no hook.
        String render = drawingRender(renderer);
        String hook = render == null ? null : FAMILIES.get(render);
        // Both a known renderer and a fitting brick are needed; either alone arms nothing.
        return hook != null && brickFits(brick) ? hook : null;
    }

    /** Whether the spawner's {@code onFluidSurface} and the utils' {@code getFluidLevel} have the shape the spawner hooks need. */
    static boolean spawnerFits(@Nullable byte[] spawner, @Nullable byte[] utils) {
        if (spawner == null || utils == null) return false;
        boolean surface = false;
        boolean level = false;
        for (MethodNode m : parse(spawner).methods) {
            // The hook expects a private instance method with exactly this descriptor; a
            // same-named method of another shape does not count.
            surface |= m.name.equals("onFluidSurface") && m.desc.equals("()Z")
                    && (m.access & Opcodes.ACC_PRIVATE) != 0 && (m.access & Opcodes.ACC_STATIC) == 0;
        }
        for (MethodNode m : parse(utils).methods) {
            // Must be public static with this exact descriptor; any other shape leaves the spawner
            // hooks off.
            level |= m.name.equals("getFluidLevel")
                    && m.desc.equals("(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;)F")
                    && (m.access & Opcodes.ACC_PUBLIC) != 0 && (m.access & Opcodes.ACC_STATIC) != 0;
        }
        return surface && level;
    }

    /**
     * Whether the splash hooks fit: {@code SplashPlaneParticle} has a public
     * instance {@code translateMatrix}, and the cloud particle extends
     * {@code TextureSheetParticle} without its own {@code renderRotatedQuad}.
     */
    static boolean splashFits(@Nullable byte[] splashPlane, @Nullable byte[] cloud) {
        if (splashPlane == null || cloud == null) return false;
        boolean translate = false;
        for (MethodNode m : parse(splashPlane).methods) {
            translate |= m.name.equals("translateMatrix")
                    && m.desc.equals("(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;Lcom/mojang/blaze3d/vertex/PoseStack;)V")
                    && (m.access & Opcodes.ACC_PUBLIC) != 0 && (m.access & Opcodes.ACC_STATIC) == 0;
        }
        ClassNode puff = parse(cloud);
        // The cloud hook relies on the inherited renderRotatedQuad; an override in the particle
        // itself disqualifies it.
        boolean inherits = puff.superName.equals("net/minecraft/client/particle/TextureSheetParticle")
                && puff.methods.stream().noneMatch(m -> m.name.equals("renderRotatedQuad"));
        return translate && inherits;
    }

    /**
     * The descriptor of the static {@code render} method that gets the
     * tesselator exactly once, or {@code null}.
     */
    @Nullable
    private static String drawingRender(byte[] bytes) {
        for (MethodNode m : parse(bytes).methods) {
            // Only static render methods are considered; the first with one Tesselator.getInstance
            // call wins.
            if (m.name.equals("render") && (m.access & Opcodes.ACC_STATIC) != 0) {
                int calls = 0;
                for (var insn : m.instructions) {
                    if (insn instanceof MethodInsnNode call
                            && call.owner.equals(TESSELATOR) && call.name.equals("getInstance")) {
                        calls++;
                    }
                }
                // Zero calls means it does not draw, and two or more mean a shape the hooks do not
                // target.
                if (calls == 1) return m.desc;
            }
        }
        return null;
    }

    /** Whether the brick has the public instance fields {@code pos} (Vec3) and {@code dim} (int) the hooks read. */
    private static boolean brickFits(@Nullable byte[] bytes) {
        if (bytes == null) return false;
        boolean pos = false;
        boolean dim = false;
        for (FieldNode f : parse(bytes).fields) {
            if ((f.access & Opcodes.ACC_PUBLIC) != 0 && (f.access & Opcodes.ACC_STATIC) == 0) {
                pos |= f.name.equals("pos") && f.desc.equals("Lnet/minecraft/world/phys/Vec3;");
                dim |= f.name.equals("dim") && f.desc.equals("I");
            }
        }
        return pos && dim;
    }

    private static ClassNode parse(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Debug info and frames are skipped; only names, descriptors, access flags and
        // instructions are read.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }
}
