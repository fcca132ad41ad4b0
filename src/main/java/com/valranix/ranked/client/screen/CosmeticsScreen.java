/*
 * Shows the cosmetics the player owns and lets a left click on a row equip or unequip it. When the
 * screen initialises with an empty list and no load pending, load() fetches /me/cosmetics, and
 * onLoaded() parses the reply into Owned records with defaults for missing fields. Each equip or
 * unequip request reloads the whole list from its callback. The scroll offset and visibleRows()
 * select the slice of owned that is drawn and hit-tested, so m_88315_ and rowAt() must keep the
 * same row geometry. The status line reports missing authentication, loading, an empty list or a
 * bad response.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Gerer ses cosmetiques : couronnes, ailes, capes.
 *
 * Liste les cosmetiques possedes ; un clic sur une ligne equipe le
 * cosmetique (POST /me/cosmetics/{id}/equip) ou le retire s'il est deja
 * porte (POST /me/cosmetics/unequip), puis la liste est rechargee.
 */
public class CosmeticsScreen extends LWRScreenBase {

    private static final int ROW_HEIGHT = 26;
    private static final int LIST_TOP = 62;
    private static final int LIST_MAX_WIDTH = 340;
    /**
     * Space kept under the list for the back button, which sits 28 pixels above the bottom edge.
     */
    private static final int BOTTOM_RESERVED = 60;

    /**
     * ARGB colours; the equipped tint is painted over the alternating stripe, so both show
     * through.
     */
    private static final int COLOR_ROW_BG = 0x40000000;
    private static final int COLOR_ROW_BG_ALT = 0x22FFFFFF;
    private static final int COLOR_ROW_EQUIPPED = 0x332FD4A0;

    /**
     * The type picks the slot label and the unequip slot, the id is used in the equip path, and
     * equipped decides which request toggle() sends.
     */
    private record Owned(String id, String name, String type, @Nullable String seasonLabel,
                         @Nullable Integer rank, String source, boolean equipped) {}

    private final List<Owned> owned = new ArrayList<>();

    /**
     * Init can run more than once, for example on resize, so this flag keeps a pending request
     * from being duplicated.
     */
    private boolean loading = false;
    private int scroll = 0;
    @Nullable
    private Component status = null;
    private int statusColor = TEXT_MUTED;

    public CosmeticsScreen() {
        super(Component.m_237115_("lwranked.cosmetics.title"));
    }

    private int listWidth() {
        return Math.min(LIST_MAX_WIDTH, f_96543_ - 40);
    }

    private int listLeft() {
        return (f_96543_ - listWidth()) / 2;
    }

    /**
     * At least one row even on tiny screens; for a height of 240, (240 - 60 - 62) / 26 = 4 rows.
     */
    private int visibleRows() {
        return Math.max(1, (f_96544_ - BOTTOM_RESERVED - LIST_TOP) / ROW_HEIGHT);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        m_142416_(LWRButton.secondary(centerX(200), f_96544_ - 28,
                200, 20, Component.m_237115_("lwranked.button.back"), TEXT_MUTED, b -> {
            if (f_96541_ != null) {
                f_96541_.m_91152_(new RankedTitleScreen());
            }
        }));

        // A non-empty list is kept across re-inits rather than fetched again.
        if (owned.isEmpty() && !loading) {
            load();
        }
    }

    private void load() {
        if (!NetworkManager.isAuthenticated()) {
            setStatus(Component.m_237115_("lwranked.error.not_authenticated"), ACCENT_RED);
            return;
        }
        loading = true;
        setStatus(Component.m_237115_("lwranked.cosmetics.loading"), TEXT_MUTED);
        // The reply is parsed on the client thread, so owned is only mutated there.
        RestClient.thenOnClientThread(RestClient.getAuthed("/me/cosmetics"), this::onLoaded);
    }

    private void onLoaded(JsonElement json) {
        loading = false;
        owned.clear();
        // Anything other than an object with an "owned" array is reported as a load failure and
        // leaves the list empty.
        if (json.isJsonObject() && json.getAsJsonObject().has("owned")) {
            JsonArray arr = json.getAsJsonObject().getAsJsonArray("owned");
            for (JsonElement el : arr) {
                // Non-object entries are skipped silently.
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // A season only counts if it is a JSON object, so its label stays null otherwise.
                JsonObject season = o.has("season") && o.get("season").isJsonObject()
                        ? o.getAsJsonObject("season") : null;
                // Missing fields fall back to defaults; rank stays null when absent or JSON null,
                // and equipped is false when absent.
                owned.add(new Owned(
                        str(o, "id", ""),
                        str(o, "name", "?"),
                        str(o, "type", "CROWN"),
                        season == null ? null : str(season, "label", null),
                        o.has("rank") && !o.get("rank").isJsonNull() ? o.get("rank").getAsInt() : null,
                        str(o, "source", "STAFF"),
                        o.has("equipped") && o.get("equipped").getAsBoolean()));
            }
            // Clearing the status when items exist hides the loading message.
            status = owned.isEmpty() ? Component.m_237115_("lwranked.cosmetics.empty") : null;
            statusColor = TEXT_MUTED;
        } else {
            setStatus(Component.m_237115_("lwranked.cosmetics.load_failed"), ACCENT_RED);
        }
    }

    @Nullable
    private static String str(JsonObject o, String key, @Nullable String dflt) {
        // Returns dflt both when the key is absent and when it holds JSON null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : dflt;
    }

    /**
     * Unequip goes by type, freeing that slot; equip goes by id; either way the list is reloaded
     * so the equipped flags come from the server.
     */
    private void toggle(Owned item) {
        if (item.equipped()) {
            JsonObject body = new JsonObject();
            body.addProperty("type", item.type());
            RestClient.thenOnClientThread(RestClient.post("/me/cosmetics/unequip", body, true),
                    json -> load());
        } else {
            RestClient.thenOnClientThread(
                    RestClient.post("/me/cosmetics/" + item.id() + "/equip", new JsonObject(), true),
                    json -> load());
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the primary button toggles; other buttons fall through to the base screen.
        if (button == 0) {
            int row = rowAt(mouseX, mouseY);
            if (row >= 0) {
                toggle(owned.get(row));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // The scroll is clamped so the last page stays full: 6 items with 4 visible rows allow
        // offsets 0 to 2. The wheel is always consumed.
        int max = Math.max(0, owned.size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollDelta)));
        return true;
    }

    /**
     * Uses the same left, width, LIST_TOP and ROW_HEIGHT as rendering and returns an index into
     * owned, or -1 outside a visible row.
     */
    private int rowAt(double mouseX, double mouseY) {
        int left = listLeft();
        if (mouseX < left || mouseX > left + listWidth()) return -1;
        int last = Math.min(scroll + visibleRows(), owned.size());
        for (int i = scroll; i < last; i++) {
            int y = LIST_TOP + (i - scroll) * ROW_HEIGHT;
            if (mouseY >= y && mouseY < y + ROW_HEIGHT) return i;
        }
        return -1;
    }

    private void setStatus(Component msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    // ------------------------------------------------------------------------
    // Rendu
    // ------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int cx = f_96543_ / 2;
        drawCenteredLetterSpaced(g, f_96539_.getString(), cx, 18, TEXT_PRIMARY, 2);
        g.m_280509_(cx - 30, 30, cx + 30, 31, ACCENT_EMERALD);

        // Rappel de la regle.
        g.m_280653_(f_96547_, Component.m_237115_("lwranked.cosmetics.rule"), cx, 40, TEXT_DIM);

        int left = listLeft();
        int width = listWidth();

        int last = Math.min(scroll + visibleRows(), owned.size());
        for (int i = scroll; i < last; i++) {
            // The stripe alternates by on-screen position, so the top visible row always gets
            // COLOR_ROW_BG.
            renderRow(g, owned.get(i), left, LIST_TOP + (i - scroll) * ROW_HEIGHT, width, (i - scroll) % 2 == 0);
        }

        if (status != null) {
            // Drawn after the rows, so the message sits over the first row area.
            g.m_280653_(f_96547_, status, cx, 86, statusColor);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderRow(GuiGraphics g, Owned o, int x, int y, int width, boolean even) {
        // Filling ROW_HEIGHT - 2 leaves a 2-pixel gap between rows.
        g.m_280509_(x, y, x + width, y + ROW_HEIGHT - 2, even ? COLOR_ROW_BG : COLOR_ROW_BG_ALT);
        if (o.equipped()) {
            g.m_280509_(x, y, x + width, y + ROW_HEIGHT - 2, COLOR_ROW_EQUIPPED);
            g.m_280509_(x, y, x + 2, y + ROW_HEIGHT - 2, ACCENT_EMERALD);
        }

        // Ligne 1 : nom
        g.m_280056_(f_96547_, o.name(), x + 8, y + 4, TEXT_PRIMARY, false);

        // Ligne 2 : emplacement, saison, rang
        String slot = switch (o.type()) {
            case "CROWN" -> Component.m_237115_("lwranked.cosmetics.slot.crown").getString();
            case "WINGS" -> Component.m_237115_("lwranked.cosmetics.slot.wings").getString();
            // Any type other than CROWN or WINGS, unknown ones included, is labelled as a cape.
            default -> Component.m_237115_("lwranked.cosmetics.slot.cape").getString();
        };
        StringBuilder line2 = new StringBuilder(slot);
        if (o.seasonLabel() != null) line2.append("  -  ").append(o.seasonLabel());
        if (o.rank() != null) line2.append("  -  #").append(o.rank());
        g.m_280056_(f_96547_, line2.toString(), x + 8, y + 14, TEXT_MUTED, false);

        // Etat equipe / a equiper, aligne a droite
        Component action = Component.m_237115_(o.equipped()
                ? "lwranked.cosmetics.equipped" : "lwranked.cosmetics.equip");
        int actionColor = o.equipped() ? ACCENT_EMERALD : TEXT_DIM;
        // Right-aligned by subtracting the measured text width from the row's right edge minus 8
        // pixels of margin.
        g.m_280614_(f_96547_, action,
                x + width - 8 - f_96547_.m_92852_(action), y + 9, actionColor, false);
    }
}
