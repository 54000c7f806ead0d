package dev.galrafen.lightauth.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.ServerTest;
import standin.StandInPlayer;

/**
 * One server for the whole class; each step depends on the state the steps before it left.
 */
class GuardTest extends ServerTest {
    private static final String WARNING = "Please log in or register first: /login <password> or /register <password> <password>";
    private static final List<String> ACTIONS = List.of("move", "break", "place", "drop", "click", "hurt", "attack", "target", "hunger", "pickup");

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void guardsEveryActionUntilAuthenticated() throws Exception {
        StandInPlayer steve = server.join("Steve", "10.0.0.1");
        for (String action : ACTIONS) {
            assertFalse(server.act(steve, action), action);
        }
        // Ten blocked actions send one warning and one sound, not one per action.
        assertEquals(List.of(WARNING, "sound: BLOCK_NOTE_BLOCK_BASS"), steve.received);

        assertEquals(List.of(WARNING), type(steve, "/spawn"));
        assertEquals(List.of("<Steve> hello"), type(steve, "hello"));
        // With block-chat on, the chat line is withheld and the warning follows a tick later.
        config("block-chat", true);
        assertEquals(List.of(), type(steve, "hello"));
        server.tick(1);
        assertEquals(WARNING, steve.received.get(steve.received.size() - 1));

        // The command name matches regardless of case, and registering logs the player in at once.
        type(steve, "/Register pw pw");
        for (String action : ACTIONS) {
            assertTrue(server.act(steve, action), action);
        }
        assertEquals(List.of("<Steve> hello"), type(steve, "hello"));
        // Once logged in, /spawn is passed on to the server, which has no such command.
        assertEquals(List.of("Unknown command. Type \"/help\" for help."), type(steve, "/spawn"));
    }
}
