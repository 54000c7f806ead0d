package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Reloads the configuration files. The permission is checked before anything is reloaded.
 */
public class ReloadCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lightauth.reload")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
            return true;
        }

        // Read after the reload, so the message comes from the new files.
        LightAuth.reloadConfigurations();
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.lightauth.reload-success")));
        return true;
    }
}
