/*
 * Static facade over a single StorageProvider that StorageFactory chooses from the plugin config.
 * Every other method dereferences that provider, so setup must run first. Most lookups come as
 * overloads taking a Player, which passes its UUID, a UUID, or a name; each forwards to the
 * matching provider method and returns its result unchanged. setup also copies an old data.yml
 * into a non-YAML backend.
 */
package dev.galrafen.lightauth.Manager;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.storage.StorageFactory;
import dev.galrafen.lightauth.storage.StorageProvider;
import dev.galrafen.lightauth.storage.impl.YamlStorage;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public class DataManager {

    /**
     * Process-wide provider, assigned only by setup; it stays null until setup runs.
     */
    private static StorageProvider storage;

    public static void setup(LightAuth plugin) {
        storage = StorageFactory.createStorage(plugin);
        // The new backend is connected before the migration below, because exportTo writes into
        // it.
        storage.connect();

        // Move legacy data.yml contents into a non-YAML backend when configured
        File oldData = new File(plugin.getDataFolder(), "data.yml");
        // Migration runs only if data.yml exists, the chosen backend's config key is not "yaml",
        // and storage.auto-migrate is true, which is its default. For example, a database backend
        // with a leftover data.yml and no flags set will migrate.
        if (oldData.exists() && !storage.getType().getConfigKey().equals("yaml")
                && plugin.getConfig().getBoolean("storage.auto-migrate", true)) {
            plugin.getLogger().info("[LightAuth] Old data.yml found, starting migration...");
            StorageProvider oldStorage = new YamlStorage(plugin);
            oldStorage.connect();
            // Records are copied first, then the YAML store backs itself up and disconnects, so
            // the backup reflects the data that was exported.
            oldStorage.exportTo(storage);
            oldStorage.createBackup();
            oldStorage.disconnect();

            if (plugin.getConfig().getBoolean("storage.backup-before-migrate", true)) {
                // The rename makes oldData.exists() false on the next setup, so the export is not
                // repeated; with backup-before-migrate false, the file stays and the check passes
                // again on the next setup.
                oldData.renameTo(new File(plugin.getDataFolder(), "data.yml.migrated"));
            }
        }
    }

    public static boolean isRegistered(Player player) {
        return storage.isRegistered(player.getUniqueId());
    }

    public static boolean isRegistered(UUID playerId) {
        return storage.isRegistered(playerId);
    }

    public static boolean isRegistered(String playerName) {
        return storage.isRegistered(playerName);
    }

    /**
     * Takes the raw password and IP; hashing or other encoding is left to the provider.
     */
    public static void register(Player player, String password, String ip) {
        storage.registerPlayer(player, password, ip);
    }

    public static boolean checkPassword(Player player, String password) {
        return storage.checkPassword(player.getUniqueId(), password);
    }

    public static boolean checkPassword(String playerName, String password) {
        return storage.checkPassword(playerName, password);
    }

    /**
     * The Player variant discards any result, while the name variant below returns the provider's
     * boolean.
     */
    public static void changePassword(Player player, String newPassword) {
        storage.changePassword(player.getUniqueId(), newPassword);
    }

    public static boolean changePassword(String playerName, String newPassword) {
        return storage.changePassword(playerName, newPassword);
    }

    public static void unregister(Player player) {
        storage.unregister(player.getUniqueId());
    }

    /**
     * Forwards the provider's boolean unchanged; UnregisterCommand calls this after its own
     * isRegistered check and ignores the result.
     */
    public static boolean unregister(String playerName) {
        return storage.unregister(playerName);
    }

    /**
     * The caller supplies the timestamp; updatePlayerIp below fills in the current time instead.
     */
    public static void saveLoginData(Player player, String ip, long timestamp) {
        storage.saveLoginData(player, ip, timestamp);
    }

    public static String getLastIP(Player player) {
        return storage.getLastIP(player.getUniqueId());
    }

    public static String getLastIP(UUID playerId) {
        return storage.getLastIP(playerId);
    }

    public static String getLastIP(String playerName) {
        return storage.getLastIP(playerName);
    }

    public static long getLastLoginTime(Player player) {
        return storage.getLastLoginTime(player.getUniqueId());
    }

    public static long getLastLoginTime(UUID playerId) {
        return storage.getLastLoginTime(playerId);
    }

    public static long getLastLoginTime(String playerName) {
        return storage.getLastLoginTime(playerName);
    }

    public static long getRegistrationTime(Player player) {
        return storage.getRegistrationTime(player.getUniqueId());
    }

    public static long getRegistrationTime(UUID playerId) {
        return storage.getRegistrationTime(playerId);
    }

    public static long getRegistrationTime(String playerName) {
        return storage.getRegistrationTime(playerName);
    }

    public static UUID getUUIDFromName(String playerName) {
        return storage.getUUIDFromName(playerName);
    }

    public static String getNameForUUID(UUID uuid) {
        return storage.getNameForUUID(uuid);
    }

    public static String getPasswordHash(Player player) {
        return storage.getPasswordHash(player.getUniqueId());
    }

    public static String getPasswordHash(UUID playerId) {
        return storage.getPasswordHash(playerId);
    }

    public static String getPasswordHash(String playerName) {
        return storage.getPasswordHash(playerName);
    }

    public static String getPassword(Player player) {
        return storage.getPassword(player.getUniqueId());
    }

    public static String getPassword(UUID playerId) {
        return storage.getPassword(playerId);
    }

    public static String getPassword(String playerName) {
        return storage.getPassword(playerName);
    }

    /**
     * Returns the password recovered from its masked copy, not the hash; use getPasswordHashByName
     * for the hash.
     */
    public static String getPasswordByName(String playerName) {
        return getPassword(playerName);
    }

    /**
     * Name-based alias of getPasswordHash(String).
     */
    public static String getPasswordHashByName(String playerName) {
        return getPasswordHash(playerName);
    }

    /**
     * Returns the UUID in string form, or null when the provider has no UUID for the name.
     */
    public static String getUuidForName(String playerName) {
        UUID uuid = getUUIDFromName(playerName);
        return uuid != null ? uuid.toString() : null;
    }

    public static List<String> getAllRegisteredNames() {
        return storage.getAllRegisteredNames();
    }

    public static List<String> getAccountsByIp(String ip) {
        return storage.getAccountsByIp(ip);
    }

    /**
     * This goes through saveLoginData, so updating the IP also stamps the current time as the last
     * login.
     */
    public static void updatePlayerIp(Player player, String ip) {
        storage.saveLoginData(player, ip, System.currentTimeMillis());
    }

    public static String getRegistrationIP(Player player) {
        return storage.getRegistrationIP(player.getUniqueId());
    }

    public static String getRegistrationIP(UUID playerId) {
        return storage.getRegistrationIP(playerId);
    }

    public static String getRegistrationIP(String playerName) {
        return storage.getRegistrationIP(playerName);
    }

    /**
     * Exposes the live provider, so callers can reach operations that have no wrapper here.
     */
    public static StorageProvider getStorage() {
        return storage;
    }
}
