/*
 * Sends any sender one chat line of two colored components, where clicking the second opens the
 * invite URL.
 */
package dev.galrafen.lightauth.Command;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DiscordCommand implements CommandExecutor {

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        TextComponent message1 = new TextComponent("Join the Discord - ");
        TextComponent message2 = new TextComponent("click to go discord.example/invite");

        message2.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://discord.example/invite"));

        message1.setColor(ChatColor.AQUA);
        message2.setColor(ChatColor.GREEN);

        // Adding message2 as an extra of message1 makes them one message, with message2 keeping
        // its own green color and click action while message1 stays aqua.
        message1.addExtra(message2);

        sender.spigot().sendMessage(message1);

        return true;
    }
}
