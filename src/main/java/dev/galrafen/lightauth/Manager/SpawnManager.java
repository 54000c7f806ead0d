/*
 * Keeps a spawn point and each player's earlier location in memory and mirrors both to
 * spawnmanagerdata.yml. Disk writes run on Bukkit async tasks, and teleports are handed back to
 * the main thread. One shared instance is created lazily. Its constructor reads the file only when
 * Spawn.Enabled is on. The mutators check that flag again on every call and do nothing while it is
 * off.
 */
package dev.galrafen.lightauth.Manager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SpawnManager {

    /**
     * Created by the first getInstance call; later calls ignore their plugin argument.
     */
    private static SpawnManager instance;
    private final JavaPlugin plugin;
    private Location spawnLocation;
    /**
     * Synchronized because getPreviousLocationAsync reads it from a common-pool thread.
     */
    private final Map<UUID, Location> previousLocations = Collections.synchronizedMap(new HashMap<>());
    private File dataFile;
    private YamlConfiguration dataConfig;

    private SpawnManager(JavaPlugin plugin) {
        this.plugin = plugin;
        setupDataFile();
        // dataConfig is null when the feature was off at construction, so loading is skipped and
        // both stores stay empty.
        if (dataConfig == null) return;
        loadSpawnLocation();
        loadPreviousLocations();
    }

    public static SpawnManager getInstance(JavaPlugin plugin) {
        if (instance == null) {
            instance = new SpawnManager(plugin);
        }
        return instance;
    }

    private void setupDataFile() {
        // With Spawn.Enabled false, dataConfig stays null and the constructor loads nothing.
        if (!plugin.getConfig().getBoolean("Spawn.Enabled", false)) return;

        dataFile = new File(plugin.getDataFolder(), "spawnmanagerdata.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create spawnmanagerdata.yml file!");
            }
        }
        // Loads an empty configuration if the file could not be created.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    public void setSpawnLocation(Location location) {
        if (!plugin.getConfig().getBoolean("Spawn.Enabled", false)) return;

        // The field is updated right away, while the file write happens later on another thread.
        spawnLocation = location;
        dataConfig.set("SpawnLocation", location);
        saveDataFileAsync();
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void savePreviousLocation(Player player) {
        if (!plugin.getConfig().getBoolean("Spawn.Enabled", false)) return;

        previousLocations.put(player.getUniqueId(), player.getLocation());
        // Keys are "PreviousLocations.<uuid>", and the loader below parses the same keys back into
        // UUIDs.
        dataConfig.set("PreviousLocations." + player.getUniqueId(), player.getLocation());
        saveDataFileAsync();
    }

    public Location getPreviousLocation(Player player) {
        return previousLocations.get(player.getUniqueId());
    }

    public CompletableFuture<Location> getPreviousLocationAsync(Player player) {
        // Reads the map on a common-pool thread while the main thread may modify it, so the map
        // is synchronized.
        return CompletableFuture.supplyAsync(() -> previousLocations.get(player.getUniqueId()));
    }

    public void removePreviousLocation(Player player) {
        if (!plugin.getConfig().getBoolean("Spawn.Enabled", false)) return;

        previousLocations.remove(player.getUniqueId());
        // Setting the path to null deletes the entry from the YAML file.
        dataConfig.set("PreviousLocations." + player.getUniqueId(), null);
        saveDataFileAsync();
    }

    private void loadSpawnLocation() {
        if (dataConfig.contains("SpawnLocation")) {
            // Location is Bukkit-serializable, so it comes back as a Location and can be cast.
            spawnLocation = (Location) dataConfig.get("SpawnLocation");
        }
    }

    private void loadPreviousLocations() {
        if (dataConfig.contains("PreviousLocations")) {
            for (String key : dataConfig.getConfigurationSection("PreviousLocations").getKeys(false)) {
                // A key that is not a UUID string makes fromString throw, which ends the load.
                UUID uuid = UUID.fromString(key);
                Location location = (Location) dataConfig.get("PreviousLocations." + key);
                previousLocations.put(uuid, location);
            }
        }
    }

    /**
     * Each call saves the whole configuration off the main thread, so later saves overwrite
     * earlier ones with the current contents.
     */
    private void saveDataFileAsync() {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    dataConfig.save(dataFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save spawnmanagerdata.yml file!");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    public void teleportToPreviousLocationAsync(Player player) {
        // If no location is stored, nothing happens and the player stays where they are.
        getPreviousLocationAsync(player).thenAccept(location -> {
            if (location != null) {
                // Teleport must run on the main server thread
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.teleport(location);
                        // The entry is removed only after the teleport, and, like the other
                        // mutators, only while Spawn.Enabled is on.
                        removePreviousLocation(player);
                    }
                }.runTask(plugin);
            }
        });
    }
}
