package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import org.slf4j.Logger;

/** Stand-in for Minecraft's WorldOpenFlows: creates and loads worlds under the saves folder (nothing is generated). */
public class WorldOpenFlows {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Create a new world: writes its settings file, then starts and joins it. */
    public void m_233157_(String name, LevelSettings settings, WorldOptions options, Supplier<String> preset) {
        WorldData data = new WorldData(settings, options, preset.get());
        try {
            LevelStorageSource.LevelStorageAccess access = levelSource.m_78260_(name);
            access.writeData(data);
            IntegratedServer.startAndJoin(minecraft, access, data);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create world " + name, e);
        }
    }

    /** Load an existing world; when it cannot be read, the given screen is shown instead. */
    public void m_233133_(Screen lastScreen, String name) {
        try {
            LevelStorageSource.LevelStorageAccess access = levelSource.m_78260_(name);
            IntegratedServer.startAndJoin(minecraft, access, access.readData());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not load world {}", name, e);
            minecraft.m_91152_(lastScreen);
        }
    }
}
