package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Manifest;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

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

    /**
     * Forge's part: hands every config named by a mod's {@code MixinConfigs} to the mixin engine and
     * starts its default phase, before any game class is loaded.
     */
    void addMixinConfigs(List<Path> mods) throws Exception {
        for (Path mod : mods) {
            try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
                Path manifest = (jar == null ? mod : jar.getPath("/")).resolve("META-INF/MANIFEST.MF");
                if (!Files.exists(manifest)) continue;
                try (InputStream in = Files.newInputStream(manifest)) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (configs == null) continue;
                    for (String config : configs.split(",")) Mixins.addConfiguration(config.trim());
                    LoggerFactory.getLogger("Launcher").info("Mixin configs of {}: {}", mod.getFileName(), configs);
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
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
