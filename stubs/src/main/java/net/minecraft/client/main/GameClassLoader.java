package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.launch.MixinBootstrap;

/**
 * Stand-in for the game's class loader: the game's and the mods' classes are loaded here, before
 * the launcher's own loader is asked, so that each launch has its own game; each class passes
 * through the mixin transformer (see {@link GameMixinService}) on its way in. The mixin engine is
 * the launcher's, one for all launches.
 */
final class GameClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        GameMixinService.gameLoader = this;
        MixinBootstrap.init();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("java.") || name.startsWith("org.spongepowered.") || name.equals(Main.class.getName())
                || name.equals(getClass().getName())) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = resource.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = GameMixinService.transformer().transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
