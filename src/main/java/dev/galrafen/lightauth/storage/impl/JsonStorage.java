/*
 * Keeps LightAuth accounts in one JSON file, data.json in the plugin data folder, and holds every
 * account in an in-memory map keyed by UUID string. connect must run first: it creates the file
 * with an empty map if it is absent, then loads it. Reads are served from the map alone. Each
 * write (register, password change, unregister, login update) changes a PlayerData entry and then
 * calls saveData, which rewrites the whole file. A password is kept twice: as a hash or a plain
 * value depending on the hashing setting, and in masked form, which getPassword and exportTo read
 * back.
 */
package dev.galrafen.lightauth.storage.impl;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.security.PasswordHasher;
import dev.galrafen.lightauth.security.PasswordMask;
import dev.galrafen.lightauth.storage.AbstractStorage;
import dev.galrafen.lightauth.storage.StorageProvider;
import dev.galrafen.lightauth.storage.StorageType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class JsonStorage extends AbstractStorage {

    private final File dataFile;
    private final Gson gson;
    /**
     * loadData replaces this map as a whole. registerPlayer keys each entry by its own uuid field,
     * so the key and the field match for entries it writes.
     */
    private Map<String, PlayerData> data; // Key: UUID String

    public JsonStorage(LightAuth plugin) {
        super(plugin);
        this.dataFile = new File(plugin.getDataFolder(), "data.json");
        // Pretty printing lays data.json out over indented lines. serializeNulls writes null
        // fields, such as a missing name, as explicit nulls instead of dropping them.
        this.gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        this.data = new HashMap<>();
    }

    @Override
    public void connect() {
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
                // createNewFile leaves an empty file, so the empty map is written now to give
                // loadData a document holding {} to read back.
                saveData(); // Write empty map
            } catch (IOException e) {
                plugin.getLogger().severe("[LightAuth] Failed to create data.json: " + e.getMessage());
            }
        }
        // This also runs when creation failed; loadData then logs the read error and keeps the
        // empty map from the constructor.
        loadData();
    }

    @Override
    public void disconnect() {
        saveData(); // Save before close
    }

    @Override
    public boolean isConnected() {
        // data starts as an empty map and loadData only swaps in non-null results, so this is true
        // from construction on, even before connect.
        return data != null;
    }

    @Override
    public void registerPlayer(Player player, String password, String ip) {
        // The registration IP and the last known IP both take the current IP. Both timestamps come
        // from separate clock reads at the moment of the call.
        registerPlayer(player.getUniqueId(), player.getName(), password, ip, ip, System.currentTimeMillis(),
                System.currentTimeMillis());
    }

    @Override
    public void registerPlayer(UUID uuid, String name, String password, String ip, String lastIp,
            long regDate, long lastLogin) {
        PlayerData pd = new PlayerData();
        pd.uuid = uuid.toString();
        pd.name = name;

        // The hashing flag defaults to true when the setting is absent and is read on every call.
        // checkPassword and changePassword read the same flag, so a stored value is compared under
        // whatever the setting is at check time.
        if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
            pd.password_hash = PasswordHasher.hash(password);
        } else {
            pd.password_hash = password;
        }
        // getPassword and exportTo read this field back through PasswordMask.unmask.
        pd.password_masked = PasswordMask.mask(password); // Always store for migration
        pd.ip = ip;
        pd.lastKnownIp = lastIp;
        pd.registrationDate = regDate;
        pd.lastLogin = lastLogin;

        // An existing entry for the same UUID is replaced entirely, so registering again discards
        // the old hash, IPs and dates.
        data.put(pd.uuid, pd);
        saveData();
    }

    @Override
    public boolean isRegistered(UUID playerId) {
        return data.containsKey(playerId.toString());
    }

    @Override
    public boolean checkPassword(UUID playerId, String password) {
        PlayerData pd = data.get(playerId.toString());
        // An unknown player and an entry with no stored hash both fail the check instead of
        // throwing.
        if (pd == null || pd.password_hash == null)
            return false;

        if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
            return PasswordHasher.verify(password, pd.password_hash);
        } else {
            // With hashing off the stored value is the plain password, so a case-sensitive equals
            // is the whole check.
            return pd.password_hash.equals(password);
        }
    }

    @Override
    public void changePassword(UUID playerId, String newPassword) {
        PlayerData pd = data.get(playerId.toString());
        // An unknown player is ignored, and the file is not rewritten.
        if (pd != null) {
            if (plugin.getConfig().getBoolean("security.password-hashing.enabled", true)) {
                pd.password_hash = PasswordHasher.hash(newPassword);
            } else {
                pd.password_hash = newPassword;
            }
            pd.password_masked = PasswordMask.mask(newPassword);
            saveData();
        }
    }

    @Override
    public void unregister(UUID playerId) {
        // Removing an absent key changes nothing, but the file is still rewritten.
        data.remove(playerId.toString());
        saveData();
    }

    @Override
    public void saveLoginData(Player player, String ip, long timestamp) {
        saveLoginData(player.getUniqueId(), player.getName(), ip, timestamp);
    }

    @Override
    public void saveLoginData(UUID uuid, String name, String ip, long timestamp) {
        PlayerData pd = data.get(uuid.toString());
        // Only an existing account is updated; a login for an unregistered UUID creates nothing.
        // The stored name follows the name passed in, so getUUIDFromName finds the player under a
        // new name.
        if (pd != null) {
            pd.lastKnownIp = ip;
            pd.lastLogin = timestamp;
            pd.name = name; // Update name
            saveData();
        }
    }

    @Override
    public String getLastIP(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        return pd != null ? pd.lastKnownIp : null;
    }

    @Override
    public long getLastLoginTime(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        // 0 is returned for an unknown player, the same value an unset timestamp holds.
        return pd != null ? pd.lastLogin : 0;
    }

    @Override
    public long getRegistrationTime(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        return pd != null ? pd.registrationDate : 0;
    }

    @Override
    public String getRegistrationIP(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        return pd != null ? pd.ip : null;
    }

    @Override
    public UUID getUUIDFromName(String playerName) {
        // Linear scan over all stored entries
        for (PlayerData pd : data.values()) {
            // The match ignores case. If several entries share a name, the first one in HashMap
            // iteration order wins, and that order is unspecified.
            if (pd.name != null && pd.name.equalsIgnoreCase(playerName)) {
                return UUID.fromString(pd.uuid);
            }
        }
        return null;
    }

    @Override
    public String getNameForUUID(UUID uuid) {
        PlayerData pd = data.get(uuid.toString());
        return pd != null ? pd.name : null;
    }

    @Override
    public String getPasswordHash(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        return pd != null ? pd.password_hash : null;
    }

    @Override
    public String getPassword(UUID playerId) {
        PlayerData pd = data.get(playerId.toString());
        // This returns the unmasked password, not the hash. It is null when the account is absent
        // or its masked field is null, for example in an entry loaded from a file that lacks that
        // key.
        return (pd != null && pd.password_masked != null)
                ? PasswordMask.unmask(pd.password_masked)
                : null;
    }

    @Override
    public List<String> getAllRegisteredNames() {
        List<String> names = new ArrayList<>();
        for (PlayerData pd : data.values()) {
            // Null and empty names are left out.
            if (pd.name != null && !pd.name.isEmpty()) {
                names.add(pd.name);
            }
        }
        return names;
    }

    @Override
    public List<String> getAccountsByIp(String ip) {
        List<String> accounts = new ArrayList<>();
        for (PlayerData pd : data.values()) {
            // Only the last known IP is compared, not the registration IP. ip must be non-null
            // because equals is called on it, and a matching entry with a null name adds null to
            // the list.
            if (ip.equals(pd.lastKnownIp)) {
                accounts.add(pd.name);
            }
        }
        return accounts;
    }

    @Override
    public void exportTo(StorageProvider target) {
        // Each account is registered on the target with its unmasked password, so the target
        // hashes and masks it under its own settings. Accounts with no masked password are
        // skipped.
        for (PlayerData pd : data.values()) {
            if (pd.password_masked != null) {
                String password = PasswordMask.unmask(pd.password_masked);
                target.registerPlayer(
                        UUID.fromString(pd.uuid),
                        pd.name,
                        password,
                        pd.ip,
                        pd.lastKnownIp,
                        pd.registrationDate,
                        pd.lastLogin);
            }
        }
    }

    @Override
    public void createBackup() {
        File backup = new File(plugin.getDataFolder(), "data.json.backup");
        try {
            // This copies the file on disk, not the map. Each change is saved at once, so both
            // hold the same data unless the last write failed.
            Files.copy(dataFile, backup);
            plugin.getLogger().info("[LightAuth] JSON backup created.");
        } catch (IOException e) {
            plugin.getLogger().warning("[LightAuth] Backup error: " + e.getMessage());
        }
    }

    @Override
    public StorageType getType() {
        return StorageType.JSON;
    }

    @Override
    public String getStorageLocation() {
        return dataFile.getAbsolutePath();
    }

    // Helper methods

    private void loadData() {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            Type mapType = new TypeToken<Map<String, PlayerData>>() {
            }.getType();
            // The TypeToken keeps the generic key and value types, so Gson builds PlayerData
            // values instead of plain maps.
            Map<String, PlayerData> loaded = gson.fromJson(reader, mapType);
            // A null result, which Gson returns for an empty document, leaves the previous map in
            // place instead of making data null.
            if (loaded != null) {
                this.data = loaded;
            }
        } catch (IOException e) {
            // A read failure is only logged; the plugin goes on with the map it already had.
            plugin.getLogger().warning("[LightAuth] JSON read error: " + e.getMessage());
        }
    }

    private void saveData() {
        // FileWriter truncates data.json before writing, so every call serializes the whole map,
        // at a cost that grows with the number of accounts.
        try (Writer writer = new FileWriter(dataFile, StandardCharsets.UTF_8)) {
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("[LightAuth] JSON write error: " + e.getMessage());
        }
    }

    // Inner class for serialization
    private static class PlayerData {
        /**
         * Gson reads and writes these fields by name, so each field name is a key in data.json.
         * Renaming a field leaves that value unread in existing files.
         */
        String uuid;
        String name;
        String password_hash;
        String password_masked;
        String ip;
        String lastKnownIp;
        /**
         * These primitive longs read back as 0 when the key is missing from the file.
         */
        long registrationDate;
        long lastLogin;
    }
}
