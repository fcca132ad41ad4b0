package com.valranix.ranked.compat;

import com.valranix.ranked.update.ModVersions;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Pont vers l'arbitrage des morts de LuckyTweaks (vies partagees), disponible depuis 1.1.2.
 *
 * <p>L'API de LuckyTweaks est atteinte par reflexion : {@link #REGISTER_METHOD} de
 * {@link #API_CLASS} recoit un ecouteur, construit ici comme un proxy de son interface, qui
 * transmet le joueur tombe au rappel. Les autres appels de l'interface ne sont pas interpretes.
 */
public final class LuckyTweaksDeathBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MOD_ID = "luckytweaks";
    /** Premiere version de LuckyTweaks qui arbitre les morts. */
    private static final String MIN_VERSION = "1.1.2";
    private static final String API_CLASS = "com.lwi.luckytweaks.api.LuckyTweaksApi";
    private static final String REGISTER_METHOD = "registerFellListener";

    private LuckyTweaksDeathBridge() {}

    /**
     * Inscrit {@code onFell} aupres de l'arbitrage des morts. Faux si LuckyTweaks est absent, trop
     * ancien (avant 1.1.2) ou si l'inscription echoue.
     */
    public static boolean observeDeaths(Consumer<ServerPlayer> onFell) {
        String version = ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
        if (version == null) return false;
        if (ModVersions.compare(version, MIN_VERSION) < 0) {
            LOGGER.info("LuckyTweaks {} : arbitrage des morts absent (requis {})", version, MIN_VERSION);
            return false;
        }
        try {
            Method register = registerMethod();
            if (register == null) return false;
            Class<?> listenerType = register.getParameterTypes()[0];
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(),
                    new Class<?>[]{listenerType}, forwarder(onFell));
            register.invoke(null, listener);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.warn("Inscription a l'arbitrage des morts de LuckyTweaks impossible : {}", e.toString());
            return false;
        }
    }

    /** La methode statique d'inscription, a un seul parametre de type interface ; null sinon. */
    @Nullable
    private static Method registerMethod() throws ClassNotFoundException {
        for (Method method : Class.forName(API_CLASS).getMethods()) {
            if (method.getName().equals(REGISTER_METHOD) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInterface()) {
                return method;
            }
        }
        return null;
    }

    private static InvocationHandler forwarder(Consumer<ServerPlayer> onFell) {
        return (proxy, method, args) -> {
            // equals, hashCode and toString answer for the proxy itself, as the API may keep the
            // listener in a set.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "LWRanked death observer";
                };
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof ServerPlayer player) {
                        onFell.accept(player);
                        break;
                    }
                }
            }
            return neutral(method.getReturnType());
        };
    }

    /** Reponse neutre d'un simple observateur : rien, faux ou zero. */
    @Nullable
    private static Object neutral(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
