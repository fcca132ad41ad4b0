package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Stand-in for Forge's ModList: the mods the loader has loaded. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for every mod it loads; {@code file} is the jar or directory (null for built-in ones). */
    public void addMod(String modId, String version, Path file) {
        mods.put(modId, new ModContainer(new ModContainer.ModInfo(modId, new DefaultArtifactVersion(version), file)));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
