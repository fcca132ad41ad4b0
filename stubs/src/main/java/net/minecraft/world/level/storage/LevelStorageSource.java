package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Stand-in for Minecraft's LevelStorageSource: world folders under the saves folder. */
public class LevelStorageSource {
    /** The settings file inside each world folder. */
    public static final String DATA_FILE = "level.json";

    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** The saves folder. */
    public Path m_78257_() { return baseDir; }

    /** Whether a world with this folder name exists. */
    public boolean m_78255_(String name) {
        return Files.isRegularFile(baseDir.resolve(name).resolve(DATA_FILE));
    }

    /** Access to one world folder. */
    public LevelStorageAccess m_78260_(String name) throws IOException {
        return new LevelStorageAccess(name);
    }

    /** One world folder (closed after use, as the game's; the stand-in holds no lock to release). */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;

        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        /** The world folder, or a path inside it. */
        public Path getLevelPath(LevelResource resource) {
            return baseDir.resolve(levelId).resolve(resource.id()).normalize();
        }

        /** Delete the world folder and everything in it. */
        public void m_78311_() throws IOException {
            Path dir = baseDir.resolve(levelId);
            if (!Files.exists(dir)) return;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }

        @Override
        public void close() throws IOException { }

        public WorldData readData() throws IOException {
            String text = Files.readString(baseDir.resolve(levelId).resolve(DATA_FILE), StandardCharsets.UTF_8);
            return WorldData.fromJson(JsonParser.parseString(text).getAsJsonObject());
        }

        public void writeData(WorldData data) throws IOException {
            Path dir = baseDir.resolve(levelId);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(DATA_FILE),
                new GsonBuilder().setPrettyPrinting().create().toJson(data.toJson()), StandardCharsets.UTF_8);
        }
    }
}
