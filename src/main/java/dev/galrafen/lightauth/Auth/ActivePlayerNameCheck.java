/*
 * Refuses a joining connection whose name is already in use, either by a player who is online or
 * by an earlier connection that passed pre-login but has not reached the login stage yet. The
 * pre-login check runs at normal priority. A monitor-priority handler then records each name whose
 * final result is allowed, and the login event removes it again. Names are lower-cased on every
 * add, lookup and removal, so case variants of one name collide.
 */
package dev.galrafen.lightauth.Auth;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class ActivePlayerNameCheck implements Listener {

    private final LightAuth plugin;
    /**
     * Shared between the asynchronous pre-login threads and the login event, hence a set backed by
     * a concurrent map.
     */
    private final Set<String> loggingInPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ActivePlayerNameCheck(LightAuth plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent e) {
        // The check stays on unless settings.active-name-check is explicitly set to false.
        if (!plugin.getConfig().getBoolean("settings.active-name-check", true)) {
            return;
        }

        String name = e.getName().toLowerCase();
        Player onlinePlayer = plugin.getServer().getPlayerExact(e.getName());

        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            handleKick(e, onlinePlayer);
            return;
        }

        // A second attempt with the same name is refused while the first one is still between
        // pre-login and login.
        if (loggingInPlayers.contains(name)) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.duplicate-login")));
        }
    }

    /**
     * Monitor priority runs after the other handlers, so a connection refused by the check above
     * is never recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPreLoginResult(AsyncPlayerPreLoginEvent e) {
        if (e.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            loggingInPlayers.add(e.getName().toLowerCase());
        }
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent e) {
        loggingInPlayers.remove(e.getPlayer().getName().toLowerCase());
    }

    private void handleKick(AsyncPlayerPreLoginEvent e, Player onlinePlayer) {
        // Compares the joining address with the online player's address. Both branches refuse the
        // join and differ only in the message shown.
        if (e.getAddress().equals(onlinePlayer.getAddress().getAddress())) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.same-ip")));
        } else {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    HexColor.translateAlternateColorCodes('&', LightAuth.getMessage("commands.login.another-ip")));
        }
    }
}
