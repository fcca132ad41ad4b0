package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

/** Stand-in for Mojang's libraries's session service: a plain stand-in that accepts every join and logs it. */
public class MinecraftSessionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public void joinServer(GameProfile profile, String accessToken, String serverId) throws AuthenticationException {
        if (profile == null || accessToken == null || serverId == null) {
            throw new AuthenticationException("Missing profile, token or server id");
        }
        LOGGER.info("[session] joinServer {} serverId={}", profile.getName(), serverId);
    }
}
