package net.minecraft;

import com.mojang.logging.LogUtils;
import java.net.URI;
import org.slf4j.Logger;

/** Stand-in for Minecraft's Util: only what the mod calls. */
public class Util {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The platform; opening a link only logs it. */
    public static OS m_137581_() { return OS.CURRENT; }

    public enum OS {
        CURRENT;

        /** Open a URI. */
        public void m_137648_(URI uri) { LOGGER.info("[browser] {}", uri); }

        /** Open a URL given as text. */
        public void m_137646_(String url) { LOGGER.info("[browser] {}", url); }
    }
}
