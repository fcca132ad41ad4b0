/*
 * Keeps a world's settings as JSON that LevelStorageSource writes to level.json, unlike Minecraft,
 * whose WorldData is an interface whose data is saved as NBT in level.dat.
 */
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import java.util.Map;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Stand-in for Minecraft's world data: a world's settings, kept as JSON in its save folder. */
public class WorldData implements LevelData {
    private static final Gson GSON = new Gson();

    private final LevelSettings settings;
    private final WorldOptions options;
    private final String preset;
    private Difficulty difficulty;
    private boolean difficultyLocked;
    /** Saved state of the world's player (dimension, position, game type), or null before the first leave. */
    private JsonObject player;

    public WorldData(LevelSettings settings, WorldOptions options, String preset) {
        this.settings = settings;
        this.options = options;
        this.preset = preset;
        this.difficulty = settings.difficulty();
    }

    /** Level name (the folder name). */
    public String m_5462_() { return settings.levelName(); }

    @Override
    public boolean m_5466_() { return settings.hardcore(); }

    @Override
    public Difficulty m_5472_() { return difficulty; }

    @Override
    public boolean m_5474_() { return difficultyLocked; }

    public void setDifficulty(Difficulty difficulty, boolean locked) {
        this.difficulty = difficulty;
        this.difficultyLocked = locked;
    }

    public long seed() { return options.seed(); }

    public String preset() { return preset; }

    public GameType gameType() { return settings.gameType(); }

    public GameRules gameRules() { return settings.gameRules(); }

    public JsonObject player() { return player; }

    public void setPlayer(JsonObject player) { this.player = player; }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", settings.levelName());
        o.addProperty("seed", options.seed());
        o.addProperty("generateStructures", options.generateStructures());
        o.addProperty("bonusChest", options.generateBonusChest());
        o.addProperty("preset", preset);
        o.addProperty("gameType", settings.gameType().name());
        o.addProperty("hardcore", settings.hardcore());
        o.addProperty("difficulty", difficulty.name());
        o.addProperty("difficultyLocked", difficultyLocked);
        o.addProperty("allowCommands", settings.allowCommands());
        o.add("dataPacks", GSON.toJsonTree(settings.dataConfiguration().enabledPacks()));
        o.add("gameRules", GSON.toJsonTree(settings.gameRules().asMap()));
        if (player != null) o.add("player", player);
        return o;
    }

    /**
     * When a key is absent, the field falls back: generateStructures to true, bonusChest and
     * difficultyLocked to false, preset to minecraft:normal, dataPacks to vanilla only and
     * gameRules to a new GameRules; the other six keys must be present.
     */
    public static WorldData fromJson(JsonObject o) {
        GameRules rules = new GameRules();
        if (o.has("gameRules")) {
            rules.load(GSON.fromJson(o.get("gameRules"), new TypeToken<Map<String, String>>() { }.getType()));
        }
        WorldDataConfiguration packs = o.has("dataPacks")
            ? new WorldDataConfiguration(GSON.fromJson(o.get("dataPacks"), new TypeToken<java.util.List<String>>() { }.getType()))
            : WorldDataConfiguration.f_244649_;
        LevelSettings settings = new LevelSettings(o.get("name").getAsString(),
            GameType.valueOf(o.get("gameType").getAsString()), o.get("hardcore").getAsBoolean(),
            Difficulty.valueOf(o.get("difficulty").getAsString()), o.get("allowCommands").getAsBoolean(),
            rules, packs);
        WorldOptions options = new WorldOptions(o.get("seed").getAsLong(),
            !o.has("generateStructures") || o.get("generateStructures").getAsBoolean(),
            o.has("bonusChest") && o.get("bonusChest").getAsBoolean());
        WorldData data = new WorldData(settings, options, o.has("preset") ? o.get("preset").getAsString() : "minecraft:normal");
        data.difficultyLocked = o.has("difficultyLocked") && o.get("difficultyLocked").getAsBoolean();
        if (o.has("player") && o.get("player").isJsonObject()) data.player = o.getAsJsonObject("player");
        return data;
    }
}
