/*
 * Fetches the newest published version of this resource from the public Spigot update endpoint,
 * caches it in a field, and compares it with the version in the plugin description. Each check
 * runs on an async scheduler task; when the two strings differ, a notice goes to the console and
 * to each online operator, with a clickable link to the resource page. Callers pick the timing:
 * checkOnStartup gives one delayed check and startUpdateCheckTask gives repeating ones. The
 * constructor registers the object as a listener, so operators who join later get a reminder built
 * from the cached version without a new request.
 */
package dev.galrafen.lightauth.Update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class UpdateChecker implements Listener {
    private final JavaPlugin plugin;
    private final int resourceId;
    /**
     * Stays null until a check reads a non-empty response, and join reminders are skipped while it
     * is null.
     */
    private String latestVersion = null; // Cache latest version
    private static final long CHECK_INTERVAL = 72000L; // 1-hour interval (72,000 ticks)
    private final String spigotLink = "https://www.spigotmc.org/resources/lightauth.120968/";



    /**
     * Building the object is enough for join reminders, but no check runs until one of the
     * scheduling methods is called.
     */
    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;

        // Register the event listener
        this.plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // Check for updates
    public void checkForUpdate() {
        // Using Bukkit's scheduler to run on a separate thread (async)
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The resource id is sent as a query parameter, and Scanner.next later takes only the
            // first whitespace-delimited token of the response body.
            try (InputStream is = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId).openStream();
                 Scanner scanner = new Scanner(is)) {
                // An empty response leaves the cached value as it was and sends no message.
                if (scanner.hasNext()) {
                    latestVersion = scanner.next(); // Cache the latest version

                    String currentVersion = plugin.getDescription().getVersion();
                    // This is plain string inequality, not an ordering, so a current 1.2 against a
                    // remote 1.1 is still reported as an available update.
                    if (!currentVersion.equals(latestVersion)) {
                        sendUpdateMessage(false); // Update is available
                    }
                }
            } catch (IOException e) {
                // A failed request is only logged, and any version cached by an earlier check
                // stays in use for join reminders.
                plugin.getLogger().info("Could not check for updates: " + e.getMessage());
            }
        });
    }

    /**
     * Passing true does nothing, and the only caller passes false.
     */
    private void sendUpdateMessage(boolean isLatest) {
        if (!isLatest) {
            String consoleMessage = ChatColor.translateAlternateColorCodes('&',
                    "&8-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------\n\n" +
                            "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &e⚠ A new update is available: &b" + latestVersion + "\n" +
                            "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &7Your current version: &c" + plugin.getDescription().getVersion() + "\n" +
                            "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &ePlease download the latest version: &f" + spigotLink + "\n" +
                            "&8-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------\n");

            // The console gets flat colored text, while players get a chat component so the link
            // part can be clicked.
            Bukkit.getConsoleSender().sendMessage(consoleMessage);

            // Notify online OPs
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only operators online at this moment are told here; operators who join later are
                // covered by onPlayerJoin.
                if (player.isOp()) {
                    TextComponent message = new TextComponent(ChatColor.translateAlternateColorCodes('&',
                            "&8&m-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------\n\n" +
                                    "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &e\u26a0\ufe0f A new update is available: &b" + latestVersion + "\n" +
                                    "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &7Your current version: &c" + plugin.getDescription().getVersion() + "\n"));
                    TextComponent clickablePart = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&e[Click to Update]"));
                    // OPEN_URL makes the client offer to open the resource page when the bracketed
                    // text is clicked.
                    clickablePart.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, spigotLink));
                    message.addExtra(clickablePart);
                    message.addExtra(new TextComponent(ChatColor.translateAlternateColorCodes('&', "\n&8&m-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------")));

                    player.spigot().sendMessage(message);
                }
            }
        }
    }
    // schedule an update check 1 second after startup
    public void checkOnStartup() {
        // The delayed task runs on the main thread, and checkForUpdate then moves the network
        // request onto its own async task.
        plugin.getServer().getScheduler().runTaskLater(plugin, this::checkForUpdate, 20L);
    }
    // schedule periodic update checks, every 1 hour (72000 ticks)
    public void startUpdateCheckTask() {
        // The first run comes only after a full interval, so an early check needs checkOnStartup
        // as well.
        new BukkitRunnable() {
            @Override
            public void run() {
                checkForUpdate();
            }
        }.runTaskTimerAsynchronously(plugin, CHECK_INTERVAL, CHECK_INTERVAL);
    }

    // Event listener for when a player joins
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) { // Check if the player is an OP
            // Run version comparison in a separate thread
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Uses only the cached value with no network request, so an operator who joins
                // before any check has finished gets no message.
                if (latestVersion != null && !plugin.getDescription().getVersion().equals(latestVersion)) {
                    TextComponent message = new TextComponent(ChatColor.translateAlternateColorCodes('&',
                            "&8&m-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------\n\n" +
                                    "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &e\u26a0 A new update is available: &b" + latestVersion + "\n" +
                                    "&bʟɪɢʜᴛᴀᴜᴛʜ➜ &7Your current version: &c" + plugin.getDescription().getVersion() + "\n"));
                    TextComponent clickablePart = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&e[Click to Update]"));
                    clickablePart.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, spigotLink));
                    message.addExtra(clickablePart);
                    message.addExtra(new TextComponent(ChatColor.translateAlternateColorCodes('&', "\n&8&m-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------")));
                    player.spigot().sendMessage(message);
                }
            });
        }
    }
}
