/*
 * Handles the set-spawn command by storing the sending player's current location as the spawn
 * point through the shared SpawnManager. Console senders are refused first, then the command is
 * refused while the Spawn.Enabled config flag is off.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.SpawnManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SetSpawnCommand implements CommandExecutor {

    private final JavaPlugin plugin;

    public SetSpawnCommand(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a Player has a location to store, so this check runs before the cast below.
        if (!(sender instanceof Player)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                    LightAuth.getMessage("commands.player-only")));
            return true;
        }

        // Returning true after each refusal keeps Bukkit from also printing the command's usage
        // text.
        if (!plugin.getConfig().getBoolean("Spawn.Enabled", false)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                    LightAuth.getMessage("commands.spawn.not-enabled")));
            return true;
        }

        Player player = (Player) sender;
        // The first getInstance call creates the singleton, and later calls reuse it.
        SpawnManager spawnManager = SpawnManager.getInstance(plugin);
        spawnManager.setSpawnLocation(player.getLocation());
        player.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.spawn.set-success")));
        return true;
    }
}
