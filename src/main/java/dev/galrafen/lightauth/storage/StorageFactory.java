/*
 * Turns the storage.type setting into a concrete backend and copies data between two backends.
 * createStorage builds a provider without connecting it. migrate builds both ends, connects them,
 * exports, backs up and disconnects them itself, and reports success as a boolean.
 */
package dev.galrafen.lightauth.storage;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.storage.impl.H2Storage;
import dev.galrafen.lightauth.storage.impl.JsonStorage;
import dev.galrafen.lightauth.storage.impl.MySQLStorage;
import dev.galrafen.lightauth.storage.impl.SQLiteStorage;
import dev.galrafen.lightauth.storage.impl.YamlStorage;

import org.bukkit.configuration.file.FileConfiguration;

public class StorageFactory {
    
    public static StorageProvider createStorage(LightAuth plugin) {
        FileConfiguration config = plugin.getConfig();
        // Unknown or missing types fall back to YAML through StorageType.fromString. That match
        // ignores case, so 'sqlite' and 'SQLite' both select SQLITE.
        String typeStr = config.getString("storage.type", "YAML").toUpperCase();
        StorageType type = StorageType.fromString(typeStr);
        
        plugin.getLogger().info("[LightAuth] Storage type: " + type.name());
        
        return switch (type) {
            case JSON -> new JsonStorage(plugin);
            case SQLITE -> new SQLiteStorage(plugin);
            case MYSQL -> new MySQLStorage(plugin);
            case H2 -> new H2Storage(plugin);
            default -> new YamlStorage(plugin);
        };
    }
    
    public static boolean migrate(LightAuth plugin, StorageType from, StorageType to) {
        // The same source and target returns success without touching any storage.
        if (from == to) {
            return true;
        }
        
        plugin.getLogger().info("[LightAuth] Migration: " + from + " -> " + to);
        
        try {
            StorageProvider oldProvider = switch (from) {
                case JSON -> new JsonStorage(plugin);
                case SQLITE -> new SQLiteStorage(plugin);
                case MYSQL -> new MySQLStorage(plugin);
                case H2 -> new H2Storage(plugin);
                default -> new YamlStorage(plugin);
            };
            
            oldProvider.connect();
            
            StorageProvider newProvider = switch (to) {
                case JSON -> new JsonStorage(plugin);
                case SQLITE -> new SQLiteStorage(plugin);
                case MYSQL -> new MySQLStorage(plugin);
                case H2 -> new H2Storage(plugin);
                default -> new YamlStorage(plugin);
            };
            
            // Both providers are connected before exportTo, which receives the target as an open
            // provider.
            newProvider.connect();
            
            oldProvider.exportTo(newProvider);
            // The old store is backed up after the export, so a failing export throws before any
            // backup is written.
            oldProvider.createBackup();
            
            oldProvider.disconnect();
            newProvider.disconnect();
            
            plugin.getLogger().info("[LightAuth] Migration completed!");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("[LightAuth] Migration error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
