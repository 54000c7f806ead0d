/*
 * Tests moving account data between storage backends, both the move of an old data.yml into a SQL
 * backend at start and direct migration with StorageFactory. Each check reads the data back,
 * including lookups by name in a different case, and looks for the backup files left behind. The
 * MySQL password is set once at start for the runs that use mysql.
 */
package dev.galrafen.lightauth.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import dev.galrafen.lightauth.storage.impl.H2Storage;
import dev.galrafen.lightauth.storage.impl.SQLiteStorage;
import standin.StandInPlayer;

class MigrationTest extends ServerTest {

    @BeforeAll
    static void boot() throws Exception {
        start("storage.mysql.password", "lightauth");
    }

    static File file(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /** An old data.yml, written by the yaml backend, moves into a SQL backend on start. */
    @ParameterizedTest
    @CsvSource({"sqlite,true", "mysql,true", "h2,false"})
    void migratesDataYml(String type, boolean rename) throws Exception {
        // Each case first writes data.yml through the yaml backend, then restarts with the target
        // type so the move happens at start.
        restart("storage.type", "yaml");
        server.quit(registered("Old", "127.0.0.3", "oldpw"));
        long registered = DataManager.getRegistrationTime("Old");
        restart("storage.type", type, "storage.backup-before-migrate", rename);
        assertEquals(type, DataManager.getStorage().getType().getConfigKey());
        // The lookups use different cases of the name, so the migrated rows must match names
        // without regard to case.
        assertEquals(registered, DataManager.getRegistrationTime("old"));
        assertEquals("127.0.0.3", DataManager.getRegistrationIP("OLD"));
        assertEquals("oldpw", DataManager.getPassword("Old"));
        StandInPlayer old = server.join("Old", "127.0.0.3");
        type(old, "/login oldpw");
        assertTrue(PlayerListener.isAuthenticated(old));
        // A backup of data.yml is expected in every case, and only with backup-before-migrate on
        // is data.yml renamed to data.yml.migrated.
        assertTrue(file("data.yml.backup").exists());
        assertEquals(rename, file("data.yml.migrated").exists() && !file("data.yml").exists());
    }

    /** Twice, so the second copy replaces the rows of the first. */
    @Test
    void factoryMigratesBetweenTypes() throws Exception {
        restart("storage.type", "json");
        // A fixed UUID lets the H2 rows be read back by id after two migrations.
        UUID id = new UUID(7, 7);
        SQLiteStorage sqlite = new SQLiteStorage(plugin);
        sqlite.connect();
        // The last two numbers are the registration and last login times, checked again at the
        // end.
        sqlite.registerPlayer(id, "Zed", "zpw", "127.0.0.7", "127.0.0.8", 5, 6);
        sqlite.disconnect();
        for (int i = 0; i < 2; i++) {
            assertTrue(StorageFactory.migrate(plugin, StorageType.SQLITE, StorageType.MYSQL));
            assertTrue(StorageFactory.migrate(plugin, StorageType.MYSQL, StorageType.H2));
        }
        // Migrating out of SQLite leaves data.db.backup behind.
        assertTrue(file("data.db.backup").exists());
        H2Storage h2 = new H2Storage(plugin);
        h2.connect();
        // The name is checked in a different case, and all four stored fields must arrive
        // unchanged.
        assertTrue(h2.checkPassword("zED", "zpw"));
        assertEquals("127.0.0.7 127.0.0.8 5 6", h2.getRegistrationIP(id) + " " + h2.getLastIP(id) + " "
                + h2.getRegistrationTime(id) + " " + h2.getLastLoginTime(id));
        h2.disconnect();
        // Migrating out of H2 leaves data.mv.db.backup behind.
        assertTrue(StorageFactory.migrate(plugin, StorageType.H2, StorageType.SQLITE));
        assertTrue(file("data.mv.db.backup").exists());
    }
}
