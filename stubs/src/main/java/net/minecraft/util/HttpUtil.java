package net.minecraft.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/** Stand-in for Minecraft's HttpUtil: only what the mod calls. */
public class HttpUtil {
    /** A free local port. */
    public static int m_13939_() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
