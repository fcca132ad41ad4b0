/*
 * Holds string names for replay event types, plus bit flags for a player's movement state. Each
 * flag is a distinct bit, so several flags can be OR-ed into one int and tested with a bitwise
 * AND.
 */
package com.valranix.ranked.recording;

public final class EventTypes {
    private EventTypes() {}
    public static final String META = "META";
    public static final String POSITION = "POSITION";
    /**
     * Flags take the values 1, 2, 4 and 8, so sneaking while swinging is 0x01 | 0x08 = 9.
     */
    public static final int FLAG_SNEAKING = 0x01;
    public static final int FLAG_SPRINTING = 0x02;
    public static final int FLAG_FLYING = 0x04;
    public static final int FLAG_SWINGING = 0x08;
    public static final String EQUIPMENT = "EQUIPMENT";
    public static final String DEATH = "DEATH";
    public static final String ADVANCEMENT = "ADVANCEMENT";
    public static final String LUCKY_BLOCK = "LUCKY_BLOCK";
    public static final String DIMENSION_CHANGE = "DIMENSION_CHANGE";
    public static final String BLOCK_BREAK = "BLOCK_BREAK";
    public static final String BLOCK_PLACE = "BLOCK_PLACE";
    public static final String EXPLOSION = "EXPLOSION";
    public static final String ENTITY_SPAWN = "ENTITY_SPAWN";
    public static final String ENTITY_STATE = "ENTITY_STATE";
    public static final String BOSS_POSITION = "BOSS_POSITION";
}
