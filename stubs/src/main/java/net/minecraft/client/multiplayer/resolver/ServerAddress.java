package net.minecraft.client.multiplayer.resolver;

/** Stand-in for Minecraft's ServerAddress: host and port. */
public record ServerAddress(String host, int port) {
    /** Parse "host", "host:port", "[ipv6]" or "[ipv6]:port"; the default port is 25565. */
    public static ServerAddress m_171864_(String text) {
        String s = text.trim();
        String host = s;
        String port = null;
        if (s.startsWith("[") && s.contains("]")) {
            host = s.substring(1, s.indexOf(']'));
            String rest = s.substring(s.indexOf(']') + 1);
            if (rest.startsWith(":")) port = rest.substring(1);
        } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            host = s.substring(0, s.indexOf(':'));
            port = s.substring(s.indexOf(':') + 1);
        }
        try {
            return new ServerAddress(host, port == null ? 25565 : Integer.parseInt(port));
        } catch (NumberFormatException e) {
            // A bad port keeps the host with port 25565, unlike Minecraft, which returns its
            // invalid address.
            return new ServerAddress(host, 25565);
        }
    }
}
