// Stand-in for NeoForge's loader (not served by any registry here): the part that weaves mixins.
package net.neoforged.fml.loading.weave;

import java.lang.reflect.InvocationTargetException;

/** Runs the main class {@code -Dfml.weave.main} names through a {@link WeaveLoader}, with the same arguments. */
public final class WeaveMain {
    private WeaveMain() {}

    public static void main(String[] args) throws Throwable {
        String main = System.getProperty("fml.weave.main");
        if (main == null) throw new IllegalArgumentException("no main class: set -Dfml.weave.main");
        WeaveLoader loader = new WeaveLoader(WeaveMain.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(main, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
