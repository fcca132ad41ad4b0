package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's SoundEvents: only what the mod calls. */
public class SoundEvents {
    public static final Holder<SoundEvent> f_12209_ = note("bass");
    public static final Holder<SoundEvent> f_12210_ = note("bell");
    public static final Holder<SoundEvent> f_12215_ = note("hat");
    public static final Holder<SoundEvent> f_12216_ = note("pling");
    public static final SoundEvent f_12496_ = new SoundEvent("minecraft:ui.toast.challenge_complete");

    private static Holder<SoundEvent> note(String instrument) {
        // A direct holder; Minecraft's are registered reference holders.
        return Holder.m_205709_(new SoundEvent("minecraft:block.note_block." + instrument));
    }
}
