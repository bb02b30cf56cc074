package dev.galvimex.whitecap.compat.wakes;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks that the installed Wakes classes have the shape Whitecap's bindings depend on: the
 * methods and fields it hooks or reads, with the expected descriptors and access flags.
 */
final class GobyShape {

    private GobyShape() {}

    private static final String BRICK = "Lcom/goby56/wakes/simulation/Brick;";
    private static final String TEXTURE = "Lcom/goby56/wakes/render/WakeTexture;";
    // Regex for any object type descriptor.
    private static final String ANY = "L[^;]+;";

    /**
     * True when the renderer has exactly one {@code render} method, an instance method taking a
     * matrix, a camera, a brick and a texture that calls {@code Tesselator.getInstance}, and the
     * brick class has the fields {@link WakeDecals} reads.
     */
    static boolean renderFits(@Nullable byte[] renderer, @Nullable byte[] brick) {
        if (renderer == null || !brickFits(brick)) return false;
        int renders = 0;
        boolean fits = false;
        for (MethodNode m : parse(renderer).methods) {
            if (!m.name.equals("render")) continue;
            ++renders;
            // Static or differently shaped render methods still count toward the total but never
            // set fits.
            if ((m.access & Opcodes.ACC_STATIC) != 0 || !m.desc.matches("\\(Lorg/joml/Matrix4f;" + ANY + BRICK + TEXTURE + "\\)V")) {
                continue;
            }
            for (AbstractInsnNode insn : m.instructions) {
                // Any Tesselator.getInstance call anywhere in the method is enough; the mixin
                // targets the first one.
                if (insn instanceof MethodInsnNode call && isTesselatorGetInstance(call)) fits = true;
            }
        }
        // A second render overload makes the match ambiguous, so more than one method named render
        // fails even when one of them fits.
        return fits && renders == 1;
    }

    // Accepts both the Mojang-mapped and the intermediary name of Tesselator.getInstance.
    private static boolean isTesselatorGetInstance(MethodInsnNode call) {
        // The mixin's target is written in intermediary form, while a class built against Mojang
        // names would show the other pair.
        return (call.owner.equals("com/mojang/blaze3d/vertex/Tesselator") && call.name.equals("getInstance"))
                || (call.owner.equals("net/minecraft/class_289") && call.name.equals("method_1348"));
    }

    /**
     * True when the spawner has a private instance {@code onFluidSurface()Z} and the utility class
     * has a public static {@code getFluidLevel} taking two objects and returning a float.
     */
    static boolean spawnerFits(@Nullable byte[] spawner, @Nullable byte[] utils) {
        if (spawner == null || utils == null) return false;
        boolean surface = false;
        boolean level = false;
        for (MethodNode m : parse(spawner).methods) {
            // Flags accumulate across all methods, so one matching overload is enough for each
            // check.
            surface |= m.name.equals("onFluidSurface") && m.desc.equals("()Z")
                    && (m.access & Opcodes.ACC_PRIVATE) != 0 && (m.access & Opcodes.ACC_STATIC) == 0;
        }
        for (MethodNode m : parse(utils).methods) {
            level |= m.name.equals("getFluidLevel") && m.desc.matches("\\(L[^;]+;L[^;]+;\\)F")
                    && (m.access & Opcodes.ACC_PUBLIC) != 0 && (m.access & Opcodes.ACC_STATIC) != 0;
        }
        return surface && level;
    }

    /**
     * True when the splash plane has exactly one {@code translateMatrix}, a public instance method
     * taking a {@code WorldRenderContext} and one object, a {@code getPos()} returning an object,
     * and the cloud class declares none of the given method names.
     */
    static boolean splashFits(@Nullable byte[] splashPlane, @Nullable byte[] cloud, String... inherited) {
        if (splashPlane == null || cloud == null) return false;
        int translates = 0;
        boolean translate = false;
        boolean pos = false;
        for (MethodNode m : parse(splashPlane).methods) {
            // Every translateMatrix counts, even one with the wrong shape, so only a single,
            // fitting overload passes.
            if (m.name.equals("translateMatrix")) {
                ++translates;
                translate |= m.desc.matches("\\(Lnet/fabricmc/fabric/api/client/rendering/v1/WorldRenderContext;"
                        + ANY + "\\)V") && (m.access & Opcodes.ACC_PUBLIC) != 0
                        && (m.access & Opcodes.ACC_STATIC) == 0;
            }
            pos |= m.name.equals("getPos") && m.desc.matches("\\(\\)" + ANY);
        }
        // An empty inherited list always passes; a cloud method with any listed name fails,
        // whatever its descriptor.
        boolean inherits = parse(cloud).methods.stream()
                .noneMatch(method -> Arrays.asList(inherited).contains(method.name));
        return translate && translates == 1 && pos && inherits;
    }

    // The brick must have public instance fields pos (an object) and dim (an int).
    private static boolean brickFits(@Nullable byte[] bytes) {
        if (bytes == null) return false;
        boolean pos = false;
        boolean dim = false;
        for (FieldNode f : parse(bytes).fields) {
            // Static or non-public fields are skipped, so a same-named field of the wrong kind
            // cannot satisfy the check.
            if ((f.access & Opcodes.ACC_PUBLIC) == 0 || (f.access & Opcodes.ACC_STATIC) != 0) continue;
            pos |= f.name.equals("pos") && f.desc.matches(ANY);
            dim |= f.name.equals("dim") && f.desc.equals("I");
        }
        return pos && dim;
    }

    private static ClassNode parse(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Only member names, descriptors, flags and call instructions are read, so debug info and
        // stack frames are skipped.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }
}
