/*
 * Handles the login command for a player who is not yet authenticated. The player either skips the
 * password when the optional IP bypass applies, or supplies one password that is checked against
 * stored data. On success the player is marked authenticated through PlayerListener, the IP and
 * time are recorded, and configured console commands run. Failures are counted per player until a
 * configured punishment command is dispatched. Configuration is read on every call, so reloaded
 * values apply without re-creating this executor.
 */
package dev.galrafen.lightauth.Auth;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Login implements CommandExecutor {

    /**
     * Failure counts keyed by player UUID. An entry is removed on success or when the limit
     * triggers punishment, so counting restarts from zero afterwards.
     */
    private final HashMap<UUID, Integer> failedAttempts = new HashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.player-only")));
            return true;
        }

        Player player = (Player) sender;
        if (PlayerListener.isAuthenticated(player)) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.already-logged-in")));
            return true;
        }
        String playerIp = player.getAddress().getAddress().getHostAddress();
        long currentTime = System.currentTimeMillis();
        
        boolean ipLoginBypassEnabled = LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("login.ip-login-bypass-enabled", false);
        String bypassDurationString = LightAuth.getPlugin(LightAuth.class).getConfig().getString("login.ip-login-bypass-duration", "30m");
        // With the default "30m" this is 30 * 60 * 1000 = 1,800,000 ms.
        long bypassDuration = parseDuration(bypassDurationString);

        // The bypass is tried before the registration and argument checks, so a matching player
        // can log in with no arguments at all. It does not call saveLoginData, so the window keeps
        // counting from the last password login. Example: with a 30m window, a last login from the
        // same IP 20 minutes ago passes; at 31 minutes it does not.
        if (ipLoginBypassEnabled) {
            String lastIp = DataManager.getLastIP(player);
            long lastLoginTime = DataManager.getLastLoginTime(player);

            // Same IP within the bypass window logs in without a password
            if (lastIp != null && lastIp.equals(playerIp) && (currentTime - lastLoginTime) < bypassDuration) {
                PlayerListener.authenticatePlayer(player);
                executeLoginCommands(player);
                player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.bypass-success")));
                return true;
            }
        }

        if (!DataManager.isRegistered(player)) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.not-registered")));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.usage")));
            return true;
        }

        String password = args[0];
        UUID playerId = player.getUniqueId();

        if (DataManager.checkPassword(player, password)) {
            failedAttempts.remove(playerId);
            PlayerListener.authenticatePlayer(player);
            // The IP and time saved here are what a later bypass compares against.
            DataManager.saveLoginData(player, playerIp, currentTime);
            executeLoginCommands(player);
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.success")));
        } else {
            int maxAttempts = LightAuth.getPlugin(LightAuth.class).getConfig().getInt("login.max-attempts", 3);
            // Worked example with the default limit of 3: the first two failures store 1 and 2 and
            // report 2, then 1, remaining. The third failure reaches 3, clears the entry and
            // triggers punishment.
            int currentAttempts = failedAttempts.getOrDefault(playerId, 0) + 1;

            if (currentAttempts >= maxAttempts) {
                failedAttempts.remove(playerId);
                String punishmentCommand = LightAuth.getPlugin(LightAuth.class).getConfig().getString("login.punishment-command", "kick %player%")
                        .replace("%player%", player.getName());
                // %player% is replaced with the name before scheduling, and the command runs as
                // the console on a later server tick.
                Bukkit.getScheduler().runTask(LightAuth.getPlugin(LightAuth.class), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), punishmentCommand));
                player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.too-many-failures")));
            } else {
                failedAttempts.put(playerId, currentAttempts);
                player.sendMessage(HexColor.translateAlternateColorCodes('&',
                        LightAuth.getMessage("commands.login.incorrect-password").replace("%remaining%", String.valueOf(maxAttempts - currentAttempts))));
            }
        }
        return true;
    }

    /**
     * Runs only when commands-after-auth.login.enabled is true and the list is non-empty. Each
     * command runs as the console with %player% replaced, in list order, inside one scheduled
     * task.
     */
    private void executeLoginCommands(Player player) {
        boolean enabled = LightAuth.getPlugin(LightAuth.class).getConfig().getBoolean("commands-after-auth.login.enabled", false);
        if (!enabled) {
            return;
        }

        List<String> commands = LightAuth.getPlugin(LightAuth.class).getConfig().getStringList("commands-after-auth.login.commands");
        if (commands == null || commands.isEmpty()) {
            return;
        }

        Bukkit.getScheduler().runTask(LightAuth.getPlugin(LightAuth.class), () -> {
            for (String cmd : commands) {
                String finalCommand = cmd.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            }
        });
    }

    /**
     * Converts a number followed by s, m or h into milliseconds; for example "2h" gives 2 * 60 *
     * 60 * 1000 = 7,200,000. Any other ending, or a number that fails to parse, falls back to 30
     * minutes, and only the parse failure logs a warning.
     */
    private long parseDuration(String duration) {
        try {
            if (duration.endsWith("s")) {
                return Long.parseLong(duration.replace("s", "")) * 1000;
            } else if (duration.endsWith("m")) {
                return Long.parseLong(duration.replace("m", "")) * 60 * 1000;
            } else if (duration.endsWith("h")) {
                return Long.parseLong(duration.replace("h", "")) * 60 * 60 * 1000;
            }
        } catch (NumberFormatException e) {
            Bukkit.getLogger().warning("[LightAuth] Invalid duration format: " + duration);
        }
        return 30 * 60 * 1000;
    }
}
