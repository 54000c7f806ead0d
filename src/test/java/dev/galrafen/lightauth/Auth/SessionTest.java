/*
 * Tests the session rules around joining and quitting: a quit ends authentication, a name that is
 * online or still logging in cannot join a second time (compared without case), and a join that
 * another plugin refuses does not leave the name reserved. The join helper returns null for a
 * refused join and keeps the message in lastRefusal.
 */
package dev.galrafen.lightauth.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class SessionTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void quittingEndsTheSession() {
        StandInPlayer steve = registered("Steve", "10.0.0.1", "pw");
        assertTrue(PlayerListener.isAuthenticated(steve));
        server.quit(steve);
        steve = server.join("Steve", "10.0.0.1");
        assertFalse(PlayerListener.isAuthenticated(steve));
        // act returns false because a player who has not logged in yet cannot move.
        assertFalse(server.act(steve, "move"));
    }

    @Test
    void refusesASecondLoginOfAnOnlineName() throws Exception {
        registered("Alex", "10.0.0.2", "pw");
        // The refusal text has its § colour codes stripped before comparison.
        assertNull(server.join("Alex", "10.0.0.2"));
        assertEquals("You are already connected to this server.", server.lastRefusal.replaceAll("\u00A7.", ""));
        // A lowercase name from another IP is still refused, so online names are matched without
        // regard to case.
        assertNull(server.join("alex", "10.0.0.3"));
        assertEquals("A player with this name is already online.", server.lastRefusal.replaceAll("\u00A7.", ""));

        // Two pre-login events for one name with no join in between check the guard for logins in
        // progress: the first is allowed and holds the name, so the second is refused.
        AsyncPlayerPreLoginEvent first = new AsyncPlayerPreLoginEvent("Kim", InetAddress.getByName("10.0.0.4"));
        AsyncPlayerPreLoginEvent second = new AsyncPlayerPreLoginEvent("Kim", InetAddress.getByName("10.0.0.5"));
        server.callEvent(first);
        server.callEvent(second);
        assertEquals(AsyncPlayerPreLoginEvent.Result.ALLOWED, first.getLoginResult());
        assertEquals("This account is already logging in.", second.getKickMessage().replaceAll("\u00A7.", ""));
    }

    /** Another plugin's listener, which refuses Lou while he is banned. */
    public static class BanList implements Listener {
        /**
         * The test clears this static flag to let Lou in on his second try.
         */
        static boolean louBanned = true;

        @EventHandler
        public void onPreLogin(AsyncPlayerPreLoginEvent e) {
            if (louBanned && e.getName().equals("Lou")) {
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Banned");
            }
        }
    }

    @Test
    void aJoinThatAnotherPluginRefusesLeavesTheNameFree() {
        // Lou's refused join must not keep his name marked as logging in, otherwise the later join
        // would be refused as a duplicate.
        server.registerEvents(new BanList(), plugin);
        assertNull(server.join("Lou", "10.0.0.6"));
        BanList.louBanned = false;
        assertNotNull(server.join("Lou", "10.0.0.6"));
    }
}
