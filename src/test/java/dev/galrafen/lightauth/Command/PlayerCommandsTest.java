/*
 * Tests the commands any player can use: changepassword, the help, discord and website replies of
 * lightauth, and tab completion of subcommands and registered names. The website reply must match
 * the web server's current random path, and only operators get it.
 */
package dev.galrafen.lightauth.Command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import dev.galrafen.lightauth.Web.WebServer;
import standin.StandInPlayer;

class PlayerCommandsTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void changesTheOwnPassword() {
        assertEquals("Only players can use this command.", console("changepassword a b"));
        StandInPlayer steve = server.join("Steve", "10.0.0.1");
        // Whitelisting changepassword lets it through for Steve before he has registered; the
        // too-short form then answers with two lines, the plugin's usage message and then the
        // command's usage string.
        config("whitelisted-commands", List.of("register", "changepassword"));
        assertEquals(List.of("Usage: /changepassword <oldPassword> <newPassword>", "/changepassword <oldPassword> <newPassword>"),
                type(steve, "/changepassword old"));
        // The registration check comes before the password check.
        assertEquals(List.of("You are not registered."), type(steve, "/changepassword old new"));
        type(steve, "/register old old");
        assertEquals(List.of("Your current password is incorrect."), type(steve, "/changepassword wrong new"));
        assertEquals(List.of("Your password has been changed."), type(steve, "/changepassword old new"));
        // The lightauth subcommand form is checked against the password just changed.
        assertEquals(List.of("Your password has been changed."), type(steve, "/lightauth changepassword new newer"));
        assertTrue(DataManager.checkPassword(steve, "newer"));
    }

    @Test
    void answersHelpDiscordAndWebsite() {
        String help = console("lightauth help");
        assertTrue(help.contains("/lightauth website - Get web management panel URL (Admin only)."), help);
        assertEquals("Join the Discord - click to go discord.example/invite", console("lightauth discord"));
        // The URL is built from port 27016 and the path the web server chose when it started.
        assertEquals("Web panel: http://localhost:27016" + WebServer.currentRandomPath, console("lightauth website"));
        StandInPlayer alex = server.join("Alex", "10.0.0.2");
        type(alex, "/register pw pw");
        assertEquals(List.of("You do not have permission to do that."), type(alex, "/lightauth website"));
        // Becoming an operator is enough to get the URL.
        alex.setOp(true);
        assertEquals(List.of("Web panel: http://localhost:27016" + WebServer.currentRandomPath), type(alex, "/lightauth website"));
        assertEquals("Unknown subcommand: nothing\nType /lightauth help for the list of commands.", console("lightauth nothing"));
    }

    @Test
    void completesSubcommandsAndRegisteredNames() {
        registered("Kim", "10.0.0.3", "pw");
        registered("Kate", "10.0.0.3", "pw");
        // Completion offers subcommands by prefix and registered names without regard to case; the
        // names are compared as a set since their order is not fixed.
        assertEquals(List.of("unregister"), server.tabComplete(server.getConsoleSender(), "lightauth un"));
        assertEquals(Set.of("Kim", "Kate"), Set.copyOf(server.tabComplete(server.getConsoleSender(), "lightauth info k")));
        assertEquals(List.of("Kim"), server.tabComplete(server.getConsoleSender(), "/unregister Ki"));
        // The password argument gets no suggestions, and changepassword offers no names.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "lightauth forcechangepassword Kim "));
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "changepassword K"));
    }
}
