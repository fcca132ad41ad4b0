/*
 * Records each drawn text as an "x,y text" string placed through the pose matrix instead of
 * rendering it, and the fill, gradient and texture calls draw nothing, unlike Minecraft, where
 * they draw on screen.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Vector3f;

/** Stand-in for Minecraft's GuiGraphics: records drawn text ("x,y text") and draws no pixels. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> lines = new ArrayList<>();
    private int lastY;
    private int lastEnd;

    public GuiGraphics(Minecraft minecraft) {
    }

    /** Every text drawn so far, as "x,y text" in screen coordinates, in draw order. */
    public List<String> drawnLines() {
        return lines;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /**
     * Records one text; a text drawn on the same line right after the previous one (within 5 px,
     * as letter-spaced titles are drawn one character at a time) extends that entry instead.
     */
    private int record(Font font, String text, int x, int y) {
        int end = x + font.m_92895_(text);
        Vector3f from = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        Vector3f to = pose.m_85850_().m_252922_().transformPosition(new Vector3f(end, y, 0));
        int atX = Math.round(from.x);
        int atY = Math.round(from.y);
        if (!lines.isEmpty() && atY == lastY && atX >= lastEnd && atX <= lastEnd + 5) {
            lines.set(lines.size() - 1, lines.get(lines.size() - 1) + text);
        } else {
            lines.add(atX + "," + atY + " " + text);
        }
        lastY = atY;
        lastEnd = Math.round(to.x);
        return end;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return record(font, text, x, y);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return record(font, text, x, y);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return record(font, text.getString(), x, y);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return record(font, text.getString(), x, y);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return record(font, text.text(), x, y);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        record(font, text, centerX - font.m_92895_(text) / 2, y);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280137_(font, text.text(), centerX, y, color);
    }

    /**
     * The body is empty here, so nothing is filled; Minecraft fills the rectangle with the colour.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }
}
