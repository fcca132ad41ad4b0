package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Stand-in for Forge's EventBus: annotated listeners by priority, with cancellation. */
public class EventBus implements IEventBus {
    private record Listener(Object owner, Method method, SubscribeEvent info, Class<?> type) {
    }

    /**
     * Unlike Forge's EventBus, there is no unregister or addListener here, so registered listeners
     * stay for the bus's whole life.
     */
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile List<Listener> listeners = List.of();

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return;
        boolean statics = target instanceof Class<?>;
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = statics ? (Class<?>) target : target.getClass(); c != null && c != Object.class;
                c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
                if (info == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Listener " + method + " must take exactly one Event");
                }
                method.setAccessible(true);
                found.add(new Listener(statics ? null : target, method, info, params[0]));
            }
        }
        List<Listener> all = new ArrayList<>(listeners);
        all.addAll(found);
        all.sort((a, b) -> a.info.priority().compareTo(b.info.priority()));
        listeners = List.copyOf(all);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.type.isInstance(event)) continue;
            if (event.isCanceled() && !listener.info.receiveCanceled()) continue;
            try {
                listener.method.invoke(listener.owner, event);
            } catch (InvocationTargetException e) {
                // Forge hands listener exceptions to the bus's exception handler before rethrowing
                // them; this stub has no handler and wraps checked causes in RuntimeException.
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
