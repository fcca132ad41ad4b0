package net.minecraftforge.fml;

import java.nio.file.Path;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** Stand-in for Forge's ModContainer: a loaded mod and its metadata. */
public class ModContainer {
    private final ModInfo modInfo;

    public ModContainer(ModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's id, version (its toString is the version text) and the file it came from. */
    public record ModInfo(String modId, ArtifactVersion version, Path file) {
        public ArtifactVersion getVersion() {
            return version;
        }
    }
}
