package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** Stand-in for Minecraft's TranslatableContents: a language key and its arguments. */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    /** Translates the key and fills %s / %1$s with the arguments (components as their text). */
    @Override
    public String text() {
        String pattern = Language.get(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index = -1;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            char conv = pattern.charAt(j);
            // Here a missing argument gives empty text and %d is filled like %s. The game fills
            // only %s and shows the whole pattern unformatted on any other conversion or a missing
            // argument.
            if (conv == '%') {
                out.append('%');
            } else if (conv == 's' || conv == 'd') {
                int at = index >= 0 ? index : next++;
                out.append(at < args.length ? argText(args[at]) : "");
            } else {
                out.append(pattern, i, j + 1);
            }
            i = j;
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
