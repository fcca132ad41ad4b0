/*
 * The buttons work from the first frame, while Minecraft enables them only after a short delay.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's DeathScreen: the cause of death, Respawn and Title Screen. */
public class DeathScreen extends Screen {
    /** The cause of death (causeOfDeath). */
    private final Component f_95910_;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.f_95910_ = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), b -> {
            f_96541_.f_91074_.m_7583_();
            f_96541_.m_91152_(null);
        }).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
        // Leaves at once, unlike Minecraft, which asks for confirmation outside hardcore.
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.titleScreen"), b -> PauseScreen.leave(f_96541_))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFFFF);
        if (f_95910_ != null) graphics.m_280653_(f_96547_, f_95910_, f_96543_ / 2, 85, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
