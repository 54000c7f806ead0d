/*
 * Tests the web panel over real HTTP on port 27016: the page with its texts filled in, the player
 * list, password changes and unregistering through the API, 404 for any path outside the current
 * random path, and 429 once a client floods it. Steve and Alex are registered once for the whole
 * class, and the flood limit is raised to 40 so the other tests stay under it.
 */
package dev.galrafen.lightauth.Web;

import static org.junit.jupiter.api.Assertions.*;

import dev.galrafen.lightauth.Manager.DataManager;
import dev.galrafen.lightauth.ServerTest;
import dev.galrafen.lightauth.security.FloodProtection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebServerTest extends ServerTest {
    /**
     * One client is shared by all requests of the class.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void setUp() throws Exception {
        // A limit of 40 keeps the ordinary tests under it, while the 100 requests of the flood
        // test go past it.
        start("security.flood-protection.max-requests", 40);
        registered("Steve", "10.0.0.1", "secret1");
        registered("Alex", "10.0.0.2", "secret2");
    }

    /** Sends the request from another thread and ticks the server until it is answered. */
    static HttpResponse<String> http(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:27016" + path));
        // A body makes the request a POST; without one it is a GET.
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        CompletableFuture<HttpResponse<String>> response = CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        // The server is ticked while waiting, so an answer that depends on scheduled tasks can
        // still arrive; the short sleep keeps the loop from spinning.
        while (!response.isDone()) {
            server.tick(1);
            Thread.sleep(2);
        }
        return response.get();
    }

    static HttpResponse<String> panel(String route, String body) throws Exception {
        // Every panel route lives under the random path, which changes each time the web server
        // starts.
        return http(WebServer.currentRandomPath + route, body);
    }

    @Test
    void servesThePageWithItsTextsFilledIn() throws Exception {
        HttpResponse<String> page = panel("", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>LightAuth - Player Management</title>"));
        // Placeholders in braces meant for the page's own script are kept, while every {web-...}
        // key must have been replaced.
        assertTrue(page.body().contains(">Found {count} {player|players}<"));
        assertFalse(page.body().contains("{web-"));
    }

    @Test
    void listsRegisteredPlayers() throws Exception {
        String json = panel("api/players", null).body();
        // The JSON field order is fixed, so the whole player entry is matched as one string.
        assertTrue(json.contains("{\"name\":\"Steve\",\"uuid\":\"" + server.player("Steve").getUniqueId()
                + "\",\"lastIp\":\"10.0.0.1\",\"registrationIp\":\"10.0.0.1\",\"password\":\"secret1\""), json);
        assertTrue(json.matches(".*\"Steve\".*\"online\":true.*"), json);
    }

    @Test
    void changesPasswordAndUnregisters() throws Exception {
        // A two-character password is refused with 400.
        assertEquals(400, panel("api/password", "{\"player\":\"Alex\",\"password\":\"ab\"}").statusCode());
        assertEquals(200, panel("api/password", "{\"player\":\"Alex\",\"password\":\"newpass\"}").statusCode());
        server.quit(server.player("Alex"));
        assertTrue(type(server.join("Alex", "10.0.0.2"), "/login newpass").toString().contains("logged in successfully"));

        assertEquals(200, panel("api/unregister", "{\"player\":\"Alex\"}").statusCode());
        assertFalse(DataManager.isRegistered("Alex"));
        // Unregistering through the panel also removes the online player.
        assertNull(server.player("Alex"));
        // A second unregister finds no account and answers 404.
        assertEquals(404, panel("api/unregister", "{\"player\":\"Alex\"}").statusCode());
    }

    @Test
    void answersOtherPathsWith404() throws Exception {
        assertEquals(404, http("/", null).statusCode());
        assertEquals(404, http("/secret/api/players", null).statusCode());
        String old = WebServer.currentRandomPath;
        // Restarting the web server picks a new random path, after which the old path answers 404.
        plugin.getWebServer().stop();
        plugin.getWebServer().start();
        assertNotEquals(old, WebServer.currentRandomPath);
        assertEquals(404, http(old, null).statusCode());
        assertEquals(200, panel("", null).statusCode());
    }

    @Test
    void answersAFloodWith429() throws Exception {
        List<CompletableFuture<HttpResponse<String>>> flood = new ArrayList<>();
        // 100 requests sent at once to the root pass the limit of 40, so at least one of them
        // should get 429.
        for (int i = 0; i < 100; i++) {
            flood.add(CLIENT.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:27016/")).build(),
                    HttpResponse.BodyHandlers.ofString()));
        }
        assertTrue(flood.stream().anyMatch(response -> response.join().statusCode() == 429));
        // The limit applies to the client's IP, so even the real panel path answers 429 right
        // after the flood.
        assertEquals(429, panel("", null).statusCode());
        // Resetting stops the flood limit from spilling into tests that run after this one.
        FloodProtection.getInstance(plugin).reset();
    }
}
