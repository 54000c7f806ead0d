/*
 * Handles an admin command that deletes a named player's stored registration and, if that player
 * is online, ends their session and kicks them. Checks run in a fixed order: argument count, then
 * permission, then whether the name is registered. The record is removed only after all three
 * pass.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnregisterCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false here, unlike the other refusals, makes Bukkit also send the usage line
        // from the command definition; this check runs before the permission check.
        if (args.length != 1) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.unregister.usage")));
            return false;
        }

        if (!sender.hasPermission("lightauth.unregister")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.unregister.no-permission")));
            return true;
        }

        String playerName = args[0];
        // The online player is resolved before the record is deleted; this is null when no
        // matching player is online.
        Player target = Bukkit.getPlayer(playerName);

        // The lookup is by name, so an offline player's registration can still be removed.
        if (!DataManager.isRegistered(playerName)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.unregister.player-not-found")));
            return true;
        }

        DataManager.unregister(playerName);

        // Online targets lose their session and are kicked
        if (target != null) {
            // The session state is cleared before the kick, so the player cannot stay
            // authenticated on the way out.
            PlayerListener.deauthenticatePlayer(target);
            target.kickPlayer(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.unregister.kicked")));
        }

        // {player} is filled with the name as typed, not the stored name.
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
            LightAuth.getMessage("commands.unregister.success").replace("{player}", playerName)));
        return true;
    }
}
