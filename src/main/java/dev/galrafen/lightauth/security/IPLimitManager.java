/*
 * Applies the per-IP account limit using DataManager's IP-to-accounts lookup and the
 * security.ip-limit settings. Those settings are read on each call, so config changes apply to the
 * single shared instance from getInstance. It also builds the colored limit messages with {max}
 * filled in.
 */
package dev.galrafen.lightauth.security;

import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;

import java.util.List;

public class IPLimitManager {
    
    private static IPLimitManager instance;
    private final LightAuth plugin;
    
    private IPLimitManager(LightAuth plugin) {
        this.plugin = plugin;
    }
    
    public static IPLimitManager getInstance(LightAuth plugin) {
        if (instance == null) {
            instance = new IPLimitManager(plugin);
        }
        return instance;
    }
    
    public boolean isIPLimitEnabled() {
        return plugin.getConfig().getBoolean("security.ip-limit.enabled", true);
    }
    
    public int getMaxAccountsPerIp() {
        return plugin.getConfig().getInt("security.ip-limit.max-accounts-per-ip", 3);
    }
    
    /**
     * A null account list counts as no accounts. With the default max of 3, an IP that already
     * holds 3 accounts is at the limit, so canRegister returns false.
     */
    public boolean isIPLimitReached(String ip) {
        if (!isIPLimitEnabled()) {
            return false;
        }
        
        List<String> accounts = DataManager.getAccountsByIp(ip);
        if (accounts == null) {
            return false;
        }
        
        return accounts.size() >= getMaxAccountsPerIp();
    }
    
    /**
     * Counts accounts whether or not the limit is enabled.
     */
    public int getAccountCount(String ip) {
        List<String> accounts = DataManager.getAccountsByIp(ip);
        return accounts != null ? accounts.size() : 0;
    }
    
    public boolean canRegister(String ip) {
        return !isIPLimitReached(ip);
    }
    
    public String getLimitMessage() {
        return HexColor.translateAlternateColorCodes('&',
            LightAuth.getMessage("register.ip-limit-reached")
                .replace("{max}", String.valueOf(getMaxAccountsPerIp())));
    }
    
    public String getJoinBlockMessage() {
        return HexColor.translateAlternateColorCodes('&',
            LightAuth.getMessage("security.ip-limit.join-block-message")
                .replace("{max}", String.valueOf(getMaxAccountsPerIp())));
    }
    
    /**
     * Independent of the enabled flag and off by default.
     */
    public boolean isJoinBlockEnabled() {
        return plugin.getConfig().getBoolean("security.ip-limit.block-join", false);
    }
}
