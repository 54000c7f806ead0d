/*
 * Tests that lightauth reload and /reload re-read config.yml and messages.yml from disk, reopen
 * storage with the configured type, and restart the web panel on a new random path. Only operators
 * may use reload.
 */
package dev.galrafen.lightauth.Command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import dev.galrafen.lightauth.Web.WebServer;
import dev.galrafen.lightauth.storage.StorageType;
import standin.StandInPlayer;

class ReloadTest extends ServerTest {

    @Test
    void reloadsConfigMessagesStorageAndWebPanel() throws Exception {
        // The server starts inside the test so it can edit the files written at start-up before
        // reloading.
        start();
        Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
        Path messages = new File(plugin.getDataFolder(), "messages.yml").toPath();
        // Switching the storage type on disk lets the test see that storage is rebuilt from the
        // re-read file.
        Files.writeString(config, Files.readString(config).replace("type: yaml", "type: json"));
        // The edited reply proves that messages.yml was read again, since the answer itself is the
        // new text.
        Files.writeString(messages, Files.readString(messages).replace("LightAuth configuration reloaded.", "Reloaded!"));
        // Kept so the test can see that the panel restarted with a different path.
        String path = WebServer.currentRandomPath;

        assertEquals("Reloaded!", console("lightauth reload"));
        assertEquals(StorageType.JSON, DataManager.getStorage().getType());
        assertNotEquals(path, WebServer.currentRandomPath);

        StandInPlayer steve = registered("Steve", "10.0.0.1", "pw");
        // Reload needs permission, which Steve gets by becoming an operator.
        assertEquals(List.of("You do not have permission to do that."), type(steve, "/reload"));
        steve.setOp(true);
        assertEquals(List.of("Reloaded!"), type(steve, "/reload"));
        assertEquals(List.of("Reloaded!"), type(steve, "/lightauth reload"));
    }
}
