package dev.galvimex.whitecap.compat.oculus;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Whether Oculus is built the way Whitecap's mixins into it were written against.
 *
 * The jar's own class bytes are read, so the shape is known before any mixin is let loose.
 */
final class OculusShape {

    static final String PIPELINE = "net/irisshaders/iris/pipeline/SodiumTerrainPipeline.class";
    static final String BUILDER = "net/irisshaders/iris/gl/program/ProgramSamplers$Builder.class";
    static final String HOLDER = "net/irisshaders/iris/gl/sampler/SamplerHolder.class";
    static final String SHADER = "net/irisshaders/iris/compat/sodium/impl/shader_overrides/IrisChunkShaderInterface.class";

    /** The shader sources the pipeline holds, one field per program stage. */
    private static final List<String> SOURCES = List.of(
        "terrainSolidVertex", "terrainSolidGeometry", "terrainSolidTessControl", "terrainSolidTessEval", "terrainSolidFragment",
        "translucentVertex", "translucentGeometry", "translucentTessControl", "translucentTessEval", "translucentFragment",
        "shadowVertex", "shadowGeometry", "shadowTessControl", "shadowTessEval", "shadowFragment", "shadowCutoutFragment");

    private OculusShape() {
    }

    /**
     * What is wrong with it, or null when it is as expected.
     *
     * Matched on field and method names and descriptors.
     */
    @Nullable
    static String misfit(@Nullable byte[] pipeline, @Nullable byte[] builder, @Nullable byte[] holder,
        @Nullable byte[] shader) {
        // Any missing class fails the whole check before any bytes are parsed.
        if (pipeline == null || builder == null || holder == null || shader == null) {
            return "its classes are elsewhere";
        }
        ClassNode p = read(pipeline);
        // Every listed stage must be an Optional field; one absent or retyped field is enough to
        // refuse the mixins.
        for (String f : SOURCES) {
            if (!hasField(p, f, "Ljava/util/Optional;")) {
                return "SodiumTerrainPipeline has no " + f;
            }
        }
        // Null descriptor: any overload of patchShaders is accepted.
        if (!hasMethod(p, "patchShaders", null)) {
            return "SodiumTerrainPipeline has no patchShaders";
        }
        // Only the leading int parameter is fixed; further parameters and the return type may
        // vary.
        if (!hasMethod(p, "initTerrainSamplers", "(I)")) {
            return "SodiumTerrainPipeline has no initTerrainSamplers";
        }
        if (!hasMethod(p, "initShadowSamplers", "(I)")) {
            return "SodiumTerrainPipeline has no initShadowSamplers";
        }
        if (!hasMethod(read(builder), "build", "()")) {
            return "its sampler builder has no build()";
        }
        // The full parameter list and the boolean return are pinned here, since the sampler call
        // passes exactly these.
        if (!hasMethod(read(holder), "addDynamicSampler",
            "(Ljava/util/function/IntSupplier;[Ljava/lang/String;)Z")) {
            return "its sampler builder takes no addDynamicSampler(IntSupplier, String...)";
        }
        if (!hasMethod(read(shader), "setupState", "()V")) {
            return "IrisChunkShaderInterface has no setupState()";
        }
        return null;
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Method bodies are skipped: only names and descriptors are compared, which is all the
        // check needs.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        return node;
    }

    private static boolean hasField(ClassNode c, String name, String desc) {
        for (FieldNode f : c.fields) {
            if (f.name.equals(name) && f.desc.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    /** Whether there is a method with the name and a descriptor that begins the given way. */
    private static boolean hasMethod(ClassNode c, String name, @Nullable String descPrefix) {
        for (MethodNode m : c.methods) {
            // A prefix match, so "(I)" accepts any descriptor whose sole parameter is an int.
            if (m.name.equals(name) && (descPrefix == null || m.desc.startsWith(descPrefix))) {
                return true;
            }
        }
        return false;
    }
}
