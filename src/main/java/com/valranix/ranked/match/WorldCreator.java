package com.valranix.ranked.match;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;

/**
 * Creates and manages Minecraft worlds for LWRanked matches.
 * Builds level settings and world options directly, including cheats,
 * hardcore and game rules.
 * Ensures clean disconnection before world creation to prevent crashes.
 */
public class WorldCreator {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Prefix used for ranked world names to enable cleanup. */
    private static final String RANKED_WORLD_PREFIX = "lwr_ranked_";

    /** Prefix used for training world names. */
    private static final String TRAINING_WORLD_PREFIX = "lwr_training_";

    /** Prefix used for co-op world names. */
    private static final String COOP_WORLD_PREFIX = "lwr_coop_";

    /** Prefix used for replay world names. */
    private static final String REPLAY_WORLD_PREFIX = "lwr_replay_";

    /** Set when a co-op world is created, so it can be opened to LAN once loaded. */
    private static volatile boolean pendingCoopLanOpen = false;

    private WorldCreator() {
        // Utility class - prevent instantiation
    }

    /**
     * Creates a new ranked world for a match, or reopens it if it already exists.
     *
     * @param seed Seed
     * @param matchId Match identifier, used as world name suffix
     */
    public static void createRankedWorld(long seed, String matchId) {
        String worldName = getRankedWorldName(matchId);

        LOGGER.info("Creating ranked world '{}' with seed {}", worldName, seed);
        createWorld(worldName, seed, false, GameType.SURVIVAL);
    }

    /**
     * Returns the canonical ranked world directory name for a given match ID.
     *
     * @param matchId Match identifier (first 8 chars used)
     * @return World folder name
     */
    public static String getRankedWorldName(String matchId) {
        // Ids of 8 characters or fewer are used whole. "abcdef123456" gives "lwr_ranked_abcdef12".
        // Ids that share their first 8 characters map to the same folder. A null id throws here.
        String shortId = matchId.length() > 8 ? matchId.substring(0, 8) : matchId;
        return RANKED_WORLD_PREFIX + shortId;
    }

    // ==================== Replay world ====================

    /**
     * Creates a replay world for a match. The replay world name is derived
     * from the matchId, so it is stable for a given match.
     *
     * <p>Before creating the new world, every previous replay world is deleted,
     * so no more than one is kept on disk.</p>
     *
     * @param seed    Seed
     * @param matchId Replay match identifier, used as world name suffix
     */
    public static void createReplayWorld(long seed, String matchId) {
        // A world still loaded (such as an earlier replay) is left first, so its folder is no longer
        // locked. The purge runs before the new name is built, so a replay world with this same
        // name is also removed and built fresh.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        purgeReplayWorlds();
        String worldName = getReplayWorldName(matchId);

        LOGGER.info("Creating replay world '{}' with seed {}", worldName, seed);
        // Replay worlds are created with cheats on and in spectator mode.
        createWorld(worldName, seed, true, GameType.SPECTATOR);
    }

    /**
     * Returns the replay world directory name for a given replay match ID.
     *
     * @param matchId Replay match identifier (first 8 chars used)
     * @return World folder name
     */
    public static String getReplayWorldName(String matchId) {
        String shortId = matchId.length() > 8 ? matchId.substring(0, 8) : matchId;
        return REPLAY_WORLD_PREFIX + shortId;
    }

    /**
     * Deletes a replay world.
     * Safe to call with the current level name: no-op unless it is an LWRanked
     * replay world, so a real match world is never touched.
     *
     * @param worldName the world name to delete
     */
    public static void deleteReplayWorld(@Nullable String worldName) {
        // isReplayWorld returns false for null, so a null name only logs.
        if (!isReplayWorld(worldName)) {
            LOGGER.debug("Not a replay world, skipping deletion: {}", worldName);
            return;
        }
        deleteWorld(worldName);
    }

    /**
     * Deletes every LWRanked replay world on disk, regardless of name.
     *
     * <p>Called from {@link #createReplayWorld} before building a new replay world.</p>
     */
    public static void purgeReplayWorlds() {
        Minecraft mc = Minecraft.m_91087_();
        Path savesDir = mc.m_91392_().m_78257_();
        // With no saves folder there is nothing to purge.
        if (!Files.isDirectory(savesDir)) {
            return;
        }
        // The stream from Files.list holds an open directory handle and is closed by
        // try-with-resources.
        try (Stream<Path> entries = Files.list(savesDir)) {
            entries
                .filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                .filter(WorldCreator::isReplayWorld)
                .forEach(WorldCreator::deleteWorld);
        } catch (IOException e) {
            // A listing failure is only logged; createReplayWorld still goes on to create the new
            // world.
            LOGGER.warn("Could not list saves directory to purge replay worlds: {}", e.getMessage());
        }
    }

    /**
     * Returns whether the given world name is an LWRanked replay world.
     *
     * @param worldName world name to test (handles {@code null})
     * @return true if this is an LWRanked replay world
     */
    public static boolean isReplayWorld(@Nullable String worldName) {
        // All four prefixes start with "lwr_", which is the only test deleteWorld applies.
        return worldName != null && worldName.startsWith(REPLAY_WORLD_PREFIX);
    }

    /**
     * Creates a training world in survival mode.
     * Uses a random seed and hardcore mode.
     * The world is named with a timestamp.
     */
    public static void createTrainingWorld() {
        long seed = RandomSource.m_216327_().m_188505_();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The name depends only on the millisecond, so two calls in the same millisecond produce
        // the same name.
        String worldName = TRAINING_WORLD_PREFIX + timestamp;

        LOGGER.info("Creating training world '{}' with seed {} (hardcore)", worldName, seed);
        createWorld(worldName, seed, true, GameType.SURVIVAL, true);
    }

    /**
     * Restarts the training world: disconnects from any current world, deletes
     * the previous training world on disk, then creates a brand new training world.
     *
     * <p>The deletion is guarded by {@link #isTrainingWorld(String)}, so only
     * LWRanked training worlds are ever removed — the user's own worlds are
     * untouched.</p>
     */
    public static void restartTrainingWorld() {
        Minecraft mc = Minecraft.m_91087_();

        // Capture the current training world name before we leave it.
        String previousWorld = currentLevelName(mc);

        // Leave the current world first.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                Component.m_237115_("menu.savingLevel")));
        }

        // Delete only the previous training world, then build a fresh one.
        if (isTrainingWorld(previousWorld)) {
            // A previous world that is not a training world (ranked, co-op or the user's own) is
            // left on disk.
            deleteWorld(previousWorld);
        }

        createTrainingWorld();
    }

    /**
     * Safely reads the current integrated-server level name (folder name).
     * Returns null if not in a singleplayer world.
     */
    @Nullable
    private static String currentLevelName(Minecraft mc) {
        // The getter is called again below; this check covers only the first call, and the try
        // covers the rest.
        if (mc.m_91092_() == null) {
            return null;
        }
        try {
            return mc.m_91092_().m_129910_().m_5462_();
        } catch (Exception e) {
            LOGGER.debug("Could not read current level name: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns whether the given world name is an LWRanked training world.
     *
     * @param worldName world name to test (handles {@code null})
     * @return true if this is an LWRanked training world
     */
    public static boolean isTrainingWorld(@Nullable String worldName) {
        return worldName != null && worldName.startsWith(TRAINING_WORLD_PREFIX);
    }

    /**
     * Creates a co-op world for the host.
     *
     * <p>Survival mode, cheats off, the given seed; the world name carries a
     * timestamp. Marks the world to be opened to LAN once loaded
     * (see {@link #hasPendingCoopLanOpen()}).</p>
     *
     * @param seed the shared seed everyone must use
     * @param mode the co-op mode (only logged)
     * @param hardcore drives the world's hardcore flag
     */
    public static void createCoopWorld(long seed, String mode, boolean hardcore) {
        String worldName = COOP_WORLD_PREFIX + System.currentTimeMillis();

        LOGGER.info("Creating co-op world '{}' with seed {} (mode: {}, hardcore: {})",
            worldName, seed, mode, hardcore);

        // Set before createWorld so the flag is already true when the world loads. It stays true
        // until clearPendingCoopLanOpen(), even if creation fails.
        pendingCoopLanOpen = true;
        createWorld(worldName, seed, false, GameType.SURVIVAL, hardcore);
    }

    /** @return true if a freshly-created co-op world should be opened to LAN once loaded. */
    public static boolean hasPendingCoopLanOpen() {
        return pendingCoopLanOpen;
    }

    /** Clears the pending co-op LAN-open flag. */
    public static void clearPendingCoopLanOpen() {
        pendingCoopLanOpen = false;
    }

    /**
     * Core world creation method (non-hardcore).
     *
     * @param name Target level name (directory)
     * @param seed Seed
     * @param cheatsAllowed Whether cheats are enabled
     * @param gameType Initial game mode for the player
     */
    private static void createWorld(String name, long seed, boolean cheatsAllowed, GameType gameType) {
        // Every non-hardcore caller goes through here with hardcore fixed to false.
        createWorld(name, seed, cheatsAllowed, gameType, false);
    }

    /**
     * Creates a world, optionally in hardcore mode.
     * Difficulty is always HARD.
     *
     * @param name Target level name (directory)
     * @param seed Seed
     * @param cheatsAllowed Whether cheats are enabled
     * @param gameType Initial game mode
     * @param hardcore Whether to create a hardcore world
     */
    private static void createWorld(String name, long seed, boolean cheatsAllowed, GameType gameType, boolean hardcore) {
        Minecraft mc = Minecraft.m_91087_();

        // With no current level, creation runs at once on the calling thread; otherwise it is
        // deferred until the disconnect finishes.
        if (mc.f_91073_ != null) {
            LOGGER.info("Already in a world, disconnecting first...");
            disconnectAndCreateWorld(mc, name, seed, cheatsAllowed, gameType, hardcore);
        } else {
            doCreateWorld(mc, name, seed, cheatsAllowed, gameType, hardcore);
        }
    }

    /**
     * Cleanly disconnects from the current world before creating a new one.
     * Waits for the title screen to be loaded before creating.
     */
    private static void disconnectAndCreateWorld(
            Minecraft mc,
            String name,
            long seed,
            boolean cheatsAllowed,
            GameType gameType,
            boolean hardcore) {

        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        }
        mc.m_91399_();

        // Wait for disconnect to complete and title screen to be loaded before creating
        mc.execute(() -> {
            // Queued rather than called directly, so the disconnect can progress before the first
            // screen check.
            waitForTitleScreenAndCreate(mc, name, seed, cheatsAllowed, gameType, hardcore, 0);
        });
    }

    /**
     * Waits for the title screen to be displayed before creating the world.
     * This prevents crashes when creating a world too quickly after disconnection.
     */
    private static void waitForTitleScreenAndCreate(
            Minecraft mc,
            String name,
            long seed,
            boolean cheatsAllowed,
            GameType gameType,
            boolean hardcore,
            int attempts) {

        // Safety limit on retries
        if (attempts > 100) {
            // attempts is checked before use, so there are at most 101 checks (0 to 100). Giving
            // up creates no world and leaves the match state unchanged.
            LOGGER.error("Timed out waiting for title screen to create world");
            return;
        }

        // Check if we are on the title screen
        if (mc.f_91080_ instanceof TitleScreen || mc.f_91080_ == null) {
            // A null screen is accepted as well as the title screen.
            mc.execute(() -> {
                doCreateWorld(mc, name, seed, cheatsAllowed, gameType, hardcore);
            });
        } else {
            // Not on title screen yet, retry
            mc.m_6937_(() -> {
                waitForTitleScreenAndCreate(mc, name, seed, cheatsAllowed, gameType, hardcore, attempts + 1);
            });
        }
    }

    /**
     * Internal world creation logic.
     * Reopens an existing ranked world, or builds {@link LevelSettings} and
     * creates a fresh world.
     */
    private static void doCreateWorld(
            Minecraft mc,
            String name,
            long seed,
            boolean cheatsAllowed,
            GameType gameType,
            boolean hardcore) {

        try {
            // Ranked world already on disk: reopen it instead of creating a new one.
            if (isRankedWorld(name) && mc.m_91392_().m_78255_(name)) {
                // An existing ranked world is reopened as it is: the seed, game type, hardcore and
                // cheat arguments are ignored. Only ranked names take this path; replay, training
                // and co-op names always go on to fresh creation.
                LOGGER.info("Monde classe '{}' deja present : ouverture (reconnexion)", name);
                // Show a loading screen while the world is read.
                mc.m_91152_(new GenericDirtMessageScreen(
                    Component.m_237115_("selectWorld.data_read")));
                mc.m_231466_().m_233133_(new TitleScreen(), name);
                return;
            }

            // Replay worlds get their own gamerules.
            GameRules gameRules = new GameRules();
            if (isReplayWorld(name)) {
                // Applied to a fresh GameRules object, so every other kind of world keeps the
                // default rules.
                applyReplayGameRules(gameRules);
            }

            // Build LevelSettings directly (bypass the CreateWorldScreen UI).
            LevelSettings levelSettings =
                new LevelSettings(
                    name,
                    gameType,
                    hardcore,
                    Difficulty.HARD,
                    cheatsAllowed,
                    gameRules,
                    WorldDataConfiguration.f_244649_);

            // Build WorldOptions with the seed.
            WorldOptions worldOptions =
                new WorldOptions(seed, true, false);

            // Difficulty is always HARD, whatever the caller passes.
            LOGGER.info("Creating world with settings: name={}, seed={}, hardcore={}, difficulty=HARD, cheats={}",
                name, seed, hardcore, cheatsAllowed);

            // Show a loading screen while the world is created.
            mc.m_91152_(new GenericDirtMessageScreen(
                Component.m_237115_("selectWorld.data_read")));

            // Create the fresh level
            mc.m_231466_().m_233157_(
                name,
                levelSettings,
                worldOptions,
                WorldPresets::m_246552_);

            LOGGER.info("World creation initiated for '{}'", name);

        } catch (Exception e) {
            // Every exception on this path ends here, and the caller never sees it.
            LOGGER.error("Failed to create world '{}'", name, e);
            // Return to title screen on error
            mc.execute(() -> {
                // The screen change and message are queued to the client executor, not run inline.
                mc.m_91152_(new TitleScreen());
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                        Component.m_237113_("[LWRanked] Failed to create world: " + e.getMessage()),
                        false);
                }
            });
            // Reset the state machine if it was waiting for the world
            if (MatchStateMachine.getState() == MatchStateMachine.State.CREATING_WORLD) {
                // The state machine is reset only if it is still in CREATING_WORLD; any other
                // state is left as it is.
                MatchStateMachine.reset();
            }
        }
    }

    /**
     * Applies the replay gamerules: seven boolean rules are turned off and one
     * integer rule is set to 0.
     *
     * @param rules the world gamerules to mutate
     */
    private static void applyReplayGameRules(GameRules rules) {
        // Seven boolean rules are set to false and one integer rule is set to 0, all with a null
        // second argument.
        rules.m_46170_(GameRules.f_46140_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46150_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46131_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46132_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46124_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46125_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46143_).m_151489_(0, null);
    }

    /**
     * Deletes a world by name if it exists.
     * Only LWRanked worlds can be deleted.
     *
     * @param worldName The world directory name to delete
     */
    public static void deleteWorld(String worldName) {
        // Called directly by purgeReplayWorlds and restartTrainingWorld, and after a prefix check
        // by the other callers. This guard is the last one.
        if (worldName == null || worldName.isEmpty()) {
            LOGGER.warn("Cannot delete world with null or empty name");
            return;
        }

        // Safety: only delete LWRanked worlds
        if (!worldName.startsWith("lwr_")) {
            // Any name with "lwr_" passes, so ranked, training, co-op and replay worlds can all be
            // deleted here; isManagedWorld uses the same test.
            LOGGER.warn("Refusing to delete non-LWRanked world: {}", worldName);
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LevelStorageSource storage = mc.m_91392_();

        // Check if level exists
        if (!Files.exists(storage.m_78257_().resolve(worldName))) {
            // A missing folder only logs, so deleting twice is harmless.
            LOGGER.info("World '{}' does not exist, nothing to delete", worldName);
            return;
        }

        // Attempt to delete
        LOGGER.info("Attempting to delete world '{}'", worldName);

        try {
            // Access the world directory and delete it; the access (and its lock) is closed even when
            // the delete fails.
            try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(worldName)) {
                access.m_78311_();
            }
            LOGGER.info("Successfully deleted world '{}'", worldName);
        } catch (IOException e) {
            LOGGER.error("Failed to delete world '{}': {}", worldName, e.getMessage());
        } catch (Exception e) {
            // Other failures are logged with their stack trace and swallowed, like IOException, so
            // callers cannot tell that the delete failed.
            LOGGER.error("Unexpected error deleting world '{}'", worldName, e);
        }
    }

    /**
     * Leaves the current world and deletes the specified ranked world.
     * Call this when a match ends to clean up.
     *
     * @param worldName The world name to delete after leaving
     */
    public static void leaveAndDeleteRankedWorld(@Nullable String worldName) {
        Minecraft mc = Minecraft.m_91087_();

        // Disconnect first
        if (mc.f_91073_ != null) {
            LOGGER.info("Leaving current level before deleting world '{}'", worldName);
            mc.f_91073_.m_7462_();
            // The world is left even when the name below is not a ranked world.
            mc.m_91399_();
        }

        // Only proceed if it's an LWRanked ranked world
        if (!isRankedWorld(worldName)) {
            // Only ranked names are deleted here; null, training, co-op and replay names are
            // skipped after the disconnect.
            LOGGER.info("No ranked world to delete (level name: {}), skipping deletion", worldName);
            return;
        }

        deleteWorld(worldName);
    }

    /**
     * Returns the world name prefix used for ranked worlds.
     * Can be used to identify ranked worlds for cleanup.
     *
     * @return The world name prefix
     */
    public static String getRankedWorldPrefix() {
        return RANKED_WORLD_PREFIX;
    }

    /**
     * Returns the world name prefix used for training worlds.
     *
     * @return The training world name prefix
     */
    public static String getTrainingWorldPrefix() {
        return TRAINING_WORLD_PREFIX;
    }

    /**
     * Checks if a given level name is an LWRanked-managed world
     * (any world whose name starts with "lwr_").
     *
     * @param levelName The level name to check (may be null)
     * @return {@code true} if the world is managed by LWRanked
     */
    public static boolean isManagedWorld(@Nullable String levelName) {
        return levelName != null && levelName.startsWith("lwr_");
    }

    /**
     * Checks if a given level name is an LWRanked ranked world.
     *
     * @param levelName The level name to check (may be null)
     * @return {@code true} if the world is an LWRanked ranked world created for a match
     */
    public static boolean isRankedWorld(@Nullable String levelName) {
        return levelName != null && levelName.startsWith(RANKED_WORLD_PREFIX);
    }
}
