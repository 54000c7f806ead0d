package dev.galrafen.lightauth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Runs the plugin built in target/classes in the stand-in server, in a folder of its own for each
 * test class; Surefire gives each test class its own JVM, since the plugin keeps static state.
 */
public abstract class ServerTest {
    /**
     * Static, so each test class gets one folder, kept across restarts within it.
     */
    @TempDir
    protected static Path root;
    protected static StandInServer server;
    protected static LightAuth plugin;
    /** What the update server answers; the https requests of a test never leave its JVM. */
    protected static String latestVersion = "1.0";
    protected static int versionRequests;

    static {
        // The factory can be set only once per JVM; null keeps the default handler for every other
        // protocol.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        // Counted so the update test can check how often the version was asked
                        // for.
                        versionRequests++;
                        return new ByteArrayInputStream(latestVersion.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        });
    }

    /** Starts the server; pairs of config.yml keys and values are written into config.yml first. */
    protected static void start(Object... config) throws Exception {
        File configFile = new File(root.toFile(), "plugins/LightAuth/config.yml");
        // The first start copies the built default; a restart keeps the file from before, with its
        // earlier settings.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile.exists() ? configFile : new File("target/classes/config.yml"));
        for (int i = 0; i < config.length; i += 2) {
            // Keys and values alternate, so an odd number of arguments throws.
            yaml.set((String) config[i], config[i + 1]);
        }
        yaml.save(configFile);
        server = new StandInServer(root.toFile());
        plugin = (LightAuth) server.load(new File("target/classes"));
        server.enablePlugins();
    }

    protected static void restart(Object... config) throws Exception {
        // The old server stops first, so its port and files are free for the new one.
        server.stop();
        start(config);
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Sets config.yml keys of the running plugin, as pairs of keys and values. */
    protected static void config(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // Only the loaded config is changed; config.yml on disk stays as it was.
            plugin.getConfig().set((String) pairs[i], pairs[i + 1]);
        }
    }

    /** What the player types, and the lines that reached the player meanwhile. */
    protected static List<String> type(StandInPlayer player, String text) {
        int seen = player.received.size();
        server.type(player, text);
        // A copy, since the received list keeps growing after this call.
        return new ArrayList<>(player.received.subList(seen, player.received.size()));
    }

    /** A console line, and the lines that reached the console meanwhile, joined. */
    protected static String console(String line) {
        int seen = server.getConsoleSender().received.size();
        server.handleLine(line);
        List<String> lines = server.getConsoleSender().received;
        // An empty string if nothing reached the console.
        return String.join("\n", lines.subList(seen, lines.size()));
    }

    /** A player who joins and registers with the password. */
    protected static StandInPlayer registered(String name, String ip, String password) {
        StandInPlayer player = server.join(name, ip);
        type(player, "/register " + password + " " + password);
        return player;
    }
}
