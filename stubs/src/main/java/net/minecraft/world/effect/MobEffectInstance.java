/*
 * Stores its values unchanged and never ticks, so the duration never counts down as Minecraft's
 * does.
 */
package net.minecraft.world.effect;

/** Stand-in for Minecraft's MobEffectInstance: an effect with duration, amplifier and display flags. */
public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19557_() {
        return duration;
    }

    public int m_19564_() {
        return amplifier;
    }

    public boolean m_19571_() {
        return ambient;
    }

    public boolean m_19572_() {
        return visible;
    }

    public boolean m_19575_() {
        return showIcon;
    }

    @Override
    public String toString() {
        // Always prints the amplifier, where Minecraft leaves out " x 1" when the amplifier is 0.
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
