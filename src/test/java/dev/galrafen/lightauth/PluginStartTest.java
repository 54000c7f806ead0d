/*
 * Tests a fresh start: the data files and the bStats config are written, every command answers
 * with its own reply, YAML storage is in use, and stopping the server disables the plugin and
 * frees the web port.
 */
package dev.galrafen.lightauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.storage.StorageType;

class PluginStartTest extends ServerTest {

    @Test
    void startsWithItsFilesAndCommandsAndStopsCleanly() throws Exception {
        start();
        File folder = plugin.getDataFolder();
        for (String file : List.of("config.yml", "messages.yml", "weblanguage.yml", "web/index.html")) {
            assertTrue(new File(folder, file).isFile(), file);
        }
        // The bStats config sits beside the plugin folder, under the server's plugins directory.
        assertTrue(new File(root.toFile(), "plugins/bStats/config.yml").isFile());
        for (String name : List.of("register", "login", "unregister", "changepassword", "forcechangepassword",
                "lightauth", "reload", "info", "password")) {
            // Each command run with no arguments must give its own reply rather than the usage
            // text from the command's definition, which would show that the command had no working
            // executor.
            String output = console(name);
            assertNotEquals(plugin.getCommand(name).getUsage(), output, name);
        }
        assertEquals(StorageType.YAML, DataManager.getStorage().getType());

        server.stop();
        assertFalse(plugin.isEnabled());
        // Binding port 27016 throws if the web server still holds it, so this line fails the test
        // unless stopping released the port.
        new ServerSocket(27016).close();
    }
}
