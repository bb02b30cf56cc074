/*
 * Checks raw Iris class files with ASM trees, without loading them, for the members the Whitecap
 * mixins graft onto. misfit takes the bytes in CLASSES order and checks them one after another:
 * ShaderCreator.create and createShadow must call TransformPatcher.patchSodium with the exact
 * PATCH_SODIUM descriptor, ExtendedShader must have iris$setupState, IrisRenderingPipeline and
 * SamplerHolder must have the sampler methods, and ShaderKey and PatchShaderType must carry the
 * named fields. It returns the reason from the first failed check, so each message names a single
 * problem.
 */
package dev.galvimex.whitecap.compat.iris;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The structures this bridge grafts onto, and what a different Iris looks like. */
final class IrisShape {
	static final String CREATOR = "net/irisshaders/iris/pipeline/programs/ShaderCreator.class";
	static final String SHADER = "net/irisshaders/iris/pipeline/programs/ExtendedShader.class";
	static final String PIPELINE = "net/irisshaders/iris/pipeline/IrisRenderingPipeline.class";
	static final String HOLDER = "net/irisshaders/iris/gl/sampler/SamplerHolder.class";
	static final String KEY = "net/irisshaders/iris/pipeline/programs/ShaderKey.class";
	static final String PATCH_TYPE = "net/irisshaders/iris/pipeline/transform/PatchShaderType.class";
	/**
	 * Resource paths inside the Iris jar, in the index order misfit relies on: classes[0] is
	 * CREATOR and classes[5] is PATCH_TYPE.
	 */
	static final String[] CLASSES = {CREATOR, SHADER, PIPELINE, HOLDER, KEY, PATCH_TYPE};

	static final String PATCHER = "net/irisshaders/iris/pipeline/transform/TransformPatcher";
	/**
	 * Full descriptor of six String parameters, an AlphaTest, a fastutil Object2ObjectMap and a
	 * boolean, returning a Map; calls compares it with equals, so any change to the signature
	 * fails the check.
	 */
	static final String PATCH_SODIUM = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
		+ "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/irisshaders/iris/gl/blending/AlphaTest;"
		+ "Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;Z)Ljava/util/Map;";

	private IrisShape() {}

	/** Why this Iris is not one the mixins can graft onto, or null when it is. */
	@Nullable
	static String misfit(byte[]... classes) {
		if (classes.length != CLASSES.length) return "wrong number of classes";
		// A null entry means the plugin could not find or read that class in the jar.
		for (byte[] c : classes) if (c == null) return "its classes are elsewhere";

		// Flags 0 keeps method code, which the patchSodium call search needs; the other classes
		// use SKIP_CODE, since only names and signatures are checked there.
		ClassNode creator = read(classes[0], 0);
		for (String method : new String[]{"create", "createShadow"}) {
			// With a null prefix, the first method of that name matches whatever its descriptor,
			// so with several overloads only the first declared one is searched.
			MethodNode m = method(creator, method, null);
			if (m == null || !calls(m, Opcodes.INVOKESTATIC, PATCHER, "patchSodium", PATCH_SODIUM)) {
				return "ShaderCreator." + method + " transforms no Sodium program the way this "
					+ "Whitecap knows";
			}
		}
		if (method(read(classes[1], ClassReader.SKIP_CODE), "iris$setupState", null) == null)
			return "ExtendedShader has no iris$setupState";
		// Prefix match: only the leading SamplerHolder parameter is required, and the parameters
		// after it are not checked.
		if (method(read(classes[2], ClassReader.SKIP_CODE), "addGbufferOrShadowSamplers", "(Lnet/irisshaders/iris/gl/sampler/SamplerHolder;") == null)
			return "IrisRenderingPipeline has no addGbufferOrShadowSamplers(SamplerHolder, ...)";
		var holder = method(read(classes[3], ClassReader.SKIP_CODE), "addDynamicSampler",
			"(Ljava/util/function/IntSupplier;Lnet/irisshaders/iris/gl/sampler/GlSampler;[Ljava/lang/String;)Z");
		if (holder == null) return "its sampler holder takes no addDynamicSampler(IntSupplier, GlSampler, String...)";

		ClassNode key = read(classes[4], ClassReader.SKIP_CODE);
		for (String field : new String[]{"SODIUM_TERRAIN_TRANSLUCENT", "SHADOW_SODIUM_TERRAIN_TRANSLUCENT", "SODIUM_TERRAIN_SOLID"}) {
			// Fields are matched by name only; their types are not checked.
			if (key.fields.stream().noneMatch(f -> f.name.equals(field))) return "its ShaderKey has no " + field;
		}
		if (read(classes[5], ClassReader.SKIP_CODE).fields.stream().noneMatch(f -> f.name.equals("glShaderType")))
			return "its PatchShaderType has no glShaderType";
		return null;
	}

	private static ClassNode read(byte[] bytes, int flags) {
		var node = new ClassNode();
		// accept fills node; with SKIP_CODE the methods keep empty instruction lists, which is why
		// calls is only used on the creator read with flags 0.
		new ClassReader(bytes).accept(node, flags);
		return node;
	}

	@Nullable
	private static MethodNode method(ClassNode c, String name, @Nullable String descPrefix) {
		for (var m : c.methods) {
			// Returns the first match in declaration order.
			if (m.name.equals(name) && (descPrefix == null || m.desc.startsWith(descPrefix))) return m;
		}
		return null;
	}

	private static boolean calls(MethodNode m, int opcode, String owner, String name, String desc) {
		for (AbstractInsnNode in : m.instructions) {
			// The opcode test narrows to invokestatic, and the pattern match makes the cast safe
			// before owner, name and descriptor are compared exactly.
			if (in.getOpcode() == opcode && in instanceof MethodInsnNode call
				&& call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc)) {
				return true;
			}
		}
		return false;
	}
}
