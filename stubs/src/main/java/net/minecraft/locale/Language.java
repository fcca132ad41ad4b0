package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's Language: the en_us table read from every assets/NS/lang/en_us.json. */
public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static volatile Map<String, String> table;

    private Language() {}

    /** The text for the key, or the key itself when no language file has it. */
    public static String get(String key) {
        Map<String, String> current = table;
        if (current == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The table loads on the first lookup and only for these two namespaces, whereas the
            // game fills its table on a resource reload, for the selected language.
            reload(loader != null ? loader : Language.class.getClassLoader(), List.of("minecraft", "lwranked"));
            current = table;
        }
        return current.getOrDefault(key, key);
    }

    /** Replaces the table with every assets/NS/lang/en_us.json the loader finds for the namespaces. */
    public static void reload(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> loaded = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            // Values are kept as written, whereas the game also turns numeric
                            // format codes such as %d into %s.
                            if (entry.getValue().isJsonPrimitive()) loaded.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Cannot read the {} language file: {}", namespace, e.toString());
            }
        }
        table = loaded;
    }
}
