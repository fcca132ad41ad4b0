package com.mojang.authlib.exceptions;

/** Stand-in for Mojang's libraries's AuthenticationException: only what the mod calls. */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
