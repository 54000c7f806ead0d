/*
 * Contract every storage backend fulfils: player records keyed by UUID, with lookups and updates
 * also available by player name, plus login tracking, IP queries and migration support. connect()
 * is called before use and disconnect() after, as StorageFactory.migrate does. AbstractStorage
 * supplies the name-based methods by resolving names through getUUIDFromName.
 */
package dev.galrafen.lightauth.storage;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface StorageProvider {
    
    // ============ CONNECTION ============
    void connect();
    void disconnect();
    boolean isConnected();
    
    // ============ REGISTRATION ============
    void registerPlayer(Player player, String password, String ip);
    /**
     * Takes the plain password, hashed and masked as on registration, with both IPs and times, so
     * exportTo can copy records from the unmasked password.
     */
    void registerPlayer(UUID uuid, String playerName, String password, String registrationIp, String lastIp, long registrationTime, long lastLoginTime);
    /**
     * AbstractStorage answers the name variants by calling getUUIDFromName and treating null as
     * not registered. Name and UUID variants therefore agree only if that lookup matches the
     * stored records.
     */
    boolean isRegistered(UUID uuid);
    boolean isRegistered(String playerName);
    
    // ============ PASSWORD ============
    boolean checkPassword(UUID uuid, String password);
    boolean checkPassword(String playerName, String password);
    void changePassword(UUID uuid, String newPassword);
    boolean changePassword(String playerName, String newPassword);
    void unregister(UUID uuid);
    boolean unregister(String playerName);
    
    // ============ LOGIN TRACKING ============
    void saveLoginData(Player player, String ip, long loginTime);
    void saveLoginData(UUID uuid, String playerName, String ip, long loginTime);
    
    // ============ QUERIES BY UUID ============
    String getLastIP(UUID uuid);
    long getLastLoginTime(UUID uuid);
    long getRegistrationTime(UUID uuid);
    String getRegistrationIP(UUID uuid);
    
    // ============ QUERIES BY NAME ============
    String getLastIP(String playerName);
    long getLastLoginTime(String playerName);
    long getRegistrationTime(String playerName);
    String getRegistrationIP(String playerName);
    
    // ============ UTILITY ============
    UUID getUUIDFromName(String playerName);
    String getNameForUUID(UUID uuid);
    String getPasswordHash(UUID uuid);
    String getPasswordHash(String playerName);
    String getPassword(UUID uuid);
    String getPassword(String playerName);
    List<String> getAllRegisteredNames();
    List<String> getAccountsByIp(String ip);
    
    // ============ MIGRATION ============
    void exportTo(StorageProvider target);
    /**
     * StorageFactory.migrate calls this on the source once exportTo into the target has returned.
     */
    void createBackup();
    
    // ============ INFO ============
    StorageType getType();
    String getStorageLocation();
}
