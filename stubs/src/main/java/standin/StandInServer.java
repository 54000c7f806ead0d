// Stand-in for the Bukkit/Spigot server (see stubs/pom.xml): not a Minecraft server, only what LightAuth needs of one.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * Loads the plugins in plugins/, runs their commands, events and tasks, and lets the console play
 * players. Started by main() it ticks 20 times a second; a test drives it with tick(n).
 */
public class StandInServer implements Server, PluginManager {
    /**
     * One object serves as both Server and PluginManager. load() builds a PluginClassLoader per
     * plugin, enablePlugins() gathers their commands and enables them, and join, type and act turn
     * console or test input into events passed to callEvent. Time moves only when the scheduler
     * ticks, either from main()'s 50 ms loop or from tick(n).
     */
    private final File root;
    private final Logger logger = Logger.getLogger("Server");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<PluginClassLoader> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastLocations = new HashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final World world = new StandInWorld();
    private final Console console = new Console();
    /** Why the last join was refused. */
    public String lastRefusal;

    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        server.enablePlugins();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        mainThread.scheduleAtFixedRate(() -> {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                try {
                    server.handleLine(line);
                } catch (RuntimeException e) {
                    server.logger.log(Level.SEVERE, "An internal error occurred while running: " + line, e);
                }
            }
            server.scheduler.tick();
        }, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("Ready. Console lines: a server command, stop, join <name> [ip], quit <name>, op <name>, "
                + "<name>: <chat or /command>, do <name> <move|break|place|drop|click|hurt|attack|target|hunger|pickup>, "
                + "tab <name|console> <partial command>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            lines.add(line);
        }
        lines.add("stop");
    }

    /** Loads a plugin from its jar or classes folder, without enabling it. */
    public JavaPlugin load(File file) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(this, file, new File(root, "plugins"));
        plugins.add(loader);
        return loader.getPlugin();
    }

    public void enablePlugins() {
        for (PluginClassLoader loader : plugins) {
            // Commands are keyed by bare name only, so a later plugin's command of the same name
            // replaces an earlier one; Bukkit also registers aliases and a plugin-name prefix.
            commands.putAll(loader.getCommands());
            logger.info("Enabling " + loader.getPlugin().getDescription().getName());
            loader.setEnabled(true);
        }
    }

    public void stop() {
        for (StandInPlayer player : online.values()) {
            player.kickPlayer("Server closed");
        }
        for (PluginClassLoader loader : plugins) {
            loader.setEnabled(false);
        }
        scheduler.shutdown();
    }

    /** Runs n ticks, then waits for the asynchronous tasks that they started. */
    public void tick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            scheduler.awaitAsync();
        }
    }

    /** One console line, as main() reads it. */
    public void handleLine(String line) {
        String[] words = line.trim().split(" +", 3);
        StandInPlayer player = words.length > 1 ? online.get(words[1].toLowerCase()) : null;
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit", "op", "do" -> {
                if (player == null) {
                    System.out.println("No player " + words[1] + " is online");
                } else if (words[0].equals("quit")) {
                    quit(player);
                } else if (words[0].equals("op")) {
                    player.setOp(true);
                } else {
                    act(player, words[2]);
                }
            }
            case "tab" -> System.out.println("Completions: " + tabComplete(player != null ? player : console,
                    line.substring(line.indexOf(words[2]))));
            default -> {
                StandInPlayer typing = words[0].endsWith(":") ? online.get(words[0].substring(0, words[0].length() - 1).toLowerCase()) : null;
                if (typing != null) {
                    type(typing, line.trim().substring(words[0].length()).trim());
                } else {
                    dispatchCommand(console, line.trim());
                }
            }
        }
    }

    /** A player joins from the address ip; returns null when the join is refused. */
    public StandInPlayer join(String name, String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address);
            callEvent(preLogin);
            if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                lastRefusal = preLogin.getKickMessage();
                System.out.println(name + " could not join: " + lastRefusal.replaceAll("\u00A7.", ""));
                return null;
            }
            StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, 25565),
                    lastLocations.getOrDefault(uuid, world.getSpawnLocation()));
            // The login event here carries no result, so only the pre-login event can refuse a
            // join, whereas Bukkit lets PlayerLoginEvent disallow one.
            callEvent(new PlayerLoginEvent(player));
            online.put(name.toLowerCase(), player);
            System.out.println(name + " joined the game from " + ip);
            callEvent(new PlayerJoinEvent(player));
            return player;
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + ip, e);
        }
    }

    public void quit(StandInPlayer player) {
        // The player leaves the online map before PlayerQuitEvent fires, so quit handlers no
        // longer find them through getPlayerExact or getOnlinePlayers. On Bukkit, the quitting
        // player is still listed during the event.
        if (online.remove(player.getName().toLowerCase(), player)) {
            callEvent(new PlayerQuitEvent(player));
            player.online = false;
            lastLocations.put(player.getUniqueId(), player.getLocation());
            System.out.println(player.getName() + " left the game");
        }
    }

    /** What a player types: a command when it starts with '/', else a chat line. */
    public void type(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, text.substring(1));
            }
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
            callEvent(event);
            if (!event.isCancelled()) {
                String line = "<" + player.getName() + "> " + text;
                online.values().forEach(p -> p.sendMessage(line));
                System.out.println(line);
            }
        }
    }

    /** A player tries one of the actions that the plugin may guard; returns whether it went through. */
    public boolean act(StandInPlayer player, String action) {
        StandInEntity zombie = new StandInEntity("Zombie", UUID.randomUUID(), player.getLocation());
        Location ahead = new Location(world, player.getLocation().getX() + 1, player.getLocation().getY(), player.getLocation().getZ());
        Event event = switch (action) {
            case "move" -> new PlayerMoveEvent(player);
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "click" -> new InventoryClickEvent(player);
            case "hurt" -> new EntityDamageByEntityEvent(zombie, player);
            case "attack" -> new EntityDamageByEntityEvent(player, zombie);
            case "target" -> new EntityTargetEvent(zombie, player);
            case "hunger" -> new FoodLevelChangeEvent(player);
            case "pickup" -> new PlayerPickupItemEvent(player);
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        };
        callEvent(event);
        if (!event.isCancelled() && action.equals("move")) {
            player.location = ahead;
        }
        System.out.println(player.getName() + " " + action + ": " + (event.isCancelled() ? "cancelled" : "done"));
        return !event.isCancelled();
    }

    public List<String> tabComplete(CommandSender sender, String text) {
        String[] words = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public StandInPlayer player(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            if (!command.execute(sender, label, args)) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
            return true;
        }
        Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
        // kick is the only built-in command, and it checks no permission, while on a Bukkit server
        // it needs operator rights.
        if (label.equals("kick") && target != null) {
            target.kickPlayer(args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator.");
            return true;
        }
        sender.sendMessage(label.equals("kick") ? "No player was found" : "Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, whereas Bukkit also takes private and protected declared
        // handlers. The plugin argument is ignored, and handlers stay registered after the plugin
        // is disabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
        handlers.sort(Comparator.comparing(handler -> ((Method) handler[1]).getAnnotation(EventHandler.class).priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            // ignoreCancelled is not consulted, so every matching handler runs even after an
            // earlier one has cancelled the event, unlike Bukkit.
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    @Override
    public int broadcast(String message, String permission) {
        int count = 0;
        for (CommandSender sender : getOnlinePlayers()) {
            // hasPermission here is true only for operators, so even a permission that Bukkit
            // grants to everyone by default reaches only operators.
            if (sender.hasPermission(permission)) {
                sender.sendMessage(message);
                count++;
            }
        }
        console.sendMessage(message);
        return count + 1;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.20 (stand-in)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        // Among prefix matches this takes the first in map order; Bukkit picks the one whose name
        // length is closest to the query.
        return exact != null ? exact : online.values().stream()
                .filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    /** The console: what is sent to it is printed and kept in received. */
    public static class Console extends StandInEntity implements ConsoleCommandSender {
        Console() {
            super("CONSOLE", new UUID(0, 0), null);
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    private static class StandInWorld implements World {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Location getSpawnLocation() {
            return new Location(this, 0, 64, 0);
        }
    }
}
