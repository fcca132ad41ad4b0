package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Screen: widgets, rendering and input dispatch (only what the mod calls). */
public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    protected int f_96543_;
    protected int f_96544_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Entry used when the screen is shown (or the window resized): sets the size; the first time inits, later rebuilds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) m_232761_();
        else m_7856_();
        initialized = true;
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7856_();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener widget) {
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void m_169413_() {
        children.clear();
        setFocused(null);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** Draws every widget, then the tooltip of the hovered one. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) {
            if (widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                for (var line : f_96547_.m_92923_(widget.getTooltip().message(), 200)) {
                    graphics.m_280649_(f_96547_, line, mouseX + 12, mouseY - 12, 0xFFFFFF, true);
                    mouseY += f_96547_.f_92710_ + 1;
                }
                break;
            }
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        // One flat translucent colour; the game's background draws a gradient starting at this
        // colour over a world, and the dirt texture otherwise.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    /** A click goes to the first widget under it, which takes the focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(widget)) setFocused(widget);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    /**
     * Always false here, and no widget sees the release; the game passes it on to the widget under
     * the mouse.
     */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** Escape closes the screen when allowed; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled here; the game's screen also moves focus with Tab and the arrow
        // keys.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }
}
