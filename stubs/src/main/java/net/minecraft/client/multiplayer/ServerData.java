package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's ServerData: a server's name and address (the LAN flag is not kept). */
public class ServerData {
    public String f_105362_;
    public String f_105363_;

    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
