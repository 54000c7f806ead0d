/*
 * Sets a new password for an online, registered player on behalf of a sender with
 * lightauth.forcechangepassword. Arguments come in two shapes. Under the lightauth command the
 * subcommand word comes first, because LightAuthCommand passes the full array. Otherwise the
 * player name and password come directly.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ForceChangePasswordCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Помощь с аргументами, если используется /lightauth forcechangepassword
        boolean isLightAuthCommand = command.getName().equalsIgnoreCase("lightauth");
        if (isLightAuthCommand) {
            // Under lightauth three arguments are needed, so ["forcechangepassword", "Steve",
            // "pw"] is reduced below to ["Steve", "pw"], and any words after the third are
            // dropped.
            if (args.length < 3) {
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.force-change-password.usage")));
                return true;
            }
            // Проверяем, что это действительно subcommand forcechangepassword
            if (!args[0].equalsIgnoreCase("forcechangepassword")) {
                return false;
            }
            // Сдвигаем аргументы для дальнейшей обработки
            args = new String[] { args[1], args[2] };
        } else if (args.length < 2) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.force-change-password.usage")));
            return true;
        }
        
        // Permission is checked only after argument parsing, so a sender without it who gives too
        // few arguments sees the usage text, not the no-permission message.
        if (!sender.hasPermission("lightauth.forcechangepassword")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
            return true;
        }
        
        String playerName = args[0];
        String newPassword = args[1];
        
        // getPlayerExact only finds online players by exact name, so an offline registered player
        // is reported as not found.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.force-change-password.player-not-found").replace("%player%", playerName)));
            return true;
        }
        
        if (!DataManager.isRegistered(target)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("commands.force-change-password.not-registered").replace("%player%", playerName)));
            return true;
        }
        
        DataManager.changePassword(target, newPassword);
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
            LightAuth.getMessage("commands.force-change-password.success").replace("%player%", playerName)));
        
        return true;
    }
}
