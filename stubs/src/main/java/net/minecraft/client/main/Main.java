package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Stand-in for the game launcher: plays the game's and Forge's part and no more.
 *
 * <p>{@code --gameDir DIR --username NAME --uuid UUID --accessToken TOKEN}; loads every jar in
 * {@code <gameDir>/mods} in a class loader of its own, then reads the player's input as lines on
 * standard input (see {@link Game} for the commands) and prints what each one shows. The other
 * mods' stand-ins (luckytweaks, luckstats, difficultylock, fpsreducer) are loaded too, except those
 * named in {@code -Dlauncher.absentMods=ID,...}.</p>
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Path gameDir = Path.of(options.getOrDefault("gameDir", "run")).toAbsolutePath();
        List<Path> mods = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(mods::add);
            }
        }
        Function<String, String> game = launch(gameDir, mods, options.getOrDefault("username", "Player"),
                options.getOrDefault("uuid", "00000000-0000-0000-0000-000000000000"),
                options.getOrDefault("accessToken", "0"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String output = game.apply(line.trim());
            if (!output.isEmpty()) System.out.println(output);
            if (output.equals(Game.STOPPED)) break;
        }
        game.apply("quit");
        System.exit(0);
    }

    /**
     * Starts the game with the given mods (jars or class folders) in a class loader of its own and
     * returns its command line: each call runs one command on the client thread and returns what
     * it printed.
     */
    @SuppressWarnings("unchecked")
    public static Function<String, String> launch(Path gameDir, List<Path> mods, String username, String uuid,
                                                  String accessToken) throws Exception {
        List<URL> urls = new ArrayList<>();
        urls.add(Main.class.getProtectionDomain().getCodeSource().getLocation());
        for (Path mod : mods) urls.add(mod.toUri().toURL());
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Main.class.getClassLoader());
        loader.addMixinConfigs(mods);
        Class<?> game = Class.forName(Main.class.getPackageName() + ".Game", true, loader);
        return (Function<String, String>) game
                .getConstructor(Path.class, List.class, String.class, String.class, String.class)
                .newInstance(gameDir, mods, username, uuid, accessToken);
    }
}
