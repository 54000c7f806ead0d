/*
 * Routes the lightauth command to a handler chosen by its first argument, compared in lower case,
 * creating a new handler on each call. Handlers receive different arrays. Some get the full array
 * and strip the subcommand themselves by checking the command name, unregister and changepassword
 * get a copy without the first element, and account and playerinfo get arrays built here. The
 * website branch builds a localhost URL from WebServer's port and current path, and for players
 * turns the %url% placeholder into a clickable link with hover text. Handlers' return values are
 * ignored; this method returns true on every path.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Web.WebServer;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LightAuthCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Если нет аргументов, показываем сообщение об использовании
        if (args.length == 0) {
            // The no-argument case has to be handled before the switch, which reads args[0].
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.usage-command")));
            return true;
        }

        // Определяем подкоманду
        switch (args[0].toLowerCase()) {
            case "reload":
                new ReloadCommand().onCommand(sender, command, label, args);
                break;

            case "help":
                // Передаем команду в HelpCommand
                new HelpCommand().onCommand(sender, command, label, args);
                break;

            case "discord":
                // Передаем команду в DiscordCommand
                new DiscordCommand().onCommand(sender, command, label, args);
                break;

            case "unregister":
                // Передаем команду в UnregisterCommand
                new UnregisterCommand().onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
                break;

            case "changepassword":
                // Передаем команду в ChangePasswordCommand
                new ChangePasswordCommand().onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
                break;

            case "forcechangepassword":
                // Передаем команду в ForceChangePasswordCommand
                new ForceChangePasswordCommand().onCommand(sender, command, label, args);
                break;

            case "setspawn":
                // Передаем команду в SetSpawnCommand
                new SetSpawnCommand(LightAuth.getPlugin(LightAuth.class)).onCommand(sender, command, label, args);
                break;

            case "password":
                // Передаем команду в PlayerPasswordCommand
                new PlayerPasswordCommand().onCommand(sender, command, label, args);
                break;

            case "info":
                // Передаем команду в PlayerInfoCommand
                new PlayerInfoCommand().onCommand(sender, command, label, args);
                break;

            case "account":
                if (args.length < 2) {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("account.usage")));
                    return true;
                }

                // Создаем новый массив аргументов для AccountCommand
                String[] accountArgs = {args[1]};
                
                // Передаем команду в AccountCommand
                new AccountCommand().onCommand(sender, command, label, accountArgs);
                break;

            case "playerinfo":
                if (args.length < 2) {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.usage")));
                    return true;
                }

                // Создаем новый массив аргументов для PlayerInfoCommand
                String[] infoArgs = {"info", args[1]};
                
                // Передаем команду в PlayerInfoCommand
                new PlayerInfoCommand().onCommand(sender, command, label, infoArgs);
                break;

            case "website":
                if (!sender.hasPermission("lightauth.website")) {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
                    return true;
                }
                
                // The path is read from WebServer.currentRandomPath at the moment the command
                // runs, and the host is always localhost.
                String webUrl = "http://localhost:" + WebServer.PORT + WebServer.currentRandomPath;
                String websiteMessage = HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("website-command"));
                String hoverMessage = HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("website-hover"));
                
                // Проверяем, является ли отправитель игроком для поддержки интерактивных сообщений
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    
                    // Разбиваем сообщение на части относительно %url%
                    String[] lines = websiteMessage.split("\n");
                    for (String line : lines) {
                        if (line.contains("%url%")) {
                            // With limit -1 trailing empty pieces are kept, so "Open %url%" gives
                            // ["Open ", ""]; only parts[0] and parts[1] are used, so text after a
                            // second %url% on the same line is not shown.
                            String[] parts = line.split("%url%", -1); // -1 для сохранения пустых строк
                            
                            // Создаем интерактивное сообщение с кликабельной ссылкой
                            TextComponent fullMessage = new TextComponent();
                            
                            // Добавляем часть до ссылки
                            if (!parts[0].isEmpty()) {
                                // fromLegacyText turns the legacy color codes in the translated
                                // text into component formatting, so the text before the link
                                // keeps its colors.
                                TextComponent before = new TextComponent(
                                    TextComponent.fromLegacyText(parts[0])
                                );
                                fullMessage.addExtra(before);
                            }
                            
                            // Создаем кликабельную ссылку
                            TextComponent urlComp = new TextComponent(webUrl);
                            urlComp.setColor(ChatColor.AQUA);
                            urlComp.setUnderlined(true);
                            urlComp.setClickEvent(new ClickEvent(
                                ClickEvent.Action.OPEN_URL, webUrl
                            ));
                            // Hovering over the link shows the website-hover message, and clicking
                            // opens the same URL that is displayed.
                            urlComp.setHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT, 
                                new ComponentBuilder(hoverMessage).create()
                            ));
                            fullMessage.addExtra(urlComp);
                            
                            // Добавляем часть после ссылки
                            if (parts.length > 1 && !parts[1].isEmpty()) {
                                TextComponent after = new TextComponent(
                                    TextComponent.fromLegacyText(parts[1])
                                );
                                fullMessage.addExtra(after);
                            }
                            
                            player.spigot().sendMessage(fullMessage);
                        } else {
                            // Lines without the placeholder still go through fromLegacyText so
                            // their color codes render.
                            player.spigot().sendMessage(TextComponent.fromLegacyText(line));
                        }
                    }
                } else {
                    // Для консоли просто выводим обычный текст
                    sender.sendMessage(websiteMessage.replace("%url%", webUrl));
                }
                break;

            default:
                // The unknown word is echoed as typed, before lower-casing, followed by a pointer
                // to the help command.
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                    LightAuth.getMessage("commands.unknown-command").replace("%command%", args[0])));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                    LightAuth.getMessage("commands.help-command")));
                break;
        }

        return true;
    }
}
