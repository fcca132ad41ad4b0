/*
 * Mutable holder for one replay event: a type name, a time value t and a JSON data object.
 */
package com.valranix.ranked.recording;

import com.google.gson.JsonObject;

public class ReplayEvent {
    public String type;
    public long t;
    public JsonObject data;

    public ReplayEvent(String type, long t, JsonObject data) {
        this.type = type;
        this.t = t;
        this.data = data;
    }
}
