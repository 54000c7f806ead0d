/*
 * Plugin entry point that wires everything together at enable time. It prepares the config,
 * message and web language files, copies the web page template and sets up storage. It then binds
 * command executors and tab completers, registers the two listeners, and starts metrics, update
 * checks and the web server. Messages and the web language config are kept in static fields, so
 * other classes read them through static getters without a plugin reference. A reload re-reads all
 * three files, reconnects storage and restarts the web server; disable stops the web server and
 * disconnects storage.
 */
package dev.galrafen.lightauth;

import dev.galrafen.lightauth.Auth.ActivePlayerNameCheck;
import dev.galrafen.lightauth.Auth.Login;
import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.Auth.Register;
import dev.galrafen.lightauth.Command.ChangePasswordCommand;
import dev.galrafen.lightauth.Command.ForceChangePasswordCommand;
import dev.galrafen.lightauth.Command.LightAuthCommand;
import dev.galrafen.lightauth.Command.PlayerInfoCommand;
import dev.galrafen.lightauth.Command.PlayerPasswordCommand;
import dev.galrafen.lightauth.Command.ReloadCommand;
import dev.galrafen.lightauth.Command.TabComplete;
import dev.galrafen.lightauth.Command.UnregisterCommand;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.Update.UpdateChecker;
import dev.galrafen.lightauth.Web.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LightAuth extends JavaPlugin {

    /**
     * These statics are replaced on each load, so the getters always see the most recently loaded
     * contents.
     */
    private static File messagesFile;
    private static FileConfiguration messages;
    private static File webLanguageFile;
    private static FileConfiguration webLanguageConfig;
    private UpdateChecker updateChecker;
    private WebServer webServer;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists. Messages load
        // before commands and listeners are registered, so getMessage already has text when the
        // first command or event arrives.
        saveDefaultConfig();
        loadMessages();
        loadWebLanguageConfig();
        saveWebTemplate();
        DataManager.setup(this);
        registerCommands();
        registerEventListeners();
        setupMetricsAndUpdates();
        startWebServer();
        getLogger().info("[LightAuth] Successfully enabled!");
    }

    @Override
    public void onDisable() {
        // webServer stays null if constructing it threw in startWebServer, hence the null check.
        if (webServer != null) {
            webServer.stop();
        }
        if (DataManager.getStorage() != null) {
            DataManager.getStorage().disconnect();
        }
        getLogger().info("[LightAuth] Successfully disabled!");
    }

    private void registerCommands() {
        // Each name must be declared in plugin.yml; otherwise registerCommand only logs a warning
        // and the command stays unbound.
        registerCommand("register", new Register());
        registerCommand("login", new Login());
        registerCommand("unregister", new UnregisterCommand());
        registerCommand("changepassword", new ChangePasswordCommand());
        registerCommand("forcechangepassword", new ForceChangePasswordCommand());
        registerCommand("lightauth", new LightAuthCommand());
        registerCommand("reload", new ReloadCommand());
        registerCommand("info", new PlayerInfoCommand());
        registerCommand("password", new PlayerPasswordCommand());
        
        // register, login and reload get no tab completer. Each of the other commands gets its own
        // TabComplete instance.
        registerTabCompleter("unregister", new TabComplete());
        registerTabCompleter("changepassword", new TabComplete());
        registerTabCompleter("forcechangepassword", new TabComplete());
        registerTabCompleter("lightauth", new TabComplete());
        registerTabCompleter("info", new TabComplete());
        registerTabCompleter("password", new TabComplete());
    }

    private void registerEventListeners() {
        getServer().getPluginManager().registerEvents(new PlayerListener(), this);
        getServer().getPluginManager().registerEvents(new ActivePlayerNameCheck(this), this);
    }

    private void setupMetricsAndUpdates() {
        // A metrics failure is logged and does not stop enabling. The update checker then checks
        // once right away and starts its repeating task.
        try {
            int pluginId = 23997;
            new Metrics(this, pluginId);
            getLogger().info("[LightAuth] Metrics initialized");
        } catch (Exception e) {
            getLogger().warning("[LightAuth] Failed to initialize metrics: " + e.getMessage());
        }
        
        updateChecker = new UpdateChecker(this, 120968);
        updateChecker.checkOnStartup();
        updateChecker.startUpdateCheckTask();
    }

    private void startWebServer() {
        try {
            webServer = new WebServer(this);
            webServer.start();
        } catch (Exception e) {
            getLogger().severe("[LightAuth] Failed to start web server: " + e.getMessage());
        }
    }

    private void saveWebTemplate() {
        File webFolder = new File(getDataFolder(), "web");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        
        File htmlFile = new File(webFolder, "index.html");
        // The bundled template is copied only when no index.html exists, so an edited copy on disk
        // survives restarts.
        if (!htmlFile.exists()) {
            try (InputStream is = getResource("web/index.html")) {
                if (is != null) {
                    Files.copy(is, htmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    getLogger().info("[LightAuth] Web template saved successfully");
                } else {
                    getLogger().warning("[LightAuth] Web template not found in resources");
                }
            } catch (IOException e) {
                getLogger().severe("[LightAuth] Failed to save web template: " + e.getMessage());
            }
        }
    }

    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        // getCommand returns null for a name missing from plugin.yml.
        if (command != null) {
            command.setExecutor(executor);
        } else {
            getLogger().warning("[LightAuth] Command '" + name + "' not found in plugin.yml");
        }
    }

    private void registerTabCompleter(String name, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setTabCompleter(completer);
        } else {
            getLogger().warning("[LightAuth] Tab completer for '" + name + "' not registered - command not found");
        }
    }

    public static String getMessage(String key) {
        // Callers always receive text, never null: a placeholder before messages are loaded, or
        // "Message not found: " plus the key when the key is absent.
        if (messages == null) {
            return "Messages not loaded";
        }
        return messages.getString(key, "Message not found: " + key);
    }

    public static FileConfiguration getWebLanguageConfig() {
        // Loads lazily on first access if enable has not done so yet.
        if (webLanguageConfig == null) {
            loadWebLanguageConfig();
        }
        return webLanguageConfig;
    }

    /**
     * Order matters here. The config and text files are re-read first, and the old storage is
     * disconnected before setup, so the new connection uses the reloaded config. The web server is
     * restarted only if it was created at enable; a server that failed to construct then is not
     * started here.
     */
    public static void reloadConfigurations() {
        LightAuth plugin = LightAuth.getPlugin(LightAuth.class);
        plugin.reloadConfig();
        loadMessages();
        loadWebLanguageConfig();
        
        if (DataManager.getStorage() != null) {
            DataManager.getStorage().disconnect();
        }
        DataManager.setup(plugin);
        
        if (plugin.webServer != null) {
            plugin.webServer.stop();
            plugin.webServer.start();
        }
    }

    private static void loadMessages() {
        LightAuth plugin = LightAuth.getPlugin(LightAuth.class);
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // saveResource with false copies the bundled default without overwriting, and it runs only
        // when the file is missing.
        if (!messagesFile.exists()) {
            plugin.getLogger().info("[LightAuth] messages.yml not found. Creating a new one.");
            plugin.saveResource("messages.yml", false);
        }

        try {
            messages = YamlConfiguration.loadConfiguration(messagesFile);
            plugin.getLogger().info("[LightAuth] messages.yml loaded successfully.");
        } catch (Exception e) {
            plugin.getLogger().severe("[LightAuth] Failed to load messages.yml: " + e.getMessage());
            // On a load failure an empty configuration is used, so getMessage returns its "Message
            // not found" text for every key instead of failing.
            messages = new YamlConfiguration();
        }
    }

    private static void loadWebLanguageConfig() {
        LightAuth plugin = LightAuth.getPlugin(LightAuth.class);
        webLanguageFile = new File(plugin.getDataFolder(), "weblanguage.yml");
        if (!webLanguageFile.exists()) {
            plugin.getLogger().info("[LightAuth] weblanguage.yml not found. Creating a new one.");
            plugin.saveResource("weblanguage.yml", false);
        }

        try {
            webLanguageConfig = YamlConfiguration.loadConfiguration(webLanguageFile);
            plugin.getLogger().info("[LightAuth] weblanguage.yml loaded successfully.");
        } catch (Exception e) {
            plugin.getLogger().severe("[LightAuth] Failed to load weblanguage.yml: " + e.getMessage());
            // On failure the web language config also falls back to an empty configuration, so the
            // getter never returns null after a load attempt.
            webLanguageConfig = new YamlConfiguration();
        }
    }

    public WebServer getWebServer() {
        return webServer;
    }
}
