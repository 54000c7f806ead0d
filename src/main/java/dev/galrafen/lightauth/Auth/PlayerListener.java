/*
 * Holds players in a locked state until they authenticate. A static concurrent set of UUIDs marks
 * who is logged in, and the gameplay event handlers cancel actions for anyone not in it. On join
 * the listener may kick the player for an IP limit or log them in automatically after a recent
 * login from the same IP. Otherwise it moves them to a configured spawn, starts a repeating
 * register or login title and schedules a timeout kick. The static authenticate, deauthenticate
 * and query methods let other code change or read the set. Blocked actions send a warning,
 * throttled per player by a timestamp map that is cleared on quit.
 */
package dev.galrafen.lightauth.Auth;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.Manager.SpawnManager;
import dev.galrafen.lightauth.security.IPLimitManager;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    /**
     * Static so the static methods below and every listener instance share one login state, and
     * concurrent because the async chat handler reads it off the main thread.
     */
    private static final ConcurrentHashMap.KeySetView<UUID, Boolean> authenticatedPlayers = ConcurrentHashMap.newKeySet(); // Para usar un Set concurrente

    /**
     * Per-player time in epoch milliseconds of the last warning sent by handleUnauthorizedAction.
     * It is only consulted there and is removed on quit.
     */
    private final HashMap<UUID, Long> lastWarningTime = new HashMap<>();

    /**
     * Order matters here: the IP-limit kick and the same-IP bypass both return early, so a
     * bypassed player gets no spawn teleport, no title loop and no timeout kick.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerIp = player.getAddress().getAddress().getHostAddress();
        long currentTime = System.currentTimeMillis();

        // Verificar el IP Limit
        IPLimitManager ipLimitManager = IPLimitManager.getInstance(LightAuth.getPlugin(LightAuth.class));
        // The kick only applies when join blocking is enabled; otherwise the limit check is
        // skipped entirely.
        if (ipLimitManager.isJoinBlockEnabled() && ipLimitManager.isIPLimitReached(playerIp)) {
            // Si el límite de IP se alcanza, bloquear la entrada y enviar mensaje
            player.kickPlayer(ipLimitManager.getJoinBlockMessage());
            return; // Salir si el jugador fue bloqueado
        }
        // Verificar si el bypass de IP está habilitado
        boolean ipLoginBypassEnabled = LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("login.ip-login-bypass-enabled", false);
        String bypassDurationString = LightAuth.getPlugin(LightAuth.class).getConfig().getString("login.ip-login-bypass-duration", "30m");
        // For example, the default "30m" becomes 1,800,000 ms.
        long bypassDuration = parseDuration(bypassDurationString);

        // Si el bypass de IP está habilitado, comprobar si el jugador se une desde la misma IP en ese tiempo
        if (ipLoginBypassEnabled) {
            String lastIp = DataManager.getLastIP(player);
            long lastLoginTime = DataManager.getLastLoginTime(player);

            // Si la IP es la misma y el tiempo no ha expirado, iniciar sesión automáticamente
            if (lastIp != null && lastIp.equals(playerIp) && (currentTime - lastLoginTime) < bypassDuration) {
                // For example, with a 30m bypass and a last login 20 minutes ago, 1,200,000 is
                // less than 1,800,000, so the player is logged in without a password.
                authenticatePlayer(player); // Iniciar sesión automáticamente
                executeLoginCommandsOnJoin(player);
                player.sendMessage(HexColor.translateAlternateColorCodes('&',
                        LightAuth.getMessage("commands.login.bypass-success")));
                return; // Importante: salir del método si se inicia sesión automáticamente
            }
        }

        // Teletransportar al jugador al punto de spawn si está habilitado
        if (LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("Spawn.Enabled", false)) {
            // The previous location is saved before the teleport so that authenticatePlayer can
            // send the player back there when Spawn.Restore is on.
            SpawnManager spawnManager = SpawnManager.getInstance(LightAuth.getPlugin(LightAuth.class)); // Obtén la instancia de SpawnManager
            spawnManager.savePreviousLocation(player); // Guarda la ubicación previa antes de teletransportarlo
            player.teleport(spawnManager.getSpawnLocation()); // Enviar al jugador al spawn
        }

        // Teletransportar al spawn del mundo de forma asíncrona si está habilitado
        if (LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("WorldSpawn.Enabled", false)) {
            // The Spawn teleport above happens at once, but this one is deferred to a later tick.
            // If both options are enabled, the player ends up at the world spawn.
            teleportToWorldSpawnAsync(player);
        }

        // The choice between the two title loops is made only once, at join. A player who
        // registers during the session sees the register loop end and no login title loop start.
        if (!DataManager.isRegistered(player)) {
            sendPersistentRegisterTitle(player);
        } else {
            sendPersistentLoginTitle(player);
        }

        // Starts for every join that reaches this point, registered or not.
        startTimeout(player);
    }

    /**
     * Removing the UUID means the next join needs a fresh login, unless the IP bypass applies.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        deauthenticatePlayer(player);
        lastWarningTime.remove(player.getUniqueId());
    }

    /**
     * Returning false from handleUnauthorizedAction means the player is not authenticated, so the
     * action is cancelled.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!handleUnauthorizedAction(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!handleUnauthorizedAction(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!handleUnauthorizedAction(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!handleUnauthorizedAction(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only player clickers are gated, since the clicker may be any HumanEntity.
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (!handleUnauthorizedAction(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Protects unauthenticated players from taking damage.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (!handleUnauthorizedAction(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * This handler gates the attacker rather than the victim, so unauthenticated players cannot
     * deal damage.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            if (!handleUnauthorizedAction(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Reads the set directly instead of calling handleUnauthorizedAction, so mobs simply stop
     * targeting the player without sending any warning or sound.
     */
    @EventHandler
    public void onEntityTarget(EntityTargetEvent event) {
        if (event.getTarget() instanceof Player) {
            Player player = (Player) event.getTarget();
            if (!authenticatedPlayers.contains(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (!handleUnauthorizedAction(player)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        if (!handleUnauthorizedAction(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // For example, "/Login secret" splits to "/Login", loses the slash and lowercases to
        // "login". Whitelist entries therefore have to be written in lowercase to match.
        String command = event.getMessage().split(" ")[0].substring(1).toLowerCase();
        List<String> whitelistedCommands = LightAuth.getPlugin(LightAuth.class).getConfig().getStringList("whitelisted-commands");

        // This warning is not throttled by lastWarningTime, so every blocked command sends one.
        if (!authenticatedPlayers.contains(player.getUniqueId()) && !whitelistedCommands.contains(command)) {
            event.setCancelled(true);
            sendWarning(player);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        boolean blockChat = LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("block-chat");

        // Unauthenticated players can chat freely when block-chat is false or missing, because it
        // defaults to false.
        if (!authenticatedPlayers.contains(player.getUniqueId()) && blockChat) {
            event.setCancelled(true);
            // The chat event runs off the main thread, so the warning is scheduled onto the main
            // thread.
            Bukkit.getScheduler().runTask(LightAuth.getPlugin(LightAuth.class), () -> sendWarning(player));
        }
    }

    /**
     * Returns true for authenticated players. Otherwise it returns false and sends a warning and
     * sound at most once per interval.
     */
    private boolean handleUnauthorizedAction(Player player) {
        if (!authenticatedPlayers.contains(player.getUniqueId())) {
            long now = System.currentTimeMillis();
            long lastWarned = lastWarningTime.getOrDefault(player.getUniqueId(), 0L);
            // The config value is in seconds, so the default of 10 becomes 10,000 ms.
            int warningInterval = LightAuth.getPlugin(LightAuth.class).getConfig().getInt("warning-interval", 10) * 1000;

            // A player with no entry uses 0, so their first blocked action always warns. After
            // that, a move 4 seconds after the last warning is blocked silently.
            if (now - lastWarned > warningInterval) {
                sendWarning(player);
                playSound(player, LightAuth.getPlugin(LightAuth.class).getConfig().getString("sounds.warning", "BLOCK_NOTE_BLOCK_BASS"));
                lastWarningTime.put(player.getUniqueId(), now);
            }
            // The action is reported as blocked even when no warning was sent this time.
            return false;
        }
        return true;
    }

    private void sendPersistentRegisterTitle(Player player) {
        // Runs at once and then every 40 ticks, with a 40-tick stay and no fades, so the title
        // stays on screen without gaps.
        Bukkit.getScheduler().runTaskTimer(LightAuth.getPlugin(LightAuth.class), task -> {
            // Stops, and ends the task, once the player registers (even before they log in) or
            // leaves.
            if (player.isOnline() && !authenticatedPlayers.contains(player.getUniqueId()) && !DataManager.isRegistered(player)) {
                player.sendTitle(HexColor.translateAlternateColorCodes('&',
                                LightAuth.getMessage("titles.register.title")),
                        HexColor.translateAlternateColorCodes('&',
                                LightAuth.getMessage("titles.register.subtitle")), 0, 40, 0);
            } else {
                task.cancel();
            }
        }, 0L, 40L);
    }

    /**
     * Uses the same 40-tick period and stay as the register loop, and stops once the player
     * authenticates, leaves or is no longer registered.
     */
    private void sendPersistentLoginTitle(Player player) {
        Bukkit.getScheduler().runTaskTimer(LightAuth.getPlugin(LightAuth.class), task -> {
            // Shown only while the player is online, registered and not yet authenticated; then
            // the task ends.
            if (player.isOnline() && !authenticatedPlayers.contains(player.getUniqueId()) && DataManager.isRegistered(player)) {
                player.sendTitle(HexColor.translateAlternateColorCodes('&',
                                LightAuth.getMessage("titles.login.title")),
                        HexColor.translateAlternateColorCodes('&',
                                LightAuth.getMessage("titles.login.subtitle")), 0, 40, 0);
            } else {
                task.cancel();
            }
        }, 0L, 40L);
    }

    private void sendWarning(Player player) {
        player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("actions.not-allowed")));
    }


    /**
     * The config value is in seconds and is converted to ticks at 20 per tick-second, so the
     * default of 60 becomes 1,200 ticks.
     */
    private void startTimeout(Player player) {
        final int timeout = LightAuth.getPlugin(LightAuth.class).getConfig().getInt("timeout", 60);

        // Checks the set only once, when the delay ends. A player who logged in and out again in
        // that time is still kicked if they are not authenticated.
        Bukkit.getScheduler().runTaskLater(LightAuth.getPlugin(LightAuth.class), () -> {
            if (!authenticatedPlayers.contains(player.getUniqueId())) {
                player.kickPlayer(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("login.timeout-kick")));
            }
        }, timeout * 20L);
    }

    /**
     * Marks the player as logged in before anything else, so the title loops and timeout see the
     * change on their next run.
     */
    public static void authenticatePlayer(Player player) {
        authenticatedPlayers.add(player.getUniqueId());

        // Verificar si la funcionalidad de Spawn está habilitada
        if (LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("Spawn.Enabled", false) &&
                LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("Spawn.Restore", true)) {

            SpawnManager spawnManager = SpawnManager.getInstance(LightAuth.getPlugin(LightAuth.class));
            // The location is removed after use, so a later authentication in the same session
            // does not teleport the player back again.
            Location previousLocation = spawnManager.getPreviousLocation(player);

            if (previousLocation != null) {
                player.teleport(previousLocation);
                spawnManager.removePreviousLocation(player);
            }
        }

        // Reproducir sonido de éxito
        playSound(player, LightAuth.getPlugin(LightAuth.class).getConfig().getString("sounds.success", "ENTITY_PLAYER_LEVELUP"));
    }

    /**
     * Only clears the login flag. The saved spawn location and warning timestamps are left as they
     * are.
     */
    public static void deauthenticatePlayer(Player player) {
        authenticatedPlayers.remove(player.getUniqueId());
    }

    /**
     * Read-only view of the shared set for code outside this listener.
     */
    public static boolean isAuthenticated(Player player) {
        return authenticatedPlayers.contains(player.getUniqueId());
    }

    private static void playSound(Player player, String soundName) {
        try {
            // The name is uppercased first, so "entity_player_levelup" also resolves. A name that
            // does not exist logs a warning instead of throwing.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1f, 1f);
        } catch (IllegalArgumentException e) {
            Bukkit.getLogger().warning("[LightAuth] Invalid sound: " + soundName);
        }
    }

    /**
     * Accepts a number with a single s, m or h suffix and returns milliseconds. For example, "2h"
     * gives 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private long parseDuration(String duration) {
        try {
            // replace strips every occurrence of the suffix letter, not just the trailing one.
            if (duration.endsWith("s")) {
                return Long.parseLong(duration.replace("s", "")) * 1000L; // Convert seconds to milliseconds
            } else if (duration.endsWith("m")) {
                return Long.parseLong(duration.replace("m", "")) * 60L * 1000L; // Convert minutes to milliseconds
            } else if (duration.endsWith("h")) {
                return Long.parseLong(duration.replace("h", "")) * 60L * 60L * 1000L; // Convert hours to milliseconds
            }
        } catch (NumberFormatException e) {
            Bukkit.getLogger().warning("[LightAuth] Invalid duration format: " + duration);
        }
        // Reached both for a bad number and for a string with no known suffix, such as "90" or
        // "10d".
        return 1800000L; // Default to 30 minutes (30 * 60 * 1000)
    }

    /**
     * Runs the configured login commands only for players logged in through the IP bypass on join.
     */
    private void executeLoginCommandsOnJoin(Player player) {
        boolean enabled = LightAuth.getPlugin(LightAuth.class).getConfig()
                .getBoolean("commands-after-auth.login.enabled", false);

        if (!enabled) {
            return;
        }

        List<String> commands = LightAuth.getPlugin(LightAuth.class).getConfig()
                .getStringList("commands-after-auth.login.commands");

        // An empty list, or one that is missing from the config, skips scheduling entirely.
        if (commands == null || commands.isEmpty()) {
            return;
        }

        // The commands run on a later main-thread tick as the console, so they are not limited by
        // the player's permissions.
        Bukkit.getScheduler().runTask(LightAuth.getPlugin(LightAuth.class), () -> {
            for (String cmd : commands) {
                // For example, "give %player% bread" for a player named Steve becomes "give Steve
                // bread".
                String finalCommand = cmd.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            }
        });
    }

    /**
     * The async stage does no work of its own except to reschedule onto the main thread, so the
     * teleport lands at least one tick after the join handler finishes.
     */
    private void teleportToWorldSpawnAsync(Player player) {
        // The teleport is handed back to the main thread, which alone may read the spawn location.
        Bukkit.getScheduler().runTaskAsynchronously(LightAuth.getPlugin(LightAuth.class), () -> {
            // Teletransportar al jugador en el hilo principal
            Bukkit.getScheduler().runTask(LightAuth.getPlugin(LightAuth.class), () -> {
                // Uses the spawn of whichever world the player is in when the task runs. After a
                // Spawn teleport, that is the world of the configured spawn.
                player.teleport(player.getWorld().getSpawnLocation());
            });
        });
    }

}
