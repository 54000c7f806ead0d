/*
 * Shows an admin a registered player's stored profile: UUID, last IP, registration and last-login
 * times as dates and as elapsed time, and any accounts sharing the IP. All data is read from
 * DataManager, keyed by the UUID found for the name, and fills LightAuth message templates. A
 * helper breaks a millisecond span into months, weeks, days, hours, minutes and seconds. Under
 * lightauth it expects ["info", name] and drops the first word.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class PlayerInfoCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Помощь с аргументами, если используется /lightauth info
        boolean isLightAuthCommand = command.getName().equalsIgnoreCase("lightauth");
        if (isLightAuthCommand) {
            // Only the second element is kept, so "info Steve extra" becomes ["Steve"]; outside
            // lightauth the array is used as given and must hold exactly one element.
            if (args.length < 2) {
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.usage")));
                return true;
            }
            // Проверяем, что это действительно subcommand info
            if (!args[0].equalsIgnoreCase("info")) {
                return false;
            }
            // Сдвигаем аргументы для дальнейшей обработки
            args = new String[] { args[1] };
        }

        // Permission is checked after the reshaping, so under lightauth a sender without
        // lightauth.admin who gives too few arguments still gets the usage text.
        if (!sender.hasPermission("lightauth.admin")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.usage")));
            return true;
        }

        String playerName = args[0];
        
        // Получаем UUID игрока
        UUID uuid = DataManager.getUUIDFromName(playerName);
        if (uuid == null) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("info.not-registered").replace("%player%", playerName)));
            return true;
        }
        
        // Получаем информацию об игроке
        String ip = DataManager.getLastIP(uuid);
        if (ip == null || ip.isEmpty()) {
            // When no IP is stored, the unknown-ip message takes its place and is then also the
            // key passed to the shared-account lookup below.
            ip = LightAuth.getMessage("info.unknown-ip");
        }
        
        // A stored value of zero or less is treated as never set and shown as "Never" or "Unknown"
        // instead of a date.
        long lastLoginTime = DataManager.getLastLoginTime(uuid);
        long registrationTime = DataManager.getRegistrationTime(uuid);
        
        // Форматируем даты
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String lastLoginDate = lastLoginTime > 0 ? sdf.format(new Date(lastLoginTime)) : "Never";
        String registrationDate = registrationTime > 0 ? sdf.format(new Date(registrationTime)) : "Unknown";
        
        // Вычисляем время назад
        String lastLoginAgo = lastLoginTime > 0 ? formatTimeAgo(System.currentTimeMillis() - lastLoginTime) : "Never";
        String registeredAgo = registrationTime > 0 ? formatTimeAgo(System.currentTimeMillis() - registrationTime) : "Unknown";
        
        // Получаем аккаунты по тому же IP
        List<String> accounts = DataManager.getAccountsByIp(ip);
        
        // Выводим информацию
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.header").replace("%player%", playerName)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.nickname").replace("%player%", playerName)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.uuid").replace("%uuid%", uuid.toString())));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.ip").replace("%ip%", ip)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.registration-date").replace("%date%", registrationDate)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.registered-ago").replace("%time%", registeredAgo)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.last-login-date").replace("%date%", lastLoginDate)));
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.last-login-ago").replace("%time%", lastLoginAgo)));
        
        // Если есть другие аккаунты с этого IP
        if (accounts != null && !accounts.isEmpty()) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.accounts-header").replace("%count%", String.valueOf(accounts.size()))));
            for (String accountName : accounts) {
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.accounts-item").replace("%account%", accountName)));
            }
        }
        
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("info.footer").replace("%player%", playerName)));
        
        return true;
    }
    
    // Вспомогательный метод для форматирования времени назад
    private String formatTimeAgo(long timeDiffMs) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeDiffMs);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeDiffMs);
        long hours = TimeUnit.MILLISECONDS.toHours(timeDiffMs);
        long days = TimeUnit.MILLISECONDS.toDays(timeDiffMs);
        // Each unit starts as a total and is then reduced by the size of the next unit, with 4
        // weeks counting as a month and months uncapped. For 40 days: weeks = 5, months = 1, then
        // days = 40 % 7 = 5 and weeks = 5 % 4 = 1, giving "1 months 1 weeks 5 days" with the
        // configured unit words.
        long weeks = days / 7;
        long months = weeks / 4;  // Приблизительно
        
        days = days % 7;
        weeks = weeks % 4;
        
        hours = hours % 24;
        minutes = minutes % 60;
        seconds = seconds % 60;
        
        StringBuilder sb = new StringBuilder();
        
        if (months > 0) {
            sb.append(months).append(" ").append(LightAuth.getMessage("info.time.months")).append(" ");
        }
        if (weeks > 0) {
            sb.append(weeks).append(" ").append(LightAuth.getMessage("info.time.weeks")).append(" ");
        }
        if (days > 0) {
            sb.append(days).append(" ").append(LightAuth.getMessage("info.time.days")).append(" ");
        }
        if (hours > 0) {
            sb.append(hours).append(" ").append(LightAuth.getMessage("info.time.hours")).append(" ");
        }
        if (minutes > 0) {
            sb.append(minutes).append(" ").append(LightAuth.getMessage("info.time.minutes")).append(" ");
        }
        // Seconds are printed when non-zero or when nothing else was added, so a span under one
        // second gives "0" plus the seconds word instead of an empty string.
        if (seconds > 0 || sb.length() == 0) {
            sb.append(seconds).append(" ").append(LightAuth.getMessage("info.time.seconds"));
        }
        
        // trim removes the trailing space left after the last unit word.
        return sb.toString().trim();
    }
}
