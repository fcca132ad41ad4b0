package com.valranix.ranked.friend;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Recognises e4mc's domain-assignment chat message, hands the assigned relay address to
 * the co-op session and tells whether the message should be hidden.
 * Also validates relay hosts received from the server before a guest dials them.
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class CoopRelayWatcher {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * e4mc chat message keys carrying the assigned domain.
     */
    private static final String E4MC_DOMAIN_KEY = "text.e4mc_minecraft.domainAssigned";
    private static final String E4MC_HIDDEN_KEY = "text.e4mc_minecraft.hiddenDomain";

    private CoopRelayWatcher() {}

    /**
     * True if the message is an e4mc domain message AND a co-op session is active.
     * The domain is passed on to CoopManager.
     */
    public static boolean captureAndShouldHide(@Nullable Component message) {
        // Any other message returns false and is shown as usual.
        String domain = extractDomain(message);
        if (domain == null) return false;
        LOGGER.info("[Coop] Adresse publique attribuee par le relais (masquee a l'ecran)");
        // Keep the address: it is what turns the host's COOP_HOST_READY into the guest's
        // COOP_CONNECT. The address itself is not logged.
        CoopManager.onRelayAddress(domain);
        // The domain is handed over even without a session, where it is only stored. The message
        // is hidden only during a session.
        return CoopManager.isInCoopSession();
    }

    /** Every received chat message passes here; e4mc's domain message is hidden during a session. */
    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        if (captureAndShouldHide(event.getMessage())) event.setCanceled(true);
    }

    /** Returns the assigned domain if this is an e4mc domain message, else null. */
    @Nullable
    private static String extractDomain(@Nullable Component message) {
        // Only translatable messages can carry the e4mc keys.
        if (message == null || !(message.m_214077_() instanceof TranslatableContents tc)) {
            return null;
        }
        String key = tc.m_237508_();
        // Both keys carry the domain as their first argument.
        if (!E4MC_DOMAIN_KEY.equals(key) && !E4MC_HIDDEN_KEY.equals(key)) return null;

        Object[] args = tc.m_237523_();
        if (args.length > 0 && args[0] != null) {
            // The first argument may be a Component or any other object. Both are turned into text
            // before cleaning.
            String candidate = args[0] instanceof Component arg ? arg.getString() : args[0].toString();
            String cleaned = clean(candidate);
            // A first argument that fails clean falls through to the clipboard search.
            if (cleaned != null) return cleaned;
        }
        // Otherwise look for the domain in a copy-to-clipboard click action.
        return fromClipboardAction(message);
    }

    /** Best-effort fallback reading the assigned domain out of a copy-to-clipboard action. */
    @Nullable
    private static String fromClipboardAction(Component message) {
        ClickEvent clickEvent = message.m_7383_().m_131182_();
        if (clickEvent != null && clickEvent.m_130622_() == ClickEvent.Action.COPY_TO_CLIPBOARD) {
            String value = clean(clickEvent.m_130623_());
            if (value != null) return value;
        }
        // Walk siblings in case the clipboard action sits on a child component.
        for (Component sibling : message.m_7360_()) {
            String found = fromClipboardAction(sibling);
            if (found != null) return found;
        }
        return null;
    }

    /** Accepts only domain-shaped strings (dot, no whitespace). */
    @Nullable
    private static String clean(@Nullable String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // " abc.e4mc.link " becomes "abc.e4mc.link". "localhost" is rejected for lacking a dot,
        // and "a b.c" for its space.
        if (value.isEmpty() || value.contains(" ") || !value.contains(".")) return null;
        return value;
    }

    /**
     * The only tunnel domains a guest will connect to.
     */
    private static final String[] RELAY_DOMAINS = {
        "e4mc.link",
    };

    /** Maximum length of a host name, dots included. */
    private static final int MAX_HOST_LENGTH = 253;

    /**
     * Accepts only well-formed hosts of the relay domains and returns them lowercased,
     * without trailing dots; null for anything else.
     */
    @Nullable
    public static String sanitizeRelayHost(@Nullable String raw) {
        if (raw == null) return null;
        // Drop the trailing dots of a fully qualified name.
        String host = raw.trim().toLowerCase(Locale.ROOT);
        // "X.E4MC.LINK.." becomes "x.e4mc.link".
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }

        // The length is checked after trimming and stripping. A string of only dots ends up empty
        // and is refused.
        if (host.isEmpty() || host.length() > MAX_HOST_LENGTH) return null;
        if (!host.matches("[a-z0-9.-]+")) return null;
        // The -1 limit keeps empty labels, so "a..e4mc.link" yields an empty label that fails the
        // pattern. Each label is 1 to 63 characters with no hyphen at either end.
        for (String label : host.split("\\.", -1)) {
            if (!label.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) return null;
        }

        for (String domain : RELAY_DOMAINS) {
            // Matching on "." + domain accepts "x.e4mc.link" and "e4mc.link" itself, but not
            // "xe4mc.link".
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return host;
            }
        }
        return null;
    }
}
