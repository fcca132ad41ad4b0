/*
 * Edits one line of text with typed characters and a few keys, without the selection that
 * Minecraft's field supports.
 */
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters and keys. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    /** Sets the text when the filter accepts it, cut to the maximum length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value.substring(0, length));
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void insert(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor += text.length();
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!isFocused() || !f_93623_ || c < ' ' || c == 127) return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !f_93623_) return false;
        // Only these keys are handled; unlike Minecraft, there is no selection, no clipboard
        // shortcuts and no word jumps.
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) delete(cursor - 1);
            }
            case 261 -> { // delete
                if (cursor < value.length()) delete(cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = value.length(); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    private void delete(int at) {
        String next = value.substring(0, at) + value.substring(at + 1);
        if (!filter.test(next)) return;
        value = next;
        cursor = at;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        // A click always moves the cursor to the end here, while Minecraft places it at the
        // clicked character.
        cursor = value.length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), 0xFF000000);
        int textY = m_252907_() + (m_93694_() - 8) / 2;
        if (!value.isEmpty()) {
            graphics.m_280056_(font, value, m_252754_() + 4, textY, 0xE0E0E0, true);
        } else if (hint != null && !isFocused()) {
            graphics.m_280430_(font, hint, m_252754_() + 4, textY, 0x707070);
        }
    }
}
