/*
 * Keeps LightAuth accounts in data.yml under the plugin data folder through Bukkit's
 * FileConfiguration, with one top-level section per player UUID holding the hash, masked password,
 * IPs, dates and name. connect must run before anything else, because it sets both dataFile and
 * data; it creates an empty file if none exists and then loads it. Reads query the in-memory
 * configuration by dotted paths such as uuid + ".name". Every write sets values and then calls
 * save, which writes the whole configuration to the file.
 */
package dev.galrafen.lightauth.storage.impl;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.security.PasswordHasher;
import dev.galrafen.lightauth.security.PasswordMask;
import dev.galrafen.lightauth.storage.AbstractStorage;
import dev.galrafen.lightauth.storage.StorageProvider;
import dev.galrafen.lightauth.storage.StorageType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * YAML file storage provider.
 * 
 * Entries are keyed by player UUID.
 */
public class YamlStorage extends AbstractStorage {

    /**
     * This is set only in connect, so getStorageLocation and save need connect to have run.
     */
    private File dataFile;
    /**
     * This stays null until connect, which is exactly what isConnected reports.
     */
    private FileConfiguration data;

    public YamlStorage(LightAuth plugin) {
        super(plugin);
    }

    @Override
    public void connect() {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                // A failed creation is logged, but connect still goes on to load the
                // configuration.
                plugin.getLogger().severe("[LightAuth] Failed to create data.yml!");
                e.printStackTrace();
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    @Override
    public void disconnect() {
        save();
    }

    @Override
    public boolean isConnected() {
        return data != null;
    }

    @Override
    public void registerPlayer(Player player, String password, String ip) {
        // The registration IP and the last known IP both take the current IP, and both timestamps
        // come from the moment of the call.
        registerPlayer(player.getUniqueId(), player.getName(), password, ip, ip, System.currentTimeMillis(),
                System.currentTimeMillis());
    }

    @Override
    public void registerPlayer(UUID uuid, String name, String password, String ip,
            String lastIp, long regDate, long lastLogin) {
        // A UUID string contains no dots, so under Bukkit's dot-separated paths it forms one
        // top-level section, and each field below is a child key of it.
        String path = uuid.toString();

        // Hash password if enabled
        if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
            // The hashing setting defaults to true when absent and is read on every call, so a
            // value written now is checked under whatever the setting is later.
            data.set(path + ".password_hash", PasswordHasher.hash(password));
        } else {
            data.set(path + ".password_hash", password);
        }

        // Always store masked password for migration compatibility
        data.set(path + ".password_masked", PasswordMask.mask(password));

        data.set(path + ".ip", ip);
        data.set(path + ".lastKnownIp", lastIp);
        data.set(path + ".registrationDate", regDate);
        data.set(path + ".lastLogin", lastLogin);
        // Setting keys on an existing section overwrites them one by one, so registering again
        // replaces all seven values written here.
        data.set(path + ".name", name);

        save();
    }

    @Override
    public boolean isRegistered(UUID playerId) {
        // Being registered means having a password_hash key, so a section created only by
        // saveLoginData does not count as registered.
        return data.contains(playerId.toString() + ".password_hash");
    }

    /**
     * Checks the provided password against the stored hash.
     */
    @Override
    public boolean checkPassword(UUID playerId, String password) {
        String hash = data.getString(playerId.toString() + ".password_hash");
        // A missing hash, which includes an unknown player, fails the check.
        if (hash == null)
            return false;

        // If hashing is enabled, verify against the stored hash
        if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
            return PasswordHasher.verify(password, hash);
        } else {
            // Plain text comparison
            return hash.equals(password);
        }
    }

    @Override
    public void changePassword(UUID playerId, String newPassword) {
        // An unknown player, or a section without a hash, is left untouched, and nothing is saved.
        if (isRegistered(playerId)) {
            // Hash new password if enabled
            if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
                data.set(playerId.toString() + ".password_hash",
                        PasswordHasher.hash(newPassword));
            } else {
                data.set(playerId.toString() + ".password_hash", newPassword);
            }

            // Always store masked password for migration compatibility
            data.set(playerId.toString() + ".password_masked",
                    PasswordMask.mask(newPassword));

            save();
        }
    }

    @Override
    public void unregister(UUID playerId) {
        // Setting a section path to null removes the whole section with all its keys. The file is
        // rewritten even if the UUID was absent.
        data.set(playerId.toString(), null);
        save();
    }

    @Override
    public void saveLoginData(Player player, String ip, long timestamp) {
        saveLoginData(player.getUniqueId(), player.getName(), ip, timestamp);
    }

    @Override
    public void saveLoginData(UUID uuid, String name, String ip, long timestamp) {
        // This writes even for an unregistered UUID and creates a section with only these three
        // keys; isRegistered still reports false for it.
        String path = uuid.toString();
        data.set(path + ".lastKnownIp", ip);
        data.set(path + ".lastLogin", timestamp);
        data.set(path + ".name", name);
        save();
    }

    @Override
    public String getLastIP(UUID playerId) {
        return data.getString(playerId.toString() + ".lastKnownIp", null);
    }

    @Override
    public long getLastLoginTime(UUID playerId) {
        // Missing keys fall back to 0 here and to null in the string getters, and those are the
        // values callers get for unknown players.
        return data.getLong(playerId.toString() + ".lastLogin", 0);
    }

    @Override
    public long getRegistrationTime(UUID playerId) {
        return data.getLong(playerId.toString() + ".registrationDate", 0);
    }

    @Override
    public String getRegistrationIP(UUID playerId) {
        return data.getString(playerId.toString() + ".ip", null);
    }

    @Override
    public UUID getUUIDFromName(String playerName) {
        // getKeys(false) lists only top-level keys. Keys that are not UUID strings fail the parse
        // below and are skipped.
        for (String key : data.getKeys(false)) {
            // Check if key is a valid UUID
            try {
                UUID.fromString(key);
                String path = key + ".name";
                // isString guards getString, so a missing or non-text name cannot cause a null
                // dereference. The first case-insensitive match in key order wins.
                if (data.isString(path) && data.getString(path).equalsIgnoreCase(playerName)) {
                    return UUID.fromString(key);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID, skip
            }
        }
        return null;
    }

    @Override
    public String getNameForUUID(UUID uuid) {
        // This is null when the player or the name key is absent.
        return data.getString(uuid.toString() + ".name");
    }

    /**
     * Retrieves the stored password hash.
     */
    @Override
    public String getPasswordHash(UUID playerId) {
        return data.getString(playerId.toString() + ".password_hash");
    }

    @Override
    public String getPassword(UUID playerId) {
        String masked = data.getString(playerId.toString() + ".password_masked");
        // This returns the unmasked password rather than the hash, or null when no masked value
        // was stored.
        return masked != null ? PasswordMask.unmask(masked) : null;
    }

    @Override
    public List<String> getAllRegisteredNames() {
        List<String> names = new ArrayList<>();
        for (String key : data.getKeys(false)) {
            // Check if key is a valid UUID
            try {
                // Only sections keyed by a UUID are read, and null or empty names are left out.
                UUID.fromString(key);
                String name = data.getString(key + ".name");
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a UUID, skip
            }
        }
        return names;
    }

    @Override
    public List<String> getAccountsByIp(String ip) {
        List<String> accounts = new ArrayList<>();
        for (String key : data.getKeys(false)) {
            // Every top-level key is checked, whether it is a UUID or not. Only the last known IP
            // is compared, ip must be non-null, and a match without a name is skipped.
            String storedIp = data.getString(key + ".lastKnownIp");
            if (ip.equals(storedIp)) {
                String name = data.getString(key + ".name");
                if (name != null) {
                    accounts.add(name);
                }
            }
        }
        return accounts;
    }

    /**
     * Exports all data from this storage to another storage provider.
     * Used for migration between different storage types.
     */
    @Override
    public void exportTo(StorageProvider target) {
        for (String key : data.getKeys(false)) {
            try {
                // Each UUID section is read in full. An entry missing either the hash or the
                // masked password is skipped. The rest are registered on the target with the
                // unmasked password, so the target hashes and masks it under its own settings.
                UUID uuid = UUID.fromString(key);
                String name = data.getString(key + ".name");
                String hash = data.getString(key + ".password_hash");
                String masked = data.getString(key + ".password_masked");
                String ip = data.getString(key + ".ip");
                String lastIp = data.getString(key + ".lastKnownIp");
                // getLong yields 0 for a missing date, and that 0 is passed on to the target.
                long regDate = data.getLong(key + ".registrationDate");
                long lastLogin = data.getLong(key + ".lastLogin");

                if (hash != null && masked != null) {
                    String password = PasswordMask.unmask(masked);
                    target.registerPlayer(uuid, name, password, ip, lastIp, regDate, lastLogin);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a UUID, skip
            }
        }
    }

    @Override
    public void createBackup() {
        File backup = new File(plugin.getDataFolder(), "data.yml.backup");
        try {
            // This writes the in-memory configuration to the backup file, so the backup also holds
            // changes whose last save failed.
            data.save(backup);
            plugin.getLogger().info("[LightAuth] YAML backup created.");
        } catch (IOException e) {
            plugin.getLogger().warning("[LightAuth] Backup error: " + e.getMessage());
        }
    }

    @Override
    public StorageType getType() {
        return StorageType.YAML;
    }

    @Override
    public String getStorageLocation() {
        // This throws NullPointerException if connect has not run, because dataFile is still null.
        return dataFile.getAbsolutePath();
    }

    private void save() {
        try {
            // The entire configuration is written on every call. A failure is logged with a stack
            // trace, and the in-memory data keeps its changes.
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[LightAuth] Failed to save data.yml!");
            e.printStackTrace();
        }
    }
}
