/*
 * Prints a fixed list of the plugin's commands between two strikethrough divider lines; it ignores
 * its arguments and sends the same text to any sender. Unlike the other commands, this text is
 * hardcoded with Bukkit ChatColor constants instead of being read from LightAuth's message table.
 * Changing the configured messages therefore leaves this output as it is.
 */
package dev.galrafen.lightauth.Command;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class HelpCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The empty string between the two ChatColor constants turns the expression into string
        // concatenation; two enum values cannot be added with + on their own.
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------");
        sender.sendMessage(ChatColor.YELLOW + "/register <password> <password> " + ChatColor.GRAY + "- Register your account.");
        sender.sendMessage(ChatColor.YELLOW + "/login <password> " + ChatColor.GRAY + "- Log into your account.");
        sender.sendMessage(ChatColor.YELLOW + "/changepassword <oldPassword> <newPassword> " + ChatColor.GRAY + "- Change your password.");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth forcechangepassword <player> <password> " + ChatColor.GRAY + "- Force change player's password (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth info <player> " + ChatColor.GRAY + "- View player info (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth password <player> " + ChatColor.GRAY + "- View player password (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth unregister <player> " + ChatColor.GRAY + "- Remove a player's registration (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth reload " + ChatColor.GRAY + "- Reload plugin configuration (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth website " + ChatColor.GRAY + "- Get web management panel URL (Admin only).");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth help " + ChatColor.GRAY + "- Display this help message.");
        sender.sendMessage(ChatColor.YELLOW + "/lightauth discord " + ChatColor.GRAY + "- Get the link to the Discord server.");
        // The closing divider repeats the opening one so the list is visibly framed in chat.
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "-------------------ʟɪɢʜᴛᴀᴜᴛʜ-------------------");
        return true;
    }
}
