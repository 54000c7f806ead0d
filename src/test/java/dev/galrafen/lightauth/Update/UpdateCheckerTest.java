/*
 * Tests the update check: a newer version is reported to the console and to online operators
 * shortly after start, to an operator who joins later, and the server is asked again after an
 * hour. versionRequests counts how often the update server was queried.
 */
package dev.galrafen.lightauth.Update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

class UpdateCheckerTest extends ServerTest {

    @Test
    void checksOnStartAndEveryHourAndTellsOps() throws Exception {
        // Set before start so that the first check already sees a newer version than 1.0.
        latestVersion = "2.0";
        start();
        StandInPlayer op = registered("Admin", "10.0.0.1", "pw");
        op.setOp(true);
        // Twenty ticks give the start-up check time to run and send its notices.
        server.tick(20);
        assertEquals(1, versionRequests);
        String consoleOutput = String.join("\n", server.getConsoleSender().received);
        assertTrue(consoleOutput.contains("A new update is available: 2.0") && consoleOutput.contains("Your current version: 1.0"), consoleOutput);
        assertTrue(String.join("\n", op.received).contains("[Click to Update]"));

        StandInPlayer joining = server.join("Other", "10.0.0.2");
        joining.setOp(true);
        server.quit(joining);
        joining = server.join("Other", "10.0.0.2");
        // An operator who joins is told about the update a tick after joining.
        server.tick(1);
        assertTrue(String.join("\n", joining.received).contains("A new update is available: 2.0"));

        // 72000 ticks is one hour at 20 ticks a second, which should trigger exactly one more
        // request.
        server.tick(72000);
        assertEquals(2, versionRequests);
    }
}
