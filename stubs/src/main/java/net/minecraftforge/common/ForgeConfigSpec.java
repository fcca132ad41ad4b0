/*
 * Loads and saves its own TOML file through load, whereas Forge binds a spec to its file through
 * the mod loader; stored values are checked only by type against their default, with no range or
 * other validators.
 */
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;

/** Stand-in for Forge's ForgeConfigSpec: values with defaults and comments, kept in a TOML file. */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = new LinkedHashMap<>(sectionComments);
        values.forEach(value -> value.spec = this);
    }

    /** Reads the file (creating it when missing), puts back any missing or mistyped value with its default and comment, and saves. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        try {
            config.load();
        } catch (ParsingException e) {
            LoggerFactory.getLogger(ForgeConfigSpec.class).warn("Config {} unreadable, rewritten with defaults: {}", path, e.getMessage());
            config.clear();
        }
        sectionComments.forEach(config::setComment);
        for (ConfigValue<?> value : values) {
            Object stored = config.get(value.path);
            if (stored == null || !value.defaultValue.getClass().isInstance(stored)) config.set(value.path, value.defaultValue);
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        config.save();
        file = config;
    }

    /** Stand-in for ForgeConfigSpec.Builder: comments, sections and values, in the order they are declared. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            ConfigValue<T> value = new ConfigValue<>(List.copyOf(valuePath), defaultValue, comment);
            comment = null;
            values.add(value);
            return value;
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, new ForgeConfigSpec(values, sectionComments));
        }
    }

    /** Stand-in for ForgeConfigSpec.ConfigValue: reads the loaded file (the default before loading). */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public T get() {
            synchronized (spec) {
                // Before load this returns the default, whereas Forge's ConfigValue throws when
                // the config is not loaded yet.
                return spec.file == null ? defaultValue : spec.file.<T>get(path);
            }
        }

        /** Sets the value and writes the file. */
        public void set(T value) {
            // The file is written on each set, whereas Forge's set only changes the value and
            // leaves writing to save.
            synchronized (spec) {
                if (spec.file == null) throw new IllegalStateException("Config not loaded: " + path);
                spec.file.set(path, value);
                spec.file.save();
            }
        }
    }
}
