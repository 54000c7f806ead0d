package dev.galrafen.lightauth.storage.impl;

import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.security.PasswordHasher;
import dev.galrafen.lightauth.security.PasswordMask;
import dev.galrafen.lightauth.storage.AbstractStorage;
import dev.galrafen.lightauth.storage.StorageProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * JDBC storage shared by SQLite, MySQL and H2: one table holding the fields of JsonStorage's
 * PlayerData, with the same hashing and masking rules. Subclasses only open the connection.
 * A failed connect is logged and tried again on the next call; query errors are thrown
 * (IllegalStateException), so a failed write is never taken for a saved one and a player is never
 * let in on one. Synchronized, since the web panel and async events use it too.
 */
public abstract class SqlStorage extends AbstractStorage {

    private static final String TABLE = "lightauth_players";
    /**
     * This order matches the eight placeholders and the row array in registerPlayer.
     */
    private static final String COLUMNS = "uuid, name, password_hash, password_masked, ip, lastKnownIp, registrationDate, lastLogin";

    /**
     * Guarded by this object's lock. Public methods that are not synchronized reach it only
     * through update and query, which are.
     */
    private Connection connection;

    protected SqlStorage(LightAuth plugin) {
        super(plugin);
    }

    /** Loads the driver with Class.forName and opens a connection. */
    protected abstract Connection openConnection() throws Exception;

    @FunctionalInterface
    private interface Rows<T> {
        T read(ResultSet rs) throws SQLException;
    }

    @Override
    public synchronized void connect() {
        try {
            Connection c = openConnection();
            // Runs on every connect; IF NOT EXISTS keeps existing rows.
            try (Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(64),"
                        + " password_hash VARCHAR(1024), password_masked VARCHAR(1024), ip VARCHAR(64),"
                        + " lastKnownIp VARCHAR(64), registrationDate BIGINT, lastLogin BIGINT)");
            }
            // Set only once the table exists, so a failed setup leaves connection null and the
            // next call tries again.
            connection = c;
            plugin.getLogger().info("[LightAuth] Connected to " + getType() + " storage: " + getStorageLocation());
        } catch (Exception e) {
            plugin.getLogger().severe("[LightAuth] Could not open " + getType() + " storage: " + e.getMessage());
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[LightAuth] " + getType() + " close error: " + e.getMessage());
        }
        // Cleared even when close fails, so the next call opens a new connection.
        connection = null;
    }

    @Override
    public synchronized boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void registerPlayer(Player player, String password, String ip) {
        // A new account's registration and last login are both now, and its last IP is its
        // registration IP.
        registerPlayer(player.getUniqueId(), player.getName(), password, ip, ip, System.currentTimeMillis(),
                System.currentTimeMillis());
    }

    /** Replaces any row of the uuid, as a re-export must. */
    @Override
    public synchronized void registerPlayer(UUID uuid, String name, String password, String ip, String lastIp, long regDate,
            long lastLogin) {
        // The hash depends on the current setting; the masked copy is always stored.
        Object[] row = {uuid.toString(), name, hash(password), PasswordMask.mask(password), ip, lastIp, regDate, lastLogin};
        // Both statements run under this object's lock, so no other call of this storage comes
        // between the delete and the insert.
        update("DELETE FROM " + TABLE + " WHERE uuid = ?", row[0]);
        update("INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)", row);
    }

    @Override
    public boolean isRegistered(UUID uuid) {
        return query(ResultSet::next, "SELECT 1 FROM " + TABLE + " WHERE uuid = ?", uuid.toString());
    }

    @Override
    public boolean checkPassword(UUID uuid, String password) {
        String stored = getPasswordHash(uuid);
        if (stored == null) {
            return false;
        }
        // The check follows the current setting, not the setting the row was written under.
        return hashing() ? PasswordHasher.verify(password, stored) : stored.equals(password);
    }

    @Override
    public void changePassword(UUID uuid, String newPassword) {
        // An unknown uuid updates no row and raises no error.
        update("UPDATE " + TABLE + " SET password_hash = ?, password_masked = ? WHERE uuid = ?", hash(newPassword),
                PasswordMask.mask(newPassword), uuid.toString());
    }

    @Override
    public void unregister(UUID uuid) {
        update("DELETE FROM " + TABLE + " WHERE uuid = ?", uuid.toString());
    }

    @Override
    public void saveLoginData(Player player, String ip, long loginTime) {
        saveLoginData(player.getUniqueId(), player.getName(), ip, loginTime);
    }

    @Override
    public void saveLoginData(UUID uuid, String name, String ip, long loginTime) {
        // The name is updated too, so a renamed player is found under the new name.
        update("UPDATE " + TABLE + " SET lastKnownIp = ?, lastLogin = ?, name = ? WHERE uuid = ?", ip, loginTime, name,
                uuid.toString());
    }

    @Override
    public String getLastIP(UUID uuid) {
        return column("lastKnownIp", uuid);
    }

    @Override
    public long getLastLoginTime(UUID uuid) {
        // 0 both when there is no row and when the column is SQL NULL.
        return longColumn("lastLogin", uuid);
    }

    @Override
    public long getRegistrationTime(UUID uuid) {
        return longColumn("registrationDate", uuid);
    }

    @Override
    public String getRegistrationIP(UUID uuid) {
        return column("ip", uuid);
    }

    @Override
    public UUID getUUIDFromName(String playerName) {
        // Case is ignored. If several rows share a name, one of them is returned.
        return query(rs -> rs.next() ? UUID.fromString(rs.getString(1)) : null,
                "SELECT uuid FROM " + TABLE + " WHERE LOWER(name) = LOWER(?)", playerName);
    }

    @Override
    public String getNameForUUID(UUID uuid) {
        return column("name", uuid);
    }

    @Override
    public String getPasswordHash(UUID uuid) {
        return column("password_hash", uuid);
    }

    @Override
    public String getPassword(UUID uuid) {
        String masked = column("password_masked", uuid);
        return masked != null ? PasswordMask.unmask(masked) : null;
    }

    @Override
    public List<String> getAllRegisteredNames() {
        // Rows without a name are left out of tab completion and the panel list.
        return query(SqlStorage::names, "SELECT name FROM " + TABLE + " WHERE name IS NOT NULL AND name <> ''");
    }

    @Override
    public List<String> getAccountsByIp(String ip) {
        // Matches the last known IP exactly, not the registration IP.
        return query(SqlStorage::names, "SELECT name FROM " + TABLE + " WHERE lastKnownIp = ?", ip);
    }

    /** Re-registers every player in the target with the unmasked password. */
    @Override
    public void exportTo(StorageProvider target) {
        query(rs -> {
            while (rs.next()) {
                String masked = rs.getString("password_masked");
                // Rows without a masked password are skipped, since no plain password is left to
                // hash again. The target hashes with a new salt.
                if (masked != null) {
                    target.registerPlayer(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                            PasswordMask.unmask(masked), rs.getString("ip"), rs.getString("lastKnownIp"),
                            rs.getLong("registrationDate"), rs.getLong("lastLogin"));
                }
            }
            return null;
        }, "SELECT " + COLUMNS + " FROM " + TABLE);
    }

    // Helper methods

    /** Copies a database file to the same name with ".backup" added. */
    protected void copyToBackup(File file) {
        try {
            // For example, data.db is copied to data.db.backup, replacing any earlier backup.
            Files.copy(file.toPath(), new File(file.getPath() + ".backup").toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[LightAuth] " + getType() + " backup created.");
        } catch (IOException e) {
            plugin.getLogger().warning("[LightAuth] Backup error: " + e.getMessage());
        }
    }

    private boolean hashing() {
        // Read on every call, so a change applies to the next write and the next check. It
        // defaults to on.
        return plugin.getConfig().getBoolean("security.password-hashing.enabled", true);
    }

    private String hash(String password) {
        return hashing() ? PasswordHasher.hash(password) : password;
    }

    private String column(String column, UUID uuid) {
        return query(rs -> rs.next() ? rs.getString(1) : null, "SELECT " + column + " FROM " + TABLE + " WHERE uuid = ?",
                uuid.toString());
    }

    private long longColumn(String column, UUID uuid) {
        return query(rs -> rs.next() ? rs.getLong(1) : 0L, "SELECT " + column + " FROM " + TABLE + " WHERE uuid = ?",
                uuid.toString());
    }

    private static List<String> names(ResultSet rs) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        return names;
    }

    /** The open connection, opened again if it failed, was closed or was dropped (MySQL's wait_timeout). */
    private Connection connection() throws SQLException {
        // isValid waits up to 2 seconds and runs before every statement.
        if (connection == null || !connection.isValid(2)) {
            disconnect();
            connect();
            // connect logs its failure and leaves connection null; this turns that into an error
            // for the caller.
            if (connection == null) {
                throw new SQLException("not connected to " + getStorageLocation());
            }
        }
        return connection;
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters count from 1. Values are bound as parameters; only the fixed table
            // and column names are part of the SQL text.
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    protected synchronized void update(String sql, Object... args) {
        // The statement is closed after each call; the connection stays open.
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private synchronized <T> T query(Rows<T> rows, String sql, Object... args) {
        // The result set closes before the statement. rows must finish reading inside read, since
        // rs is closed right after.
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rows.read(rs);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private IllegalStateException error(SQLException e) {
        // The SQLException is kept as the cause.
        return new IllegalStateException("[LightAuth] " + getType() + " storage error: " + e.getMessage(), e);
    }
}
