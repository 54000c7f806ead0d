/*
 * Base class for storage backends that implements every name-based query of StorageProvider. Each
 * one resolves the name with getUUIDFromName and delegates to the matching UUID overload;
 * subclasses supply both the name lookup and those overloads. A name that resolves to no UUID
 * counts as unregistered: booleans come back false, strings null and times 0, and the UUID method
 * is never called.
 */
package dev.galrafen.lightauth.storage;

import dev.galrafen.lightauth.LightAuth;

import java.util.UUID;

public abstract class AbstractStorage implements StorageProvider {
    
    protected final LightAuth plugin;
    
    public AbstractStorage(LightAuth plugin) {
        this.plugin = plugin;
    }
    
    // Wrapper methods that use abstract UUID methods
    
    @Override
    public boolean isRegistered(String playerName) {
        // A record counts as registered exactly when its name resolves to a UUID.
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null;
    }
    
    @Override
    public boolean checkPassword(String playerName, String password) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null && checkPassword(uuid, password);
    }
    
    @Override
    public boolean changePassword(String playerName, String newPassword) {
        UUID uuid = getUUIDFromName(playerName);
        if (uuid != null) {
            // The UUID overload returns nothing, so true here only means the name was found, not
            // that the change was stored.
            changePassword(uuid, newPassword);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean unregister(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        if (uuid != null) {
            unregister(uuid);
            return true;
        }
        return false;
    }
    
    @Override
    public String getLastIP(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? getLastIP(uuid) : null;
    }
    
    @Override
    public long getLastLoginTime(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        // Unknown names give 0 rather than throwing, so callers must read 0 as no time recorded.
        return uuid != null ? getLastLoginTime(uuid) : 0;
    }
    
    @Override
    public long getRegistrationTime(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? getRegistrationTime(uuid) : 0;
    }
    
    @Override
    public String getRegistrationIP(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? getRegistrationIP(uuid) : null;
    }
    
    @Override
    public String getPasswordHash(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? getPasswordHash(uuid) : null;
    }
    
    @Override
    public String getPassword(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? getPassword(uuid) : null;
    }
}
