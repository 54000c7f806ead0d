package dev.galrafen.lightauth.storage.impl;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.storage.StorageType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * SQLite storage in data.db in the plugin's data folder.
 */
public class SQLiteStorage extends SqlStorage {

    private final File dataFile;

    public SQLiteStorage(LightAuth plugin) {
        super(plugin);
        // data.db comes from StorageType, so the backup and the location always name the same
        // file.
        this.dataFile = new File(plugin.getDataFolder(), StorageType.SQLITE.getDefaultFile());
    }

    @Override
    protected Connection openConnection() throws Exception {
        Class.forName("org.sqlite.JDBC");
        // The driver creates the database file but not its folders; mkdirs does nothing if they
        // already exist.
        plugin.getDataFolder().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile.getAbsolutePath());
    }

    @Override
    public void createBackup() {
        // The backup is written next to the file as data.db.backup.
        copyToBackup(dataFile);
    }

    @Override
    public StorageType getType() {
        return StorageType.SQLITE;
    }

    @Override
    public String getStorageLocation() {
        return dataFile.getAbsolutePath();
    }
}
