package com.valranix.ranked.update;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Comparaison de numeros de version du type {@code 1.4.2}, {@code v1.4}, {@code 1.5.0-beta.2}.
 *
 * <p>Les composantes numeriques sont comparees une a une (une composante absente vaut 0) ; a
 * numeros egaux, une pre-version ({@code -beta.2}) precede la version finale. Ce qui suit un
 * {@code +} (metadonnees de build) est ignore.
 *
 * <p>Une version illisible, comme le repli {@code "inconnue"} de {@link VersionGate} quand le mod
 * ne connait pas sa propre version, ne peut pas etre situee : la comparaison rend alors 0, et
 * elle n'est jamais declaree plus ancienne.
 */
public final class ModVersions {

    private ModVersions() {
    }

    /** Negatif si {@code current} est plus ancienne que {@code minimum}, 0 si egales ou illisibles. */
    public static int compare(String current, String minimum) {
        Parsed a = parse(current);
        Parsed b = parse(minimum);
        // An unreadable side cannot be placed before or after the other one.
        if (a == null || b == null) return 0;

        int length = Math.max(a.numbers.length, b.numbers.length);
        for (int i = 0; i < length; i++) {
            // Missing parts count as 0, so 1.2 and 1.2.0 are equal.
            long x = i < a.numbers.length ? a.numbers[i] : 0;
            long y = i < b.numbers.length ? b.numbers[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return compareQualifiers(a.qualifier, b.qualifier);
    }

    private record Parsed(long[] numbers, @Nullable String qualifier) {}

    @Nullable
    private static Parsed parse(@Nullable String version) {
        if (version == null) return null;
        String text = version.trim();
        if (text.startsWith("v") || text.startsWith("V")) text = text.substring(1);
        int plus = text.indexOf('+');
        if (plus >= 0) text = text.substring(0, plus);
        // The qualifier starts at the first '-'. For example, "1.5.0-beta.2" gives core "1.5.0"
        // and qualifier "beta.2".
        int dash = text.indexOf('-');
        String core = dash >= 0 ? text.substring(0, dash) : text;
        String qualifier = dash >= 0 && dash + 1 < text.length() ? text.substring(dash + 1) : null;

        String[] parts = core.split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = leadingDigits(parts[i]);
            // The first part must start with a digit; "inconnue" or "${project.version}" give
            // null. A later part without digits, as in "1.x", counts as 0.
            if (digits.isEmpty()) {
                if (i == 0) return null;
                numbers[i] = 0;
            } else {
                numbers[i] = parseCapped(digits);
            }
        }
        return new Parsed(numbers, qualifier);
    }

    /** Pre-version avant version finale ; entre deux pre-versions, identifiant par identifiant. */
    private static int compareQualifiers(@Nullable String a, @Nullable String b) {
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        String[] x = a.toLowerCase(Locale.ROOT).split("\\.");
        String[] y = b.toLowerCase(Locale.ROOT).split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            boolean xNumeric = !x[i].isEmpty() && leadingDigits(x[i]).length() == x[i].length();
            boolean yNumeric = !y[i].isEmpty() && leadingDigits(y[i]).length() == y[i].length();
            int result;
            if (xNumeric && yNumeric) {
                result = Long.compare(parseCapped(x[i]), parseCapped(y[i]));
            } else if (xNumeric != yNumeric) {
                // A numeric identifier sorts before a word, so beta.2 < beta.rc.
                result = xNumeric ? -1 : 1;
            } else {
                result = x[i].compareTo(y[i]);
            }
            if (result != 0) return Integer.signum(result);
        }
        // With a common prefix, the longer qualifier comes later: beta < beta.1.
        return Integer.compare(x.length, y.length);
    }

    private static String leadingDigits(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
        return part.substring(0, end);
    }

    private static long parseCapped(String digits) {
        // Very long digit runs are clamped instead of overflowing.
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }
}
