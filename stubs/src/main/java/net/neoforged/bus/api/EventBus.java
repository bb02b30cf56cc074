// Stand-in for NeoForge 21.1's event bus (not served by any registry here): listeners by event type and
// priority; a lambda's event type is read with typetools, as the real bus does.
package net.neoforged.bus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/**
 * Holds one list of listeners sorted by priority, with registration order breaking ties, and post
 * walks a copy of it, calling each listener whose event type matches.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, Consumer<Object> call) {}

    private static final Map<Object, Boolean> CANCELED = Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private final List<Listener> listeners = new ArrayList<>();

    static void cancel(Object event, boolean canceled) { CANCELED.put(event, canceled); }
    static boolean canceled(Object event) { return Boolean.TRUE.equals(CANCELED.get(event)); }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            Object self = statics ? null : target;
            // The bus reaches a listener through a private lookup, so a listener in a private class is called too.
            m.setAccessible(true);
            add(m.getParameterTypes()[0], sub.priority(), e -> {
                try {
                    m.invoke(self, e);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException re) throw re;
                    if (ex.getCause() instanceof Error er) throw er;
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) { addListener(EventPriority.NORMAL, listener); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("cannot tell the event type of " + listener);
        add(type, priority, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) { add(type, EventPriority.NORMAL, listener); }

    @SuppressWarnings("unchecked")
    private synchronized void add(Class<?> type, EventPriority priority, Consumer<?> call) {
        listeners.add(new Listener(type, priority, (Consumer<Object>) call));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> now;
        synchronized (this) { now = new ArrayList<>(listeners); }
        for (Listener l : now) {
            // Once an event is canceled, no later listener runs here, while NeoForge still calls
            // listeners marked receiveCanceled.
            if (l.type().isInstance(event) && !canceled(event)) l.call().accept(event);
        }
        return event;
    }
}
