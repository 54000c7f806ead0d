/*
 * Runs one account lifecycle against each storage backend through the static DataManager calls.
 * Each row restarts the test server with that backend and hashing setting, wipes all accounts and
 * registers Ann and Bob from one address. It then checks case-insensitive lookups, password
 * changes, login data and per-address queries. Finally it restarts again to show the data
 * survives, logs Ann in by command and unregisters her.
 */
package dev.galrafen.lightauth.storage;

import static dev.galrafen.lightauth.Manager.DataManager.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.ServerTest;
import dev.galrafen.lightauth.security.PasswordHasher;
import standin.StandInPlayer;

/** Every backend through DataManager, with hashing on and off; yaml last, since its data.yml is migrated by the others. */
class StorageTest extends ServerTest {

    @BeforeAll
    static void boot() throws Exception {
        start("storage.mysql.password", "lightauth");
    }

    @ParameterizedTest
    @CsvSource({"json,true", "json,false", "sqlite,true", "sqlite,false", "mysql,true", "mysql,false", "h2,true", "h2,false",
            "yaml,true", "yaml,false"})
    void keepsAccounts(String type, boolean hashing) throws Exception {
        restart("storage.type", type, "security.password-hashing.enabled", hashing);
        assertEquals(type, getStorage().getType().getConfigKey());
        // Clearing first removes accounts left from earlier runs, so the name sets and lists
        // checked below hold only Ann and Bob.
        getAllRegisteredNames().forEach(name -> unregister(name));
        StandInPlayer ann = registered("Ann", "127.0.0.5", "pw1");
        registered("Bob", "127.0.0.5", "pw");
        assertTrue(checkPassword("aNN", "pw1") && !checkPassword("Ann", "pw2") && !checkPassword("Nobody", "pw1"));
        // With hashing on, the stored value verifies as a hash of pw1. With it off, pw1 is stored
        // as plain text, which the next line checks.
        assertEquals(hashing, PasswordHasher.verify("pw1", getPasswordHash("ANN")));
        assertEquals(!hashing, getPasswordHash(ann).equals("pw1"));
        assertTrue(changePassword("ann", "pw2") && !changePassword("Nobody", "pw2"));
        assertTrue(checkPassword(ann, "pw2") && !checkPassword(ann, "pw1"));
        assertEquals("pw2", getPassword("ANN"));
        saveLoginData(ann, "127.0.0.9", 1234);
        assertEquals("127.0.0.9", getLastIP("ann"));
        assertEquals(1234, getLastLoginTime("ann"));
        assertEquals("127.0.0.5", getRegistrationIP("ann"));
        assertTrue(getRegistrationTime("ann") > 0);
        assertEquals(List.of("Bob"), getAccountsByIp("127.0.0.5"));
        assertEquals(List.of("Ann"), getAccountsByIp("127.0.0.9"));
        assertEquals(ann.getUniqueId(), getUUIDFromName("aNn"));
        assertEquals("Ann", getNameForUUID(ann.getUniqueId()));
        assertEquals(Set.of("Ann", "Bob"), Set.copyOf(getAllRegisteredNames()));

        restart();
        ann = server.join("Ann", "127.0.0.9");
        type(ann, "/login pw2");
        assertTrue(PlayerListener.isAuthenticated(ann));
        assertTrue(unregister("ANN") && !unregister("Ann"));
        assertFalse(isRegistered("Ann") || isRegistered(ann) || checkPassword("Ann", "pw2"));
        assertNull(getUUIDFromName("Ann"));
        assertEquals(List.of("Bob"), getAllRegisteredNames());
    }
}
