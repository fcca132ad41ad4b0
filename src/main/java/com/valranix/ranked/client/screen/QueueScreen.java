/*
 * Shows a "queuing" screen that counts up from the moment it was built, while the player waits for
 * a match. Each frame it draws the elapsed time as minutes and seconds from the local clock, plus
 * cycling dots driven by the tick counter. While the screen is up, a single QUEUE_STATUS handler
 * stores the position and queue size, and the summary line appears only after a reported queue
 * size above zero. Both the Cancel button and Escape send QUEUE_LEAVE. The handler is registered
 * when the widgets are built and unregistered and cleared in m_7861_.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * "Queuing..." screen shown while the player waits for a match. A live elapsed-time counter is
 * shown, computed locally each frame so it keeps counting up even if the server's status
 * updates are sparse or absent. Listens for QUEUE_STATUS updates (position, queue size, and
 * wait time) for additional context.
 */
@SuppressWarnings("null")
public class QueueScreen extends LWRScreenBase {

    /** Max width of the content column. */
    private static final int PANEL_MAX_WIDTH = 240;

    private final long queueStartTime;
    private int queuePosition = 0;
    private int playersInQueue = 0;
    private long serverWaitTimeMs = 0;
    private int dotAnimationTick = 0;

    @Nullable
    private Consumer<JsonObject> queueStatusHandler = null;

    public QueueScreen() {
        super(Component.m_237115_("lwranked.queue.title"));
        this.queueStartTime = System.currentTimeMillis();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The null check means a rerun of this method registers no second listener, while the
        // button below is added each time.
        if (queueStatusHandler == null) {
            queueStatusHandler = this::onQueueStatus;
            NetworkManager.on("QUEUE_STATUS", queueStatusHandler);
        }

        // The panel is the screen width minus a 40-pixel margin, capped at PANEL_MAX_WIDTH. For
        // example, a width of 200 gives 160 and a width of 400 gives 240.
        int w = Math.min(PANEL_MAX_WIDTH, this.f_96543_ - 40);
        m_142416_(LWRButton.secondary(centerX(w), this.f_96544_ / 2 + 50, w, 20,
                Component.m_237115_("lwranked.queue.cancel"), ACCENT_RED, this::onCancel));
    }

    private void onQueueStatus(JsonObject payload) {
        // Each field is updated only when its key is present, so a partial payload keeps the
        // earlier values.
        if (payload.has("position")) queuePosition = payload.get("position").getAsInt();
        if (payload.has("playersInQueue")) playersInQueue = payload.get("playersInQueue").getAsInt();
        if (payload.has("waitTimeMs")) serverWaitTimeMs = payload.get("waitTimeMs").getAsLong();
    }

    private void onCancel(Button button) {
        NetworkManager.send("QUEUE_LEAVE", new JsonObject());
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91152_(new RankedTitleScreen());
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        dotAnimationTick++;
    }

    @Override
    @SuppressWarnings("null")
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int cx = this.f_96543_ / 2;
        int w = Math.min(PANEL_MAX_WIDTH, this.f_96543_ - 40);
        int x = centerX(w);
        int y = this.f_96544_ / 2 - 60;

        // Title.
        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.queue.title").getString(), cx, y, TEXT_MUTED, 2);

        // Animated "searching" text with cycling dots.
        String searching = Component.m_237115_("lwranked.queue.searching").getString() + getAnimatedDots();
        drawScaledCentered(g, searching, cx, y + 16, 1.3f, TEXT_PRIMARY);

        // Live wait counter (locally computed so it ticks every frame).
        drawAccentPanel(g, x, y + 42, w, 40, ACCENT_EMERALD);
        // This is measured from construction, not from serverWaitTimeMs, so the counter keeps
        // moving with no server updates.
        long elapsedMs = System.currentTimeMillis() - queueStartTime;
        drawScaledCentered(g, formatTime(elapsedMs), cx, y + 49, 2f, ACCENT_EMERALD);

        // Queue summary from the server.
        if (playersInQueue > 0) {
            g.m_280653_(this.f_96547_,
                    Component.m_237110_("lwranked.queue.position", String.valueOf(queuePosition),
                            String.valueOf(playersInQueue)),
                    cx, y + 68, TEXT_MUTED);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private String getAnimatedDots() {
        // There is one step every 10 ticks, cycling through 0 to 3 dots. Ticks 0–9 give "", ticks
        // 10–19 give ".", ticks 30–39 give "...", and tick 40 starts over.
        int numDots = (dotAnimationTick / 10) % 4;
        return ".".repeat(numDots);
    }

    private String formatTime(long ms) {
        // Minutes are not wrapped into hours. For example, 125000 ms gives "2:05" and 3700000 ms
        // gives "61:40".
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Clearing the field after unregistering lets a later build register again and keeps a
        // repeat call from unregistering twice.
        if (queueStatusHandler != null) {
            NetworkManager.off("QUEUE_STATUS", queueStatusHandler);
            queueStatusHandler = null;
        }
    }

    @Override
    public boolean m_6913_() {
        // Returning false keeps the game from pausing while the player waits in the queue.
        return false;
    }

    @Override
    public void m_7379_() {
        // Escape leaves the queue, same as the Cancel button.
        if (NetworkManager.isConnected()) {
            NetworkManager.send("QUEUE_LEAVE", new JsonObject());
        }
        super.m_7379_();
    }
}
