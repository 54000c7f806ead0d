package dev.galrafen.lightauth.Auth;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.security.IPLimitManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /register <password> <password>. Every check runs before any write, so a refused attempt
 * changes neither storage nor the player's state.
 */
public class Register implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.player-only")));
            return true;
        }

        Player player = (Player) sender;
        // Exactly the password and its repeat. A password containing a space splits into more
        // arguments and gets the usage message.
        if (args.length != 2) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.register.usage")));
            return true;
        }

        if (DataManager.isRegistered(player)) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.register.already-registered")));
            return true;
        }

        if (!args[0].equals(args[1])) {
            player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.register.password-mismatch")));
            return true;
        }

        // The limit counts by host address only; the port is dropped.
        String playerIp = player.getAddress().getAddress().getHostAddress();
        IPLimitManager ipLimitManager = IPLimitManager.getInstance(LightAuth.getPlugin(LightAuth.class));
        if (!ipLimitManager.canRegister(playerIp)) {
            player.sendMessage(ipLimitManager.getLimitMessage());
            return true;
        }

        // Stored before the player is authenticated. If this throws, the next line is never
        // reached and the player stays logged out.
        DataManager.register(player, args[0], playerIp);
        PlayerListener.authenticatePlayer(player);
        player.sendMessage(HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.register.success")));
        return true;
    }
}
