package dev.galrafen.lightauth.storage.impl;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.storage.StorageType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Embedded H2 storage in the plugin's data folder. StorageType.H2's "data.h2.db" is the file of
 * database "data" in H2 1.x; H2 2.x keeps that database in data.mv.db.
 */
public class H2Storage extends SqlStorage {

    private final File database;

    public H2Storage(LightAuth plugin) {
        super(plugin);
        // For example, "data.h2.db" less ".h2.db" leaves "data". The URL takes the path without an
        // extension.
        this.database = new File(plugin.getDataFolder(), StorageType.H2.getDefaultFile().replace(".h2.db", ""));
    }

    @Override
    protected Connection openConnection() throws Exception {
        Class.forName("org.h2.Driver");
        // H2 adds the file extension to this path itself.
        return DriverManager.getConnection("jdbc:h2:file:" + database.getAbsolutePath());
    }

    @Override
    public void createBackup() {
        update("CHECKPOINT"); // Writes pending changes to the file before it is copied
        copyToBackup(new File(getStorageLocation()));
    }

    @Override
    public StorageType getType() {
        return StorageType.H2;
    }

    @Override
    public String getStorageLocation() {
        // The 2.x file name. Backups copy this file, so it must match the file H2 writes.
        return database.getAbsolutePath() + ".mv.db";
    }
}
