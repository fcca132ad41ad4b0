/*
 * Mutable record of the client player, with public fields filled directly or through the
 * four-argument constructor.
 */
package com.valranix.ranked.network;

/**
 * Information about the client player.
 */

public class UserInfo {
    public String uuid;
    public String name;
    public int elo;
    public String role;

    /**
     * Leaves uuid, name and role null and elo at 0 until the fields are assigned.
     */
    public UserInfo() {}

    public UserInfo(String uuid, String name, int elo, String role) {
        this.uuid = uuid;
        this.name = name;
        this.elo = elo;
        this.role = role;
    }

    @Override
    public String toString() {
        return "UserInfo{uuid='" + uuid + "', name='" + name + "', elo=" + elo + ", role='" + role + "'}";
    }
}
