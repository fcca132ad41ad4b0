package com.valranix.ranked.client.screen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Squelette partage des ecrans "run termine" affiches par-dessus la scene
 * de mort (par exemple {@link CoopRunOverScreen}).
 *
 * Porte ce qui est le meme d'un ecran a l'autre : le fond assombri, le titre,
 * la ligne principale, la cause de la mort et la ligne de score. Chaque
 * sous-classe peut ensuite ajouter ses propres lignes.
 *
 * Ni Echap ni la pause ne s'appliquent a ces ecrans.
 */
public abstract class DeathOverlayScreen extends Screen {

    // Degrade vertical (ARGB) dessine par-dessus la scene.
    private static final int OVERLAY_TOP = 0x60500000;
    private static final int OVERLAY_BOTTOM = 0xA0803030;

    protected static final int BUTTON_WIDTH = 200;
    protected static final int BUTTON_HEIGHT = 20;

    protected static final int TITLE_COLOR = 0xFFFF5A5A;
    protected static final int ACCENT_EMERALD = 0xFF2FD4A0;
    protected static final int TEXT_PRIMARY = 0xFFF2F2F7;
    protected static final int TEXT_MUTED = 0xFFB0B0C0;

    private static final int FIRST_LINE_Y = 85;
    private static final int LINE_HEIGHT = 12;

    @Nullable
    protected final Component causeOfDeath;

    /**
     * This component stays in place when f_91074_ is null during m_7856_.
     */
    private Component score = Component.m_237119_();

    protected DeathOverlayScreen(Component title, @Nullable Component causeOfDeath) {
        super(title);
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The score is rebuilt each time m_7856_ runs, so it shows the value read then, not a
            // live one.
            score = Component.m_237115_("deathScreen.score").m_130946_(": ")
                    .m_7220_(Component.m_237113_(Integer.toString(mc.f_91074_.m_36344_()))
                            .m_130940_(ChatFormatting.YELLOW));
        }
    }

    /**
     * Lignes optionnelles sous le score, dans l'ordre d'empilement vertical
     * (cf {@link CoopRunOverScreen} qui ajoute le bilan et le(s) partenaire(s)).
     * Par defaut, n'ajoute rien.
     */
    protected void collectExtraLines(List<Component> lines) {}

    // Ligne principale sous le titre, propre a chaque ecran.
    protected abstract Component headline();

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280024_(0, 0, f_96543_, f_96544_, OVERLAY_TOP, OVERLAY_BOTTOM);

        int centerX = f_96543_ / 2;

        // Titre en grand (echelle 2).
        guiGraphics.m_280168_().m_85836_();
        // Coordinates inside the scaled block are halved: x centerX / 2 and y 30 land at centerX
        // and 60 on screen. The push and pop pair keeps the scale from reaching later lines.
        guiGraphics.m_280168_().m_85841_(2f, 2f, 2f);
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX / 2, 30, TITLE_COLOR);
        guiGraphics.m_280168_().m_85849_();

        // The headline is drawn at 85 and the next line at 99. Without a cause of death the score
        // moves up by 12, and the extra lines follow it.
        int y = FIRST_LINE_Y;

        guiGraphics.m_280653_(f_96547_, headline(), centerX, y, TEXT_PRIMARY);
        y += 14; // petit espace supplementaire apres la ligne principale

        if (causeOfDeath != null) {
            guiGraphics.m_280653_(f_96547_, causeOfDeath, centerX, y, TEXT_PRIMARY);
            y += LINE_HEIGHT;
        }

        guiGraphics.m_280653_(f_96547_, score, centerX, y, TEXT_PRIMARY);
        y += LINE_HEIGHT;

        // A fresh list is built every frame, so subclasses read their values anew on each draw.
        List<Component> extra = new ArrayList<>();
        collectExtraLines(extra);
        for (Component line : extra) {
            guiGraphics.m_280653_(f_96547_, line, centerX, y, TEXT_MUTED);
            y += LINE_HEIGHT;
        }

        // This is called after the text so whatever it draws lands on top.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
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
