package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's PauseScreen: Back to Game, Options, Open to LAN, Save and Quit. */
public class PauseScreen extends Screen {
    /**
     * Takes no argument, unlike the game's constructor, which takes whether to show the menu.
     */
    public PauseScreen() {
        super(Component.m_237115_("menu.game"));
    }

    /** Builds the buttons (init). */
    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 102;
        int y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null))
                .m_252987_(x, y + 16, 204, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"),
                b -> f_96541_.m_91152_(new OptionsScreen(this, f_96541_.f_91066_))).m_252987_(x, y + 96, 98, 20).m_253136_());
        // Publishes at once, in survival without cheats; the game's button opens the LAN settings
        // screen.
        Button lan = m_142416_(Button.m_253074_(Component.m_237115_("menu.shareToLan"), b -> {
            f_96541_.m_91092_().m_7386_(GameType.SURVIVAL, false, HttpUtil.m_13939_());
            b.f_93623_ = false;
        }).m_252987_(x + 106, y + 96, 98, 20).m_253136_());
        lan.f_93623_ = f_96541_.m_91092_() != null;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToMenu"), b -> leave(f_96541_))
                .m_252987_(x, y + 120, 204, 20).m_253136_());
    }

    /** Leaves the world for the title screen, showing the saving message meanwhile. */
    static void leave(Minecraft minecraft) {
        if (minecraft.f_91073_ != null) minecraft.f_91073_.m_7462_();
        minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        minecraft.m_91152_(new TitleScreen());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
