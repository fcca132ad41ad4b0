package net.minecraft.client.main;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.locale.Language;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game and Forge's loading, run inside the launcher's class loader: loads the
 * mods, builds their {@code @Mod} classes, registers their subscribers, posts the setup event,
 * opens the title screen, then runs the client loop (20 ticks a second) and the player's commands.
 *
 * <p>Commands: {@code screen}, {@code click <index|label>}, {@code clickat X Y}, {@code type TEXT},
 * {@code key NAME|CODE} (with no screen, a key press event), {@code scroll X Y DELTA},
 * {@code chat}, {@code say TEXT|/COMMAND},
 * {@code wait MS}, {@code quit}; world actions: {@code die [CAUSE]} (the player dies, e.g. of
 * {@code fall}), {@code dragon} (an ender dragon dies, killed by the player),
 * {@code dimension overworld|nether|end} (the player changes dimension), {@code pause} (the pause
 * menu opens, as with Escape in a world), {@code relay DOMAIN} (the LAN relay mod tells the host
 * in chat the public domain it assigned), {@code world} (a plain world loads behind the open
 * screen); {@code rendered} (what the players of the world were drawn with in the last frame:
 * skin, cape, wings, crown; then the lines drawn in the world), {@code f3} (the simulation
 * distance of the world's server, as the debug screen shows it), {@code lives} (LuckyTweaks'
 * maximum of shared lives in this world), {@code hand} (the model and skin the player's arm is drawn
 * with in first person), {@code place X Y Z [BLOCK]} (the player places a block, by default a lucky
 * block), {@code break X Y Z [silk]} (the player breaks it with a pickaxe, with silk touch or not),
 * {@code block X Y Z} (the block the client's level shows there, as the debug screen's targeted block).</p>
 */
public final class Game implements Function<String, String> {

    static final String STOPPED = "[game stopped]";
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /**
     * Only double-quoted values match, and the first of each key wins. A mods.toml with several
     * mods therefore gives one mod here, and placeholders such as ${file.jarVersion} stay as
     * written, where Forge fills them from the jar.
     */
    private static final Pattern TOML_STRING = Pattern.compile("(?m)^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");

    private final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private Minecraft minecraft;

    public Game(Path gameDir, List<Path> mods, String username, String uuid, String accessToken) throws Exception {
        Thread client = new Thread(() -> run(gameDir, mods, new User(username, uuid, accessToken)), "Render thread");
        client.setDaemon(true);
        client.start();
        started.get();
    }

    private void run(Path gameDir, List<Path> mods, User user) {
        try {
            minecraft = new Minecraft(gameDir.toFile(), user);
            loadMods(gameDir, mods);
            minecraft.m_91152_(null);
            started.complete(null);
        } catch (Throwable failure) {
            started.completeExceptionally(failure);
            return;
        }
        long next = System.nanoTime();
        // The game's client draws frames as fast as allowed and fits ticks at 20 a second between
        // them; here each 50 ms step runs one tick, then every queued command.
        while (minecraft.isRunning()) {
            minecraft.runTick();
            for (Runnable command; (command = commands.poll()) != null; ) command.run();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                // When late, the schedule restarts from now rather than catching up; the game's
                // timer runs the missed ticks, at most ten a frame.
                next = System.nanoTime();
            }
        }
        stopped.complete(null);
    }

    // ---- Forge's part ----

    private void loadMods(Path gameDir, List<Path> mods) throws Exception {
        net.minecraftforge.fml.loading.FMLPaths.setGameDir(gameDir);
        // The other mods' stand-ins are part of the game here, so they are loaded before any mod
        // (-Dlauncher.absentMods=ID,... leaves some out), and Lucky Block's block is registered.
        List<String> absent = List.of(System.getProperty("launcher.absentMods", "").split(","));
        if (!absent.contains("luckytweaks")) ModList.get().addMod("luckytweaks", "1.1.2", null);
        if (!absent.contains("luckstats")) {
            ModList.get().addMod("luckstats", "1.0.0", null);
            luckstats.LuckyStats.register();
        }
        if (!absent.contains("difficultylock")) {
            ModList.get().addMod("difficultylock", "1.0.0", null);
            MinecraftForge.EVENT_BUS.register(com.natamus.difficultylock.forge.events.ForgeDifficultyLockEvent.class);
        }
        if (!absent.contains("fpsreducer")) ModList.get().addMod("fpsreducer", "1.0.0", null);
        LOGGER.info("Registered {}", mod.lucky.forge.LuckyBlock.LUCKY_BLOCK);
        ClassLoader loader = getClass().getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
        List<IEventBus> modBuses = new ArrayList<>();
        for (Path mod : mods) {
            try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
                Path root = jar == null ? mod : jar.getPath("/");
                String toml = Files.readString(root.resolve("META-INF/mods.toml"));
                String modId = tomlValue(toml, "modId");
                String version = tomlValue(toml, "version");
                namespaces.add(modId);
                ModList.get().addMod(modId, version, mod);
                LOGGER.info("Loading mod {} {} from {}", modId, version, mod.getFileName());
                IEventBus modBus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
                modBuses.add(modBus);
                List<ClassNode> classes = scan(root);
                for (ClassNode node : classes) {
                    if (annotation(node, MOD) != null) {
                        Class<?> modClass = Class.forName(Type.getObjectType(node.name).getClassName(), true, loader);
                        Constructor<?> constructor = modClass.getDeclaredConstructor();
                        constructor.newInstance();
                        LOGGER.info("Built {}", modClass.getName());
                    }
                }
                for (ClassNode node : classes) {
                    AnnotationNode subscriber = annotation(node, SUBSCRIBER);
                    // The annotation's modid is not checked. Forge registers a subscriber only for
                    // the mod it names, but here a class naming another mod is still registered on
                    // this jar's bus.
                    if (subscriber == null || !forClient(subscriber)) continue;
                    boolean modBusSubscriber = "MOD".equals(enumValue(subscriber, "bus"));
                    Class<?> type = Class.forName(Type.getObjectType(node.name).getClassName(), false, loader);
                    (modBusSubscriber ? modBus : MinecraftForge.EVENT_BUS).register(type);
                    LOGGER.info("Registered {} on the {} bus", type.getName(), modBusSubscriber ? "MOD" : "FORGE");
                }
            }
        }
        // Only client setup and the layer event reach each mod's bus; Forge also posts
        // registration, configuration and common setup events before client setup.
        for (IEventBus modBus : modBuses) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            modBus.post(setup);
            setup.runEnqueuedWork();
            modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.AddLayers(minecraft.m_91290_().getSkinMap()));
        }
        Language.reload(loader, namespaces);
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = TOML_STRING.matcher(toml);
        while (matcher.find()) {
            if (matcher.group(1).equals(key)) return matcher.group(2);
        }
        throw new IllegalStateException("mods.toml has no " + key);
    }

    private static List<ClassNode> scan(Path root) throws IOException {
        List<ClassNode> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                classes.add(node);
            }
        }
        return classes;
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        if (node.visibleAnnotations == null) return null;
        return node.visibleAnnotations.stream().filter(a -> a.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) return null;
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        }
        return null;
    }

    private static String enumValue(AnnotationNode annotation, String name) {
        Object value = value(annotation, name);
        return value instanceof String[] pair ? pair[1] : null;
    }

    /** No {@code value} means both sides; otherwise the client must be among them. */
    private static boolean forClient(AnnotationNode subscriber) {
        Object sides = value(subscriber, "value");
        return !(sides instanceof List<?> list) || list.stream().anyMatch(s -> ((String[]) s)[1].equals("CLIENT"));
    }

    // ---- The player's commands ----

    @Override
    public String apply(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (stopped.isDone()) return STOPPED;
        try {
            if (words[0].equals("wait")) {
                Thread.sleep(Long.parseLong(rest.trim()));
                return "";
            }
            CompletableFuture<String> result = new CompletableFuture<>();
            commands.add(() -> {
                try {
                    result.complete(command(words[0], rest));
                } catch (Throwable failure) {
                    result.complete("error: " + failure);
                    LOGGER.error("Command '{}' failed", line, failure);
                }
            });
            CompletableFuture.anyOf(result, stopped).get(30, TimeUnit.SECONDS);
            if (!result.isDone()) return STOPPED; // the game stopped before running it
            String output = result.get();
            if (words[0].equals("quit")) {
                stopped.get(10, TimeUnit.SECONDS);
                return STOPPED;
            }
            return output;
        } catch (Exception failure) {
            return "error: " + failure;
        }
    }

    private String command(String name, String rest) throws Exception {
        Screen screen = minecraft.f_91080_;
        switch (name) {
            case "screen":
                return describe(screen);
            case "click": {
                AbstractWidget widget = find(screen, rest.trim());
                if (widget == null) return "no widget " + rest;
                double x = widget.m_252754_() + widget.m_5711_() / 2.0;
                double y = widget.m_252907_() + widget.m_93694_() / 2.0;
                screen.m_6375_(x, y, 0);
                screen.m_6348_(x, y, 0);
                return "clicked " + widget.m_6035_().getString();
            }
            case "clickat": {
                String[] xy = rest.trim().split("\\s+");
                double x = Double.parseDouble(xy[0]);
                double y = Double.parseDouble(xy[1]);
                if (screen == null) return "no screen";
                screen.m_6375_(x, y, 0);
                screen.m_6348_(x, y, 0);
                return "";
            }
            case "type":
                if (screen == null) return "no screen";
                for (char c : rest.toCharArray()) screen.m_5534_(c, 0);
                return "";
            case "key": {
                int code = keyCode(rest.trim());
                // With no screen, the key event goes straight to the Forge bus; the game reads
                // keys through its keyboard handler, which also updates key mappings and posts the
                // event.
                if (screen == null) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.Key(code, GLFW.GLFW_PRESS, 0));
                else screen.m_7933_(code, 0, 0);
                return "";
            }
            case "scroll": {
                String[] xyd = rest.trim().split("\\s+");
                if (screen == null) return "no screen";
                screen.m_6050_(Double.parseDouble(xyd[0]), Double.parseDouble(xyd[1]), Double.parseDouble(xyd[2]));
                return "";
            }
            case "chat": {
                List<String> lines = new ArrayList<>(minecraft.f_91065_.m_93076_().takeNewLines());
                for (String toast : minecraft.m_91300_().takeNewToasts()) lines.add("[toast] " + toast);
                return String.join("\n", lines);
            }
            case "say": {
                ClientChatEvent event = new ClientChatEvent(rest);
                if (MinecraftForge.EVENT_BUS.post(event)) return "";
                // Slash commands go straight to the integrated server's dispatcher and other
                // messages straight into the local chat, where the game sends both to the server
                // over its connection.
                if (event.getMessage().startsWith("/") && hostPlayer() != null) {
                    ServerPlayer player = hostPlayer();
                    player.m_20194_().m_129892_().performPrefixedCommand(
                            new CommandSourceStack(player.m_284548_(), player::m_213846_), event.getMessage());
                    return "";
                }
                minecraft.f_91065_.m_93076_().m_93785_(net.minecraft.network.chat.Component.m_237113_(
                        "<" + minecraft.m_91094_().m_92546_() + "> " + event.getMessage()));
                return "";
            }
            case "die": {
                ServerPlayer player = hostPlayer();
                if (player == null) return "not in a world";
                String cause = rest.isBlank() ? "generic" : rest.trim();
                // Calls die directly: health is not lowered and no hurt or attack events come
                // first, unlike a death from damage.
                player.m_6667_(new DamageSource(ResourceKey.m_135785_(Registries.DAMAGE_TYPE,
                        new ResourceLocation("minecraft", cause)), null));
                return "died (" + cause + ")";
            }
            case "pause":
                if (minecraft.f_91073_ == null) return "not in a world";
                minecraft.m_91152_(new net.minecraft.client.gui.screens.PauseScreen());
                return "";
            case "f3":
                if (minecraft.m_91092_() == null) return "not in a world";
                return "simulation distance " + minecraft.m_91092_().m_6846_().m_184213_();
            case "lives":
                if (minecraft.m_91092_() == null) return "not in a world";
                return "shared lives " + com.lwi.luckytweaks.SharedLives.maxLives(minecraft.m_91092_());
            case "hand":
                if (minecraft.f_91074_ == null) return "not in a world";
                return minecraft.f_91074_.m_108564_() + " arm, " + minecraft.f_91074_.m_108560_();
            case "dragon": {
                ServerPlayer player = hostPlayer();
                if (player == null) return "not in a world";
                ServerLevel end = player.m_20194_().m_129880_(Level.f_46430_);
                EnderDragon dragon = new EnderDragon(EntityType.f_20565_, end);
                end.m_7967_(dragon);
                dragon.m_6667_(new DamageSource(ResourceKey.m_135785_(Registries.DAMAGE_TYPE,
                        new ResourceLocation("minecraft", "player_attack")), player));
                return "the ender dragon died";
            }
            case "dimension": {
                ServerPlayer player = hostPlayer();
                if (player == null) return "not in a world";
                String dimension = rest.trim().equals("overworld") ? "overworld" : "the_" + rest.trim();
                ServerLevel level = player.m_20194_().m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", dimension)));
                if (level == null) return "no dimension " + rest.trim();
                player.m_8999_(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_146908_(), player.m_146909_());
                return "in " + player.m_9236_().m_46472_().m_135782_();
            }
            case "relay": {
                ServerPlayer player = hostPlayer();
                if (player == null || minecraft.m_91092_().m_7010_() <= 0) return "no world open to LAN";
                player.m_213846_(net.minecraft.network.chat.Component.m_237110_("text.e4mc_minecraft.domainAssigned", rest.trim()));
                return "";
            }
            case "world": {
                Screen open = screen;
                minecraft.m_231466_().m_233157_("world", new net.minecraft.world.level.LevelSettings("world",
                        net.minecraft.world.level.GameType.SURVIVAL, false, net.minecraft.world.Difficulty.NORMAL, false,
                        new net.minecraft.world.level.GameRules(), net.minecraft.world.level.WorldDataConfiguration.f_244649_),
                        new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false), () -> "normal");
                minecraft.m_91152_(open);
                return "in world";
            }
            case "place": {
                ServerPlayer player = hostPlayer();
                if (player == null) return "not in a world";
                String[] args = rest.trim().split("\\s+");
                net.minecraft.core.BlockPos pos = blockPos(args);
                net.minecraft.world.level.block.Block block = mod.lucky.forge.LuckyBlock.LUCKY_BLOCK;
                if (args.length > 3) block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(new ResourceLocation(args[3]));
                if (block == null) return "no block " + args[3];
                var state = block.m_49966_();
                if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(
                        player.m_284548_(), pos, state, player))) return "placing cancelled";
                // Set straight after the event, without the item use, placement checks or the
                // block's setPlacedBy hook that the game's placing runs.
                player.m_284548_().m_7731_(pos, state, 3);
                return "placed " + state + " at " + String.join(" ", args[0], args[1], args[2]);
            }
            case "break": {
                ServerPlayer player = hostPlayer();
                if (player == null) return "not in a world";
                String[] args = rest.trim().split("\\s+");
                net.minecraft.core.BlockPos pos = blockPos(args);
                ServerLevel level = player.m_284548_();
                var state = level.m_8055_(pos);
                if (state.m_60795_()) return "no block at " + rest.trim();
                boolean silk = args.length > 3 && args[3].equals("silk");
                var pickaxe = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE);
                if (silk) pickaxe.m_41663_(net.minecraft.world.item.enchantment.Enchantments.f_44985_, 1);
                player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, pickaxe);
                // Replaced by air directly: no BreakEvent is posted and nothing drops, unlike
                // breaking through the player's game mode in the game.
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                if (com.lwi.luckytweaks.api.LuckyTweaksApi.isLuckyBlock(state)) {
                    // With silk touch the lucky block drops as an item, unopened.
                    if (!silk) {
                        mod.lucky.forge.LuckyBlock.onBroken(level, pos, 0);
                        if (ModList.get().isLoaded("luckstats")) luckstats.LuckyStats.onLuckyBlockOpened(player, 0);
                    }
                    com.lwi.luckytweaks.api.LuckyTweaksApi.fireLuckyBlockBroken(player,
                            net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_()), pos, 0);
                }
                return "broke " + state + (silk ? " with silk touch" : "");
            }
            case "block":
                if (minecraft.f_91073_ == null) return "not in a world";
                return minecraft.f_91073_.m_8055_(blockPos(rest.trim().split("\\s+"))).toString();
            case "rendered":
                return String.join("\n", minecraft.lastRendered());
            case "quit":
                minecraft.m_91395_();
                return "";
            default:
                return "unknown command " + name;
        }
    }

    private static net.minecraft.core.BlockPos blockPos(String[] xyz) {
        return new net.minecraft.core.BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    /** The local player on the integrated server, or null outside a single-player world. */
    private ServerPlayer hostPlayer() {
        IntegratedServer server = minecraft.m_91092_();
        return server == null || minecraft.f_91074_ == null ? null
                : server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
    }

    private String describe(Screen screen) {
        StringBuilder out = new StringBuilder();
        if (screen == null) {
            out.append("screen: none\n");
        } else {
            out.append("screen: ").append(screen.getClass().getName())
                    .append(" \"").append(screen.m_96636_().getString()).append("\"\n");
            List<AbstractWidget> widgets = widgets(screen);
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                out.append('[').append(i).append("] ").append(widget.getClass().getSimpleName()).append(" \"")
                        .append(widget.m_6035_().getString()).append('"');
                if (widget instanceof EditBox box) out.append(" value=\"").append(box.m_94155_()).append('"');
                if (!widget.f_93623_) out.append(" inactive");
                if (!widget.f_93624_) out.append(" hidden");
                out.append(" at ").append(widget.m_252754_()).append(',').append(widget.m_252907_()).append('\n');
            }
        }
        if (minecraft.lastFrame() != null) {
            for (String text : minecraft.lastFrame().drawnLines()) out.append("  | ").append(text).append('\n');
        }
        return out.toString().stripTrailing();
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) widgets.add(widget);
        }
        return widgets;
    }

    private static AbstractWidget find(Screen screen, String which) {
        if (screen == null) return null;
        List<AbstractWidget> widgets = widgets(screen);
        if (which.matches("\\d+")) {
            int index = Integer.parseInt(which);
            return index < widgets.size() ? widgets.get(index) : null;
        }
        for (AbstractWidget widget : widgets) {
            if (widget.m_6035_().getString().equalsIgnoreCase(which)) return widget;
        }
        for (AbstractWidget widget : widgets) {
            if (widget.m_6035_().getString().toLowerCase().contains(which.toLowerCase())) return widget;
        }
        return null;
    }

    /** GLFW's key constants, read from its class file: initializing GLFW would load its native library. */
    private static int keyCode(String key) throws IOException {
        if (key.matches("\\d+")) return Integer.parseInt(key);
        ClassNode glfw = new ClassNode();
        try (var in = GLFW.class.getResourceAsStream("GLFW.class")) {
            new ClassReader(in).accept(glfw, ClassReader.SKIP_CODE);
        }
        return glfw.fields.stream().filter(f -> f.name.equals("GLFW_KEY_" + key.toUpperCase()) && f.value != null)
                .map(f -> (Integer) f.value).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown key " + key));
    }
}
