package dev.galrafen.lightauth.storage.impl;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.storage.StorageType;

import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * MySQL or MariaDB storage on the server set in storage.mysql.* of config.yml.
 */
public class MySQLStorage extends SqlStorage {

    public MySQLStorage(LightAuth plugin) {
        super(plugin);
    }

    @Override
    protected Connection openConnection() throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        FileConfiguration config = plugin.getConfig();
        return DriverManager.getConnection("jdbc:" + getStorageLocation(),
                config.getString("storage.mysql.username", "lightauth"), config.getString("storage.mysql.password", ""));
    }

    /** The data stays on the database server, which is where it is backed up (e.g. mysqldump). */
    @Override
    public void createBackup() {
        // Nothing is copied; this only logs.
        plugin.getLogger().info("[LightAuth] MySQL data stays on the database server: back it up there (e.g. mysqldump).");
    }

    @Override
    public StorageType getType() {
        return StorageType.MYSQL;
    }

    @Override
    public String getStorageLocation() {
        FileConfiguration config = plugin.getConfig();
        // The config is read on every call, so a reload takes effect at the next connect.
        return "mysql://" + config.getString("storage.mysql.host", "localhost") + ":"
                + config.getInt("storage.mysql.port", 3306) + "/" + config.getString("storage.mysql.database", "lightauth");
    }
}
