/*
 * Tests /login end to end, from the replies before registering and the wrong usage, to a
 * successful login that runs the configured after-auth commands, to the limit on wrong passwords
 * that punishes the player. The server starts once with a login command list, so its console
 * output can be counted.
 */
package dev.galrafen.lightauth.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class LoginTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The configured command has %player% filled in and writes "Info of <name>" to the
        // console, which is how the test sees that it ran.
        start("commands-after-auth.login.enabled", true, "commands-after-auth.login.commands", List.of("lightauth info %player%"));
    }

    @Test
    void logsInAndRunsTheCommandsAfterAuth() throws Exception {
        StandInPlayer steve = server.join("Steve", "10.0.0.1");
        // Logging in before registering is refused with a hint to use /register.
        assertEquals(List.of("You are not registered. Use /register <password> <password>."), type(steve, "/login pw"));
        type(steve, "/register pw pw");
        server.quit(steve);

        steve = server.join("Steve", "10.0.0.1");
        // A rejoin starts unauthenticated, even from the IP used at registration.
        assertFalse(PlayerListener.isAuthenticated(steve));
        assertEquals(List.of("Usage: /login <password>"), type(steve, "/login"));
        assertEquals(List.of("sound: ENTITY_PLAYER_LEVELUP", "You have logged in successfully!"), type(steve, "/login pw"));
        assertTrue(PlayerListener.isAuthenticated(steve));
        assertEquals(List.of("You are already logged in."), type(steve, "/login pw"));
        // The after-auth command is expected a tick later, and only once, even though /login was
        // sent a second time.
        server.tick(1);
        assertEquals(1, server.getConsoleSender().received.stream().filter(line -> line.contains("Info of Steve")).count());
    }

    @Test
    void punishesAfterTheMaximumOfWrongPasswords() throws Exception {
        StandInPlayer alex = registered("Alex", "10.0.0.2", "pw");
        server.quit(alex);
        alex = server.join("Alex", "10.0.0.2");
        // The attempts left count down from 2, so the third wrong password reaches the maximum of
        // three.
        assertEquals(List.of("Incorrect password. Attempts left: 2"), type(alex, "/login wrong"));
        assertEquals(List.of("Incorrect password. Attempts left: 1"), type(alex, "/login wrong"));
        assertEquals(List.of("Too many failed login attempts."), type(alex, "/login wrong"));
        // The punishment kick comes one tick after the third failure, not at once.
        assertTrue(alex.isOnline());
        server.tick(1);
        assertFalse(alex.isOnline());
        assertTrue(alex.received.contains("kicked: Kicked by an operator."));

        // The failure counter starts over after rejoining, so the count is back at 2.
        alex = server.join("Alex", "10.0.0.2");
        assertEquals(List.of("Incorrect password. Attempts left: 2"), type(alex, "/login wrong"));
    }
}
