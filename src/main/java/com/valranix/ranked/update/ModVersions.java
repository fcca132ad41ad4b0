package com.valranix.ranked.update;

import javax.annotation.Nullable;

/**
 * Comparaison de numeros de version du type {@code 1.4.2} ou {@code 1.5.0-beta.2}.
 *
 * <p>Les composantes numeriques sont comparees une a une (une composante absente vaut 0) ; a
 * numeros egaux, une pre-version ({@code -beta.2}) precede la version finale. Ce qui suit un
 * {@code +} est ignore. Une version illisible, comme le repli {@code "inconnue"} de
 * {@link VersionGate}, ne peut pas etre situee : la comparaison rend alors 0.
 */
public final class ModVersions {

    private ModVersions() {
    }

    /** Negatif si {@code current} est plus ancienne que {@code minimum}, 0 si egales ou illisibles. */
    public static int compare(String current, String minimum) {
        Parsed a = parse(current);
        Parsed b = parse(minimum);
        if (a == null || b == null) return 0;
        for (int i = 0; i < Math.max(a.numbers.length, b.numbers.length); i++) {
            long x = i < a.numbers.length ? a.numbers[i] : 0;
            long y = i < b.numbers.length ? b.numbers[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        if (a.suffix.equals(b.suffix)) return 0;
        // Same numbers: the final version (no suffix) comes after any pre-version.
        if (a.suffix.isEmpty() || b.suffix.isEmpty()) return a.suffix.isEmpty() ? 1 : -1;
        return Integer.signum(a.suffix.compareTo(b.suffix));
    }

    private record Parsed(long[] numbers, String suffix) {}

    @Nullable
    private static Parsed parse(@Nullable String version) {
        if (version == null) return null;
        String text = version.trim().split("\\+", 2)[0];
        int dash = text.indexOf('-');
        String[] parts = (dash >= 0 ? text.substring(0, dash) : text).split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part is read up to its first non-digit; "inconnue" has none and is unreadable.
            String digits = parts[i].replaceAll("\\D.*", "");
            if (digits.isEmpty() || digits.length() > 18) return null;
            numbers[i] = Long.parseLong(digits);
        }
        return new Parsed(numbers, dash >= 0 ? text.substring(dash + 1) : "");
    }
}
