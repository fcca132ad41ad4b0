package com.valranix.ranked.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Pont vers FPS Reducer : coupe sa limitation des images le temps d'une session co-op, puis la
 * rend telle qu'elle etait.
 *
 * <p>FPS Reducer est atteint par reflexion, sans dependance de compilation : son interrupteur
 * general ({@link #SWITCH_CLASS}, booleen statique {@link #SWITCH_FIELD}) est lu, mis a faux, puis
 * remis a la valeur lue. Sans le mod, ou si l'interrupteur est introuvable, le pont ne fait rien.
 * Appele sur le thread client.
 */
public final class FpsReducerBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String SWITCH_CLASS = "bre2el.fpsreducer.config.FpsReducerConfig";
    private static final String SWITCH_FIELD = "enabled";

    /** Valeur lue avant la suspension ; null tant que rien n'est suspendu. */
    @Nullable
    private static Boolean saved = null;

    private FpsReducerBridge() {}

    /** Coupe la limitation ; sans effet si elle l'est deja par ce pont. */
    public static void suspend() {
        if (saved != null) return;
        try {
            Field field = switchField();
            boolean previous = field.getBoolean(null);
            field.setBoolean(null, false);
            saved = previous;
            LOGGER.info("[Coop] FPS Reducer suspendu pour la session");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.debug("Interrupteur de FPS Reducer introuvable : {}", e.toString());
        }
    }

    /** Rend la limitation telle qu'elle etait avant {@link #suspend()} ; sans effet sinon. */
    public static void restore() {
        Boolean previous = saved;
        if (previous == null) return;
        saved = null;
        try {
            switchField().setBoolean(null, previous);
            LOGGER.info("[Coop] FPS Reducer retabli");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.debug("Interrupteur de FPS Reducer non retabli : {}", e.toString());
        }
    }

    private static Field switchField() throws ReflectiveOperationException {
        Field field = Class.forName(SWITCH_CLASS).getDeclaredField(SWITCH_FIELD);
        field.setAccessible(true);
        return field;
    }
}
