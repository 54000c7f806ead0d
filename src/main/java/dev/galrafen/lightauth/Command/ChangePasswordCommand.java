/*
 * Lets a player change their own password by giving the current one and a new one; non-player
 * senders are refused. The checks run in order: sender type, argument count, registration, then
 * DataManager.checkPassword on the old password. Only then does DataManager.changePassword store
 * the new value.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangePasswordCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.only-players")));
            return true;
        }
        Player player = (Player) sender;
        // Unlike the other branches, this one returns false on a wrong argument count, so Bukkit
        // also shows the command's registered usage after the custom message.
        if (args.length != 2) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.change-password.usage")));
            return false;
        }
        String oldPassword = args[0];
        String newPassword = args[1];
        if (!DataManager.isRegistered(player)) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.change-password.not-registered")));
            return true;
        }
        if (!DataManager.checkPassword(player, oldPassword)) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.change-password.incorrect-current-password")));
            return true;
        }
        // The new password is passed on exactly as typed; no length or confirmation check is made
        // here.
        DataManager.changePassword(player, newPassword);
        player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.change-password.success")));
        return true;
    }
}
