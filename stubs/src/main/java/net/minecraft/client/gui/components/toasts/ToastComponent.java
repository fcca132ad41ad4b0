package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's ToastComponent: keeps (and logs) every toast shown. */
public class ToastComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ToastComponent.class);
    private final List<SystemToast> toasts = new ArrayList<>();
    private int taken;

    public synchronized void addToast(SystemToast toast) {
        toasts.add(toast);
        LOGGER.info("[toast] {}", text(toast));
    }

    /** Every toast added since the last call, as "title: message". */
    public synchronized List<String> takeNewToasts() {
        List<String> lines = new ArrayList<>();
        for (SystemToast toast : toasts.subList(taken, toasts.size())) lines.add(text(toast));
        taken = toasts.size();
        return lines;
    }

    private static String text(SystemToast toast) {
        return toast.title().getString() + (toast.message() == null ? "" : ": " + toast.message().getString());
    }
}
