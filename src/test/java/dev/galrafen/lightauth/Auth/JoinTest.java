/*
 * Tests what the plugin does as a player joins: refusing an IP that has reached its account limit,
 * logging a player in again automatically from a recent IP, the login spawn teleports, and the
 * title reminders and timeout kick that stop once a player authenticates. The server starts once
 * for the whole class, so accounts persist from test to test; each test uses its own names and
 * IPs, and sets its config keys back at its end so later tests run on the defaults.
 */
package dev.galrafen.lightauth.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class JoinTest extends ServerTest {
    /** The plugin's own repeating tasks, once the update check of the start has run. */
    private static int idleTasks;

    @BeforeAll
    static void startServer() throws Exception {
        start();
        // Ticking before counting keeps one-off start-up work out of the baseline that the last
        // test compares the pending task count against.
        server.tick(20);
        idleTasks = server.getScheduler().pendingTasks();
    }

    @Test
    void blocksAJoinFromAnIpAtItsLimit() {
        config("security.ip-limit.block-join", true, "security.ip-limit.max-accounts-per-ip", 1);
        registered("Steve", "10.0.0.1", "pw");
        StandInPlayer alex = server.join("Alex", "10.0.0.1");
        assertEquals(List.of("kicked: This IP already has the maximum of 1 accounts."), alex.received);
        assertFalse(alex.isOnline());
        config("security.ip-limit.block-join", false);
    }

    @Test
    void logsInAgainFromTheSameIpWithinTheBypassWindow() {
        config("login.ip-login-bypass-enabled", true, "login.ip-login-bypass-duration", "30m");
        server.quit(registered("Sam", "10.0.0.2", "pw"));
        StandInPlayer sam = server.join("Sam", "10.0.0.2");
        assertTrue(PlayerListener.isAuthenticated(sam));
        assertTrue(sam.received.contains("Welcome back! You were logged in automatically."));

        server.quit(sam);
        // A different IP gets no automatic login, even inside the window.
        assertFalse(PlayerListener.isAuthenticated(server.join("Sam", "10.0.0.3")));
        server.quit(server.player("Sam"));
        // A duration of 0s means the window has already run out, so even the same IP must log in
        // again.
        config("login.ip-login-bypass-duration", "0s");
        assertFalse(PlayerListener.isAuthenticated(server.join("Sam", "10.0.0.2")));
        config("login.ip-login-bypass-enabled", false);
    }

    @Test
    void setsTheSpawnAndTeleportsThereUntilLogin() throws Exception {
        StandInPlayer admin = registered("Admin", "10.0.0.4", "pw");
        // Until Spawn.Enabled is set, setspawn only reports that it is disabled; the console is
        // refused afterwards because the spawn is taken from the sender's own location.
        assertEquals(List.of("The spawn feature is disabled in config.yml (Spawn.Enabled)."), type(admin, "/lightauth setspawn"));
        config("Spawn.Enabled", true);
        assertEquals("Only players can use this command.", console("lightauth setspawn"));
        // The move shifts Admin, so the saved spawn at x 1.0 can be told apart from the 0.0
        // position that Kim is sent back to after registering.
        server.act(admin, "move");
        assertEquals(List.of("The login spawn has been set to your location."), type(admin, "/lightauth setspawn"));
        // The file is checked only after a tick, because the test expects the save to have landed
        // by then.
        server.tick(1);
        assertTrue(new File(plugin.getDataFolder(), "spawnmanagerdata.yml").length() > 0);

        StandInPlayer kim = server.join("Kim", "10.0.0.5");
        assertEquals("teleported to world 1.0, 64.0, 0.0", kim.received.get(0));
        type(kim, "/register pw pw");
        assertTrue(kim.received.contains("teleported to world 0.0, 64.0, 0.0"));

        config("Spawn.Enabled", false, "WorldSpawn.Enabled", true);
        StandInPlayer lee = server.join("Lee", "10.0.0.6");
        // With WorldSpawn on, the teleport is expected within two ticks of the join rather than as
        // Lee's first message.
        server.tick(2);
        assertTrue(lee.received.contains("teleported to world 0.0, 64.0, 0.0"));
        config("WorldSpawn.Enabled", false);
    }

    @Test
    void showsTitlesUntilAuthenticationAndKicksAtTheTimeout() throws Exception {
        StandInPlayer newcomer = server.join("Newcomer", "10.0.0.7");
        server.quit(registered("Known", "10.0.0.8", "pw"));
        StandInPlayer known = server.join("Known", "10.0.0.8");
        StandInPlayer quick = server.join("Quick", "10.0.0.9");
        type(quick, "/register pw pw");
        // After 81 ticks, each player still waiting to authenticate is expected to have seen the
        // title exactly three times, while Quick, who registered before any tick, sees none.
        server.tick(81);
        assertEquals(3, newcomer.received.stream().filter("title: Welcome! | /register <password> <password>"::equals).count());
        assertEquals(3, known.received.stream().filter("title: Welcome back! | /login <password>"::equals).count());
        assertTrue(quick.received.stream().noneMatch(line -> line.startsWith("title")));

        // 1200 more ticks pass the login timeout, so both waiting players are kicked and only the
        // authenticated one stays online.
        server.tick(1200);
        assertTrue(newcomer.received.contains("kicked: You took too long to log in."));
        assertFalse(known.isOnline());
        assertTrue(quick.isOnline());
        // The count returning to idleTasks shows that every per-player title and timeout task was
        // cancelled.
        assertEquals(idleTasks, server.getScheduler().pendingTasks());
    }
}
