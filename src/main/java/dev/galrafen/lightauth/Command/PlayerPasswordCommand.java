/*
 * Shows an admin the password returned by DataManager.getPassword for a named player, inside the
 * password.success message. Under lightauth it expects ["password", name] and drops the subcommand
 * word; otherwise the single argument is the name. A null result is reported as the player not
 * being registered.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class PlayerPasswordCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help with arguments if using /lightauth password
        boolean isLightAuthCommand = command.getName().equalsIgnoreCase("lightauth");
        if (isLightAuthCommand) {
            // Fewer than two arguments under lightauth print the usage text; words after the name
            // are dropped by the reshaping below.
            if (args.length < 2) {
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("password.usage")));
                return true;
            }
            // Check if it's actually the password subcommand
            if (!args[0].equalsIgnoreCase("password")) {
                // Returning false lets Bukkit print the registered usage when the first word is
                // not password, though LightAuthCommand only routes "password" here.
                return false;
            }
            // Shift arguments for further processing
            args = new String[] { args[1] };
        }

        if (!sender.hasPermission("lightauth.admin")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("password.usage")));
            return true;
        }

        String playerName = args[0];
        
        // Get the password, recovered from its masked copy
        String password = DataManager.getPassword(playerName);
        // The name is passed straight to DataManager.getPassword instead of first being resolved
        // through getUUIDFromName as in the other admin commands.
        if (password == null) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("password.not-registered").replace("%player%", playerName)));
            return true;
        }
        
        // Show the password
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
            LightAuth.getMessage("password.success")
                .replace("%player%", playerName)
                .replace("%password%", password)));
        
        return true;
    }
}
