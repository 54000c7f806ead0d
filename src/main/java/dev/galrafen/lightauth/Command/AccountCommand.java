/*
 * Lists the account names that DataManager ties to a player's last known IP, for senders with
 * lightauth.admin. It resolves the name to a UUID, reads the stored last IP for that UUID, and
 * asks DataManager for the accounts on that IP. It then prints a header, then either a count line
 * with one line per account or a no-accounts line, then a footer. Every message comes from
 * LightAuth's message table and goes through HexColor with '&' as the color prefix.
 */
package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AccountCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lightauth.admin")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("no-permission")));
            return true;
        }

        // Exactly one argument, the player name, is accepted; LightAuthCommand builds a
        // one-element array from its second argument, so the subcommand word is already gone here.
        if (args.length != 1) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("account.usage")));
            return true;
        }

        String playerName = args[0];
        // A null UUID counts as not registered, and this lookup must come first because the stored
        // IP is keyed by UUID.
        UUID uuid = DataManager.getUUIDFromName(playerName);
        
        if (uuid == null) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("account.not-registered").replace("%player%", playerName)));
            return true;
        }

        String lastKnownIP = DataManager.getLastIP(uuid);
        // An empty stored IP stops the command just like a missing one, so no account lookup is
        // made with an empty key.
        if (lastKnownIP == null || lastKnownIP.isEmpty()) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("account.no-ip").replace("%player%", playerName)));
            return true;
        }

        List<String> relatedAccounts = DataManager.getAccountsByIp(lastKnownIP);
        
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
            LightAuth.getMessage("account.header")
                .replace("%player%", playerName)
                .replace("%ip%", lastKnownIP)));
        
        // Null and empty lists both print the no-accounts line; the header above and the footer
        // below are sent in either case.
        if (relatedAccounts == null || relatedAccounts.isEmpty()) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("account.no-accounts")));
        } else {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("account.count").replace("%count%", String.valueOf(relatedAccounts.size()))));
                
            for (String accountName : relatedAccounts) {
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', 
                    LightAuth.getMessage("account.list-item").replace("%account%", accountName)));
            }
        }
        
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("account.footer")));
        
        return true;
    }
}
