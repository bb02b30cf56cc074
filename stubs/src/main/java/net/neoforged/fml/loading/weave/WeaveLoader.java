// Stand-in for NeoForge's loader (not served by any registry here): the part that weaves mixins.
package net.neoforged.fml.loading.weave;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Defines the game, the mods and their libraries itself, from its parent's class path, each class through Mixin's
 * transformer; the JDK, Mixin, ASM, MixinExtras, SLF4J, LWJGL, this package and the test runner come from the parent.
 * Mixin starts on the first class defined here, with the mixin configs every {@code META-INF/neoforge.mods.toml}
 * lists and the mods {@code -Dfml.weave.mods=a,b} names in the {@code LoadingModList}. It can be the system class
 * loader ({@code -Djava.system.class.loader}); {@code -Dfml.weave.server=true} weaves for a dedicated server.
 */
public class WeaveLoader extends ClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.", "org.lwjgl.",
            WeaveLoader.class.getPackageName() + ".",
            "org.junit.", "junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.surefire.");
    private static final Pattern CONFIG = Pattern.compile("\\[\\[mixins]]\\s+config\\s*=\\s*\"([^\"]+)\"");

    /** The loader Mixin's service hands classes and resources from. */
    static volatile WeaveLoader current;

    /** Mixin classes: woven into their targets, never loaded. */
    final Set<String> mixins = ConcurrentHashMap.newKeySet();
    private final Map<URL, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private boolean started;
    private IMixinTransformer transformer;

    public WeaveLoader(ClassLoader parent) {
        super(parent);
        current = this;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = PARENT_FIRST.stream().anyMatch(name::startsWith) ? getParent().loadClass(name) : define(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    boolean isDefined(String name) { return findLoadedClass(name) != null; }

    private Class<?> define(String name) throws ClassNotFoundException {
        if (!started) start();
        if (mixins.contains(name)) throw new ClassNotFoundException(name + " is a mixin: it is woven, never loaded");
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        if (transformer != null) {
            bytes = bytes == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                    : transformer.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
    }

    /** The class's jar or folder, as its code source. */
    private ProtectionDomain domain(URL url, String path) {
        String s = url.toString();
        s = s.substring(0, s.length() - path.length());
        if (s.startsWith("jar:")) s = s.substring(4, s.length() - 2); // jar:file:/x.jar!/ -> file:/x.jar
        try {
            URL root = new URL(s);
            return domains.computeIfAbsent(root, r -> new ProtectionDomain(new CodeSource(r, (Certificate[]) null), null, this, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Mixin up, the mods listed, the configs added, the side set, then phase INIT and DEFAULT. */
    private void start() {
        started = true;
        MixinBootstrap.init();
        WeaveService service = (WeaveService) MixinService.getService();
        transformer = service.createTransformer();
        MixinExtrasBootstrap.init(); // needs the transformer
        try {
            listMods();
            configs().forEach(Mixins::addConfiguration);
        } catch (ReflectiveOperationException | URISyntaxException | IOException e) {
            throw new IllegalStateException("could not start Mixin", e);
        }
        Side side = Boolean.getBoolean("fml.weave.server") ? Side.SERVER : Side.CLIENT;
        for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) MixinEnvironment.getEnvironment(phase).setSide(side);
        service.enter(Phase.INIT);
        service.enter(Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(this);
    }

    /** Each mod named by {@code fml.weave.mods}, as a file of its own: its stand-in, in the stand-ins' jar. */
    private void listMods() throws ReflectiveOperationException, URISyntaxException {
        Path root = Path.of(WeaveLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Class<?> list = Class.forName("net.neoforged.fml.loading.LoadingModList", true, this);
        Object mods = list.getMethod("get").invoke(null);
        for (String id : System.getProperty("fml.weave.mods", "").split(",")) {
            if (!id.isBlank()) list.getMethod("add", String.class, String.class, Path.class).invoke(mods, id.strip(), "stand-in", root);
        }
    }

    /** Every {@code [[mixins]] config="..."} of every mod's metadata on the class path. */
    private List<String> configs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL toml : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher m = CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) configs.add(m.group(1));
            }
        }
        return configs;
    }
}
