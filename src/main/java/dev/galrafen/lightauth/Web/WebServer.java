package dev.galrafen.lightauth.Web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.galrafen.lightauth.Auth.PlayerListener;
import dev.galrafen.lightauth.HexColor;
import dev.galrafen.lightauth.LightAuth;
import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.security.FloodProtection;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The web panel on port 27016: the page and a JSON API under a secret path that is new on every
 * start. Player state is read and changed on the server main thread; storage reads run here.
 */
public class WebServer {
    public static final int PORT = 27016;
    /** The secret path, e.g. "/3f9c.../"; the panel's URL is "http://localhost:" + PORT + this. */
    public static String currentRandomPath = "";
    private static final Gson GSON = new Gson();
    private final LightAuth plugin;
    private HttpServer server;
    private ExecutorService executor;

    public WebServer(LightAuth plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() {
        // A second start while running does nothing, so the secret path is not replaced under an
        // open panel.
        if (server != null) {
            return;
        }
        // 16 random bytes give 32 hex characters, so the path is "/" plus 32 characters plus "/",
        // 34 in all. It is new on every start, so an old URL stops working.
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        currentRandomPath = "/" + HexFormat.of().formatHex(secret) + "/";
        try {
            // The port alone binds the wildcard address. A backlog of 0 leaves the queue length to
            // the system.
            server = HttpServer.create(new InetSocketAddress(PORT), 0);
        } catch (IOException e) {
            plugin.getLogger().severe("[LightAuth] Web panel cannot listen on port " + PORT + ": " + e.getMessage());
            // server stays null, so a later start tries again.
            return;
        }
        // At most four requests are handled at once. All threads are named "LightAuth web".
        executor = Executors.newFixedThreadPool(4, r -> new Thread(r, "LightAuth web"));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        plugin.getLogger().info("[LightAuth] Web panel listening on port " + PORT);
    }

    public synchronized void stop() {
        if (server != null) {
            // stop(0) does not wait for exchanges in progress; shutdownNow then interrupts their
            // threads.
            server.stop(0);
            executor.shutdownNow();
            server = null;
            plugin.getLogger().info("[LightAuth] Web panel stopped");
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            FloodProtection flood = FloodProtection.getInstance(plugin);
            // Every request is counted before routing, including ones for unknown paths.
            boolean attacked = flood.checkRequest();
            if (attacked | flood.isUnderAttack()) {
                send(exchange, 429, "text/plain", "Too many requests");
                return;
            }
            String base = currentRandomPath;
            String path = exchange.getRequestURI().getPath();
            // The secret path without its trailing slash is redirected to it, so relative URLs
            // resolve under the secret path.
            if (path.equals(base.substring(0, base.length() - 1))) {
                exchange.getResponseHeaders().set("Location", base);
                send(exchange, 301, "text/plain", "");
                return;
            }
            // Any path outside the secret path gives null and so the same 404 as an unknown route.
            String route = path.startsWith(base) ? path.substring(base.length()) : null;
            boolean post = exchange.getRequestMethod().equals("POST");
            // The page and the player list answer any method; the two changes only answer POST.
            if ("".equals(route) || "index.html".equals(route)) {
                send(exchange, 200, "text/html", WebServerPlaceholder.replacePlaceholders(page(), plugin));
            } else if ("api/players".equals(route)) {
                json(exchange, 200, players());
            } else if (post && "api/unregister".equals(route)) {
                act(exchange, false);
            } else if (post && "api/password".equals(route)) {
                act(exchange, true);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[LightAuth] Web panel request failed: " + e);
            try {
                send(exchange, 500, "text/plain", "Internal error");
            } catch (IOException ignored) {
                // The response had already started
            }
        } finally {
            // Runs after both normal responses and the 500, so every exchange is closed.
            exchange.close();
        }
    }

    private String page() throws IOException {
        return Files.readString(new File(plugin.getDataFolder(), "web/index.html").toPath());
    }

    /**
     * Storage is read on this web thread; only the online flag needs the main thread.
     */
    private List<Map<String, Object>> players() throws Exception {
        List<Map<String, Object>> players = new ArrayList<>();
        for (String name : DataManager.getAllRegisteredNames()) {
            Map<String, Object> player = new LinkedHashMap<>();
            player.put("name", name);
            player.put("uuid", DataManager.getUuidForName(name));
            player.put("lastIp", DataManager.getLastIP(name));
            player.put("registrationIp", DataManager.getRegistrationIP(name));
            player.put("password", DataManager.getPasswordByName(name));
            player.put("registered", DataManager.getRegistrationTime(name));
            player.put("lastLogin", DataManager.getLastLoginTime(name));
            players.add(player);
        }
        // Filled in on the main thread; sync's get() makes the writes visible
        sync(() -> {
            players.forEach(p -> p.put("online", Bukkit.getPlayerExact((String) p.get("name")) != null));
            return null;
        });
        return players;
    }

    /** Unregisters the player named in the JSON body, or sets the password given in it. */
    private void act(HttpExchange exchange, boolean changePassword) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = field(body, "player");
        String password = field(body, "password");
        // A body that is not JSON, or lacks the field, also gives "". The three-character minimum
        // applies only to a password change, because && binds tighter than ||.
        if (name.isEmpty() || changePassword && password.length() < 3) {
            json(exchange, 400, Map.of("success", false, "error", "bad request"));
            return;
        }
        // The registration check and the change run in one main-thread task, so nothing on the
        // main thread runs between them.
        boolean done = sync(() -> {
            if (!DataManager.isRegistered(name)) {
                return false;
            }
            if (changePassword) {
                return DataManager.changePassword(name, password);
            }
            // After the row is gone, an online player is logged out and kicked, so they cannot
            // keep playing on the deleted account.
            DataManager.unregister(name);
            Player target = Bukkit.getPlayerExact(name);
            if (target != null) {
                PlayerListener.deauthenticatePlayer(target);
                target.kickPlayer(HexColor.translateAlternateColorCodes('&',
                        LightAuth.getMessage("commands.unregister.kicked")));
            }
            return true;
        });
        if (done) {
            plugin.getLogger().info("[LightAuth] Web panel: " + (changePassword ? "new password for " : "unregistered ") + name);
        }
        // 404 covers both an unknown player and a password change that reported false.
        json(exchange, done ? 200 : 404, done ? Map.of("success", true) : Map.of("success", false, "error", "player not found"));
    }

    /** Runs the task on the server main thread and waits for its result. */
    private <T> T sync(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Must not be called from the main thread: the task would wait behind the caller until the
        // 10-second timeout.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Failures, Errors included, reach the caller through get as an
                // ExecutionException. A timeout throws TimeoutException; handle answers both with
                // 500.
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Any RuntimeException gives "": an empty or malformed body, an absent key, or a null, object
     * or array value. Numbers come back as their text.
     */
    private static String field(String json, String key) {
        try {
            return GSON.fromJson(json, JsonObject.class).get(key).getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(value));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // -1 means no body; 0 would start a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
