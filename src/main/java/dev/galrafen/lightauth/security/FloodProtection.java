/*
 * Detects request floods by counting calls to checkRequest in fixed time windows. Once one
 * window's count reaches the configured maximum, it switches into an attack mode. Entering that
 * mode broadcasts a warning to holders of lightauth.admin and, if configured, kicks every online
 * player without that permission. isUnderAttack later ends the mode once the configured duration
 * has passed and clears the counts. One instance is shared through getInstance, so the counts map
 * and the attack flag are common to all callers, and the plugin passed on the first call is the
 * one kept.
 */
package dev.galrafen.lightauth.security;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class FloodProtection {
    private static FloodProtection instance;
    private final Map<Long, Integer> requestCounts = new ConcurrentHashMap<>();
    private final LightAuth plugin;
    private boolean attackMode = false;
    private long attackStartTime = 0;

    private FloodProtection(LightAuth plugin) {
        this.plugin = plugin;
    }

    public static FloodProtection getInstance(LightAuth plugin) {
        if (instance == null) {
            instance = new FloodProtection(plugin);
        }
        return instance;
    }

    public boolean isUnderAttack() {
        if (!plugin.getConfig().getBoolean("security.flood-protection.enabled", true)) {
            return false;
        }
        
        if (!attackMode) {
            return false;
        }
        
        // Check if attack mode should be disabled
        long attackDuration = plugin.getConfig().getLong("security.flood-protection.attack-duration", 30) * 1000;
        // Config values are in seconds, so the default 30 gives 30000 ms. Attack mode ends only
        // when this method runs after that time or reset() is called; checkRequest never turns it
        // off.
        if (System.currentTimeMillis() - attackStartTime > attackDuration) {
            attackMode = false;
            requestCounts.clear();
            return false;
        }
        
        return true;
    }

    public boolean checkRequest() {
        if (!plugin.getConfig().getBoolean("security.flood-protection.enabled", true)) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long timeWindow = plugin.getConfig().getLong("security.flood-protection.time-window", 1) * 1000;
        int maxRequests = plugin.getConfig().getInt("security.flood-protection.max-requests", 1000);

        // Use time-based window key
        long windowKey = currentTime / timeWindow;
        
        // Requests are bucketed by integer division: a 1 s window gives 1000 ms, and a call at
        // 12,345 ms counts toward key 12. The window must be at least one second, since 0 makes
        // that division throw ArithmeticException.
        requestCounts.putIfAbsent(windowKey, 0);
        int requests = requestCounts.get(windowKey) + 1;
        requestCounts.put(windowKey, requests);

        // Clean entries older than five windows
        long cleanupThreshold = currentTime - (timeWindow * 5);
        // Keys are turned back into window start times for the comparison. At 12,345 ms with 1000
        // ms windows the threshold is 7,345, so keys up to 7 are dropped and keys 8 to 12 stay.
        requestCounts.entrySet().removeIf(entry -> 
            (entry.getKey() * timeWindow) < cleanupThreshold
        );

        // Check if we're under attack
        if (requests >= maxRequests) {
            // Only the first request over the limit while not in attack mode warns and kicks. It
            // then drops the current window's count, so later requests in the same window count
            // from 1 again.
            if (!attackMode) {
                attackMode = true;
                attackStartTime = currentTime;
                
                // Send warning to admins
                String warningMessage = HexColor.translateAlternateColorCodes('&', 
                LightAuth.getMessage("security.flood-protection.warning-message")
                    .replace("{requests}", String.valueOf(requests))
                    .replace("{seconds}", String.valueOf(timeWindow / 1000)));

                Bukkit.broadcast(warningMessage, "lightauth.admin");
                
                // Kick players if configured
                if (plugin.getConfig().getBoolean("security.flood-protection.kick-players", false)) {
                    String kickMessage = HexColor.translateAlternateColorCodes('&', 
                            LightAuth.getMessage("security.flood-protection.kick-message"));
                    
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (!player.hasPermission("lightauth.admin")) {
                            player.kickPlayer(kickMessage);
                        }
                    }
                }
                
                // Reset the count for the current window
                requestCounts.remove(windowKey);
            }
            // True for every request at or above the limit, even when attack mode is already on.
            return true;
        }

        return false;
    }

    public void reset() {
        requestCounts.clear();
        attackMode = false;
        attackStartTime = 0;
    }

    public boolean isAttackMode() {
        return attackMode;
    }

    public long getAttackStartTime() {
        return attackStartTime;
    }

    /**
     * Returns the live map itself, so callers see and can change the counts.
     */
    public Map<Long, Integer> getRequestCounts() {
        return requestCounts;
    }
}
