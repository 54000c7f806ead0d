/*
 * Tests the admin commands forcechangepassword, unregister, info, password and account, each run
 * from the console and, where the test checks it, refused for a player without permission. Most
 * commands are tried both on their own and as lightauth subcommands. Steve is registered once for
 * the whole class and is used by the info and password tests.
 */
package dev.galrafen.lightauth.Command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class AdminCommandsTest extends ServerTest {
    private static StandInPlayer steve;

    @BeforeAll
    static void startServer() throws Exception {
        start();
        // Steve stays online and registered with "secret" throughout, so the info and password
        // tests can rely on him.
        steve = registered("Steve", "10.0.0.1", "secret");
    }

    @Test
    void forceChangesAPassword() {
        StandInPlayer alex = registered("Alex", "10.0.0.2", "pw");
        // Alex is registered but not an operator, so he lacks the permission.
        assertEquals(List.of("You do not have permission to do that."), type(alex, "/forcechangepassword Alex new"));
        assertEquals("Usage: /lightauth forcechangepassword <player> <password>", console("forcechangepassword Alex"));
        // forcechangepassword needs the target to be online.
        assertEquals("Player Nobody is not online.", console("forcechangepassword Nobody new"));
        assertEquals("The password of Alex has been changed.", console("forcechangepassword Alex new"));
        assertTrue(DataManager.checkPassword("Alex", "new"));
        // The same change works as a lightauth subcommand.
        assertEquals("The password of Alex has been changed.", console("lightauth forcechangepassword Alex other"));
        assertTrue(DataManager.checkPassword("Alex", "other"));
    }

    @Test
    void unregistersAndKicksAnOnlinePlayer() {
        StandInPlayer sam = registered("Sam", "10.0.0.3", "pw");
        assertEquals(List.of("You do not have permission to unregister players."), type(sam, "/unregister Sam"));
        assertEquals("Player Sam has been unregistered.", console("unregister Sam"));
        // Unregistering an online player also kicks them and ends their session.
        assertFalse(sam.isOnline());
        assertTrue(sam.received.contains("kicked: Your account has been unregistered."));
        assertFalse(DataManager.isRegistered("Sam"));
        assertFalse(PlayerListener.isAuthenticated(sam));

        // Kim has quit, so this checks unregistering an offline account, and then that a second
        // attempt reports the account as gone.
        server.quit(registered("Kim", "10.0.0.4", "pw"));
        assertEquals("Player Kim has been unregistered.", console("lightauth unregister Kim"));
        assertEquals("That player is not registered.", console("lightauth unregister Kim"));
    }

    @Test
    void showsPlayerInfo() {
        String uuid = steve.getUniqueId().toString();
        // Three spellings, including a lowercase name, are expected to give the same details.
        for (String command : List.of("info Steve", "lightauth info steve", "lightauth playerinfo Steve")) {
            String info = console(command);
            assertTrue(info.contains("UUID: " + uuid) && info.contains("Last IP: 10.0.0.1") && info.contains("- Steve"), info);
        }
        assertEquals("Player Nobody is not registered.", console("info Nobody"));
        assertEquals(List.of("You do not have permission to do that."), type(steve, "/info Steve"));
    }

    @Test
    void showsAPassword() {
        // The console is expected to get the password exactly as it was registered.
        assertEquals("Password of Steve: secret", console("password Steve"));
        assertEquals("Password of Steve: secret", console("lightauth password Steve"));
        assertEquals("Player Nobody is not registered.", console("password Nobody"));
    }

    @Test
    void listsTheAccountsOfAnIp() {
        registered("Lee", "10.0.0.5", "pw");
        registered("Max", "10.0.0.5", "pw");
        String accounts = console("lightauth account Lee");
        assertTrue(accounts.contains("Accounts of Lee (10.0.0.5)") && accounts.contains("Accounts on this IP: 2")
                && accounts.contains("- Lee") && accounts.contains("- Max"), accounts);
        assertEquals("Usage: /lightauth account <player>", console("lightauth account"));
        assertEquals("Player Nobody is not registered.", console("lightauth account Nobody"));
    }
}
