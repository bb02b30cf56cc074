package dev.galvimex.whitecap.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Every mixin config named in neoforge.mods.toml lists mixins that exist, and each one's targets are
 * there in the game as the stand-ins model it: the target classes, the injected methods, the calls an
 * INVOKE point names inside them, and the shadowed fields and methods. (Nothing weaves them here.)
 */
class MixinTargetsTest {

    @Test
    void everyConfiguredMixinFindsItsTargets() throws IOException {
        List<String> problems = new ArrayList<>();
        String toml = new String(resource("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        Matcher configs = Pattern.compile("(?m)^config=\"([^\"]+)\"").matcher(toml);
        int mixins = 0;
        while (configs.find()) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(resource(configs.group(1)), StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) {
                    mixins++;
                    check(node(pkg + "." + name.getAsString()), problems);
                }
            }
        }
        assertTrue(mixins > 0, "no mixin config is named");
        assertEquals(List.of(), problems);
    }

    private static void check(ClassNode mixin, List<String> problems) throws IOException {
        for (String target : targets(mixin)) {
            ClassNode t = node(target.replace('/', '.'));
            for (FieldNode f : mixin.fields) {
                if (has(f.visibleAnnotations, f.invisibleAnnotations, "Shadow") && t.fields.stream().noneMatch(g -> g.name.equals(f.name) && g.desc.equals(f.desc)))
                    problems.add(mixin.name + ": no field " + f.name + " " + f.desc + " in " + target);
            }
            for (MethodNode m : mixin.methods) {
                if (has(m.visibleAnnotations, m.invisibleAnnotations, "Shadow") && find(t, m.name + m.desc) == null)
                    problems.add(mixin.name + ": no method " + m.name + m.desc + " in " + target);
                for (AnnotationNode a : all(m)) {
                    List<String> methods = values(a, "method");
                    for (String wanted : methods) {
                        MethodNode into = find(t, wanted);
                        if (into == null) { problems.add(mixin.name + "." + m.name + ": no method " + wanted + " in " + target); continue; }
                        for (Object at : values(a, "at")) {
                            AnnotationNode point = (AnnotationNode) at;
                            List<String> call = values(point, "target");
                            if (!values(point, "value").contains("INVOKE") || call.isEmpty()) continue;
                            String c = call.get(0);
                            boolean found = false;
                            for (var insn : into.instructions) {
                                if (insn instanceof MethodInsnNode mi && c.equals("L" + mi.owner + ";" + mi.name + mi.desc)) found = true;
                            }
                            if (!found) problems.add(mixin.name + "." + m.name + ": " + wanted + " in " + target + " calls no " + c);
                        }
                    }
                }
            }
        }
    }

    /** The method named {@code name}, or {@code name} followed by its descriptor. */
    private static MethodNode find(ClassNode c, String wanted) {
        for (MethodNode m : c.methods) if (wanted.equals(m.name) || wanted.equals(m.name + m.desc)) return m;
        return null;
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> out = new ArrayList<>();
        for (AnnotationNode a : mixin.invisibleAnnotations == null ? List.<AnnotationNode>of() : mixin.invisibleAnnotations) {
            if (!a.desc.endsWith("/Mixin;")) continue;
            for (Object v : values(a, "value")) out.add(((Type) v).getInternalName());
            out.addAll(values(a, "targets"));
        }
        return out;
    }

    private static List<AnnotationNode> all(MethodNode m) {
        List<AnnotationNode> out = new ArrayList<>();
        if (m.visibleAnnotations != null) out.addAll(m.visibleAnnotations);
        if (m.invisibleAnnotations != null) out.addAll(m.invisibleAnnotations);
        return out;
    }

    private static boolean has(List<AnnotationNode> visible, List<AnnotationNode> invisible, String simpleName) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all.stream().anyMatch(a -> a.desc.endsWith("/" + simpleName + ";"));
    }

    /** An annotation value as a list: a single value, an array, or an enum constant's name. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> values(AnnotationNode a, String key) {
        if (a.values == null) return List.of();
        for (int i = 0; i < a.values.size(); i += 2) {
            if (!key.equals(a.values.get(i))) continue;
            Object v = a.values.get(i + 1);
            if (v instanceof String[] e) return (List<T>) List.of(e[1]);
            if (v instanceof List<?> l) {
                List<T> out = new ArrayList<>();
                for (Object o : l) out.add((T) (o instanceof String[] e ? e[1] : o));
                return out;
            }
            return List.of((T) v);
        }
        return List.of();
    }

    private static ClassNode node(String className) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        return node;
    }

    private static InputStream resource(String path) throws IOException {
        InputStream in = MixinTargetsTest.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IOException("not on the class path: " + path);
        return in;
    }
}
