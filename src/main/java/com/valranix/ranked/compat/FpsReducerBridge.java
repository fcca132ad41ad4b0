package com.valranix.ranked.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Pont vers FPS Reducer : coupe sa limitation des images le temps d'une session co-op, puis la
 * rend telle qu'elle etait.
 *
 * <p>FPS Reducer est atteint par reflexion, sans dependance de compilation : son interrupteur
 * general ({@link #SWITCH_CLASS}, champ statique {@link #SWITCH_FIELD}) est lu, mis a faux, puis
 * remis a la valeur lue. L'interrupteur peut etre un booleen ou une valeur de configuration Forge
 * ({@code get()} / {@code set(Object)}). Sans le mod, ou si l'interrupteur est introuvable, le pont
 * ne fait rien. Appele sur le thread client.
 */
public final class FpsReducerBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Classe de configuration de FPS Reducer qui porte l'interrupteur general. */
    private static final String SWITCH_CLASS = "bre2el.fpsreducer.config.FpsReducerConfig";
    /** Champ statique de l'interrupteur general. */
    private static final String SWITCH_FIELD = "enabled";

    /**
     * Value read before the suspension; null while nothing is suspended. A second suspend keeps
     * the first saved value, and restore without a suspend has nothing to give back.
     */
    @Nullable
    private static Boolean saved = null;

    private FpsReducerBridge() {}

    /** Coupe la limitation ; sans effet si elle l'est deja par ce pont. */
    public static void suspend() {
        if (saved != null) return;
        Boolean current = read();
        if (current == null) return;
        if (write(false)) {
            saved = current;
            LOGGER.info("[Coop] FPS Reducer suspendu pour la session");
        }
    }

    /** Rend la limitation telle qu'elle etait avant {@link #suspend()} ; sans effet sinon. */
    public static void restore() {
        Boolean previous = saved;
        if (previous == null) return;
        // Cleared first, so a failing write is not retried by every later restore.
        saved = null;
        if (write(previous)) {
            LOGGER.info("[Coop] FPS Reducer retabli");
        }
    }

    @Nullable
    private static Boolean read() {
        try {
            Field field = switchField();
            if (field == null) return null;
            if (field.getType() == boolean.class) return field.getBoolean(null);
            Object holder = field.get(null);
            if (holder instanceof Boolean value) return value;
            // A Forge config value: BooleanValue.get() gives the current setting.
            Object value = holder == null ? null : holder.getClass().getMethod("get").invoke(holder);
            return value instanceof Boolean flag ? flag : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Interrupteur de FPS Reducer illisible : {}", e.toString());
            return null;
        }
    }

    private static boolean write(boolean value) {
        try {
            Field field = switchField();
            if (field == null) return false;
            if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                field.set(null, value);
                return true;
            }
            Object holder = field.get(null);
            if (holder == null) return false;
            Method set = holder.getClass().getMethod("set", Object.class);
            set.invoke(holder, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Interrupteur de FPS Reducer non modifie : {}", e.toString());
            return false;
        }
    }

    @Nullable
    private static Field switchField() {
        try {
            Field field = Class.forName(SWITCH_CLASS).getDeclaredField(SWITCH_FIELD);
            // Only a static switch can be reached without an instance of the other mod.
            if (!Modifier.isStatic(field.getModifiers())) return null;
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Mod absent, or a version whose switch lives elsewhere: nothing to do.
            LOGGER.debug("Interrupteur de FPS Reducer introuvable : {}", e.toString());
            return null;
        }
    }
}
