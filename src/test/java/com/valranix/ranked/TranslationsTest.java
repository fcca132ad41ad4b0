/*
 * Checks that every translation key the main sources use has an English text with as many %s as
 * the arguments passed with it. It scans each .java file for calls matched by CALL and for
 * lwranked.* literals, and builds a key-to-argument-count map. It then counts %s in the mod's and
 * the game's en_us.json and compares the two maps. It also checks that the mod's file holds no
 * keys beyond those used.
 */
package com.valranix.ranked;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every translation key of the mod's sources has an English text taking as many %s as its callers pass. */
class TranslationsTest {
    private static final Pattern CALL = Pattern.compile("m_2371(15|10)_\\(");
    private static final Pattern LITERAL = Pattern.compile("\"([a-zA-Z_]+\\.[a-zA-Z0-9_.]*)\"");

    @Test
    void everyKeyTheModUsesHasItsTextWithItsArguments() throws Exception {
        Map<String, Integer> used = new TreeMap<>();
        // The path is resolved against the working directory, so the test expects to run from a
        // folder beside src.
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String src = Files.readString(file);
                // lwranked.* literals handed on to a call (arrays, enum keys): no argument unless a call says more.
                LITERAL.matcher(src).results().map(m -> m.group(1))
                        .filter(k -> k.startsWith("lwranked.")).forEach(k -> used.putIfAbsent(k, 0));
                Matcher call = CALL.matcher(src);
                while (call.find()) {
                    // depth starts at 1 for the opening parenthesis just matched, and args counts
                    // the top-level commas. For ("a.b", x, y), args ends at 2 and firstEnd marks
                    // the first comma.
                    int depth = 1, i = call.end(), args = 0, firstEnd = -1;
                    for (boolean quoted = false; depth > 0; i++) {
                        char c = src.charAt(i);
                        // Inside a string, a backslash skips the next character, so an escaped
                        // quote does not end the string.
                        if (quoted) { if (c == '\\') i++; else if (c == '"') quoted = false; }
                        else if (c == '"') quoted = true;
                        else if ("([{".indexOf(c) >= 0) depth++;
                        else if (")]}".indexOf(c) >= 0) depth--;
                        else if (c == ',' && depth == 1 && args++ == 0) firstEnd = i;
                    }
                    // After the loop, i is one past the closing parenthesis, so i - 1 ends a call
                    // with a single argument.
                    String first = src.substring(call.end(), firstEnd < 0 ? i - 1 : firstEnd).trim();
                    String keys = first;
                    if (first.matches("\\w+")) { // a key held in a variable: the literals last assigned to it
                        Matcher set = Pattern.compile("\\b" + first + "\\s*=([^;]*);").matcher(src);
                        while (set.find() && set.start() < call.start()) keys = set.group(1);
                    }
                    // Only the 10 form passes its extra arguments as %s values; the other form
                    // takes none.
                    int n = call.group(1).equals("10") ? args : 0;
                    // put overrides the 0 set by the literal scan, and a later call overrides an
                    // earlier one.
                    LITERAL.matcher(keys).results().forEach(m -> used.put(m.group(1), n));
                }
            }
        }
        used.remove("lwranked.serverUrl"); // a system property
        // The base key must have been seen with no arguments; the texts live under its numbered
        // variants.
        assertEquals(0, used.remove("lwranked.link_required.line")); // + 1..3
        for (int i = 1; i <= 3; i++) used.put("lwranked.link_required.line" + i, 0);

        JsonObject mod = lang("lwranked"), game = lang("minecraft");
        Map<String, Integer> found = new TreeMap<>();
        used.forEach((k, n) -> {
            JsonObject table = k.startsWith("lwranked.") ? mod : game;
            // The -1 limit keeps a trailing empty piece, so "Rank %s of %s" splits into 3 pieces,
            // giving 2. A missing key yields -1, so the comparison fails on it.
            found.put(k, table.has(k) ? table.get(k).getAsString().split("%s", -1).length - 1 : -1);
        });
        assertEquals(used, found);
        // Nothing else goes in the mod's file.
        assertEquals(used.keySet().stream().filter(k -> k.startsWith("lwranked.")).toList(),
                mod.keySet().stream().sorted().toList());
    }

    private static JsonObject lang(String namespace) throws Exception {
        try (var in = TranslationsTest.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
