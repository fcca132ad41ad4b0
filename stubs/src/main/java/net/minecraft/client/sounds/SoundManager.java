package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;
import net.minecraft.client.resources.sounds.SoundInstance;
import org.slf4j.Logger;

/** Stand-in for Minecraft's SoundManager: playing a sound logs it. */
public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Play a sound. */
    public void m_120367_(SoundInstance sound) {
        LOGGER.info("[sound] {}", sound.sound());
    }
}
