/*
 * Reads and writes per-player authentication data in the plugin's main configuration, under the
 * section "players.<uuid>" with the keys lastIP, lastLogin and password.
 */
package dev.galrafen.lightauth.Auth;

import dev.galrafen.lightauth.LightAuth;

import java.util.UUID;

import org.bukkit.entity.Player;

public class DataManager {

    public static void saveLoginData(Player player, String ip, long timestamp) {
        UUID playerId = player.getUniqueId();
        LightAuth.getPlugin(LightAuth.class).getConfig().set("players." + playerId + ".lastIP", ip);
        LightAuth.getPlugin(LightAuth.class).getConfig().set("players." + playerId + ".lastLogin", timestamp);
        // Writes the in-memory config to disk once both values are set.
        LightAuth.getPlugin(LightAuth.class).saveConfig();
    }

    public static String getLastKnownIP(Player player) {
        // Returns an empty string when nothing is stored; the login time below returns 0 in the
        // same case.
        return LightAuth.getPlugin(LightAuth.class).getConfig().getString("players." + player.getUniqueId() + ".lastIP", "");
    }

    public static long getLastLoginTime(Player player) {
        return LightAuth.getPlugin(LightAuth.class).getConfig().getLong("players." + player.getUniqueId() + ".lastLogin", 0);
    }

    public static boolean isRegistered(Player player) {
        // True as soon as anything exists under the player's section, whichever key was written.
        return LightAuth.getPlugin(LightAuth.class).getConfig().contains("players." + player.getUniqueId());
    }

    public static boolean checkPassword(Player player, String password) {
        String storedPassword = LightAuth.getPlugin(LightAuth.class).getConfig().getString("players." + player.getUniqueId() + ".password");
        // Plain string equality with the stored value; a player with no stored password never
        // matches.
        return (storedPassword != null && storedPassword.equals(password));
    }
}
