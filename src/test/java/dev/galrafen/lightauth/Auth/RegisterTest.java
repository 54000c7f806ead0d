/*
 * Tests /register: the console is refused, the argument count and password match are checked, a
 * success both stores the password and authenticates, and a new account from an IP that already
 * holds the maximum number of accounts is refused. The server starts with a per-IP limit of 2.
 */
package dev.galrafen.lightauth.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class RegisterTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // A limit of 2 lets Alex and Sam register from one IP, so Kim, the third, is the first to
        // be refused.
        start("security.ip-limit.max-accounts-per-ip", 2);
    }

    @Test
    void registersAfterItsChecks() {
        assertEquals("Only players can use this command.", console("register a a"));
        StandInPlayer steve = server.join("Steve", "10.0.0.1");
        assertEquals(List.of("Usage: /register <password> <password>"), type(steve, "/register secret"));
        assertEquals(List.of("The passwords do not match."), type(steve, "/register secret other"));
        // Neither failed attempt creates an account.
        assertFalse(DataManager.isRegistered(steve));

        assertEquals(List.of("sound: ENTITY_PLAYER_LEVELUP", "You have registered successfully!"), type(steve, "/register secret secret"));
        assertTrue(PlayerListener.isAuthenticated(steve));
        assertTrue(DataManager.checkPassword(steve, "secret"));
        // A second /register after success is refused rather than overwriting the password.
        assertEquals(List.of("You are already registered. Use /login <password>."), type(steve, "/register secret secret"));
    }

    @Test
    void refusesAnAccountPastTheIpLimit() {
        registered("Alex", "10.0.0.2", "pw");
        registered("Sam", "10.0.0.2", "pw");
        StandInPlayer third = server.join("Kim", "10.0.0.2");
        // The limit is checked at /register here because blocking at join is off by default in
        // this class.
        assertEquals(List.of("This IP already has the maximum of 2 accounts."), type(third, "/register pw pw"));
        assertFalse(DataManager.isRegistered(third));
    }
}
