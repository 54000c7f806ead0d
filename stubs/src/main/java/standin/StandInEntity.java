// Stand-in for the Bukkit/Spigot server (see stubs/pom.xml): not a Minecraft server, only what LightAuth needs of one.
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * An entity of the stand-in world; what the plugin does to it is printed and kept in received.
 */
public class StandInEntity implements Entity {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;
    private final UUID uuid;
    protected Location location;

    public StandInEntity(String name, UUID uuid, Location location) {
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    /** Prints what happened to this entity, colour codes removed, and keeps it. */
    protected void record(String text) {
        String plain = text.replaceAll("\u00A7[0-9a-fk-orxA-FK-ORX]", "");
        received.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    @Override
    public void sendMessage(String message) {
        record(message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status; Bukkit also gives everyone the permissions whose
        // default is true.
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StandInEntity.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location target) {
        if (target == null) {
            throw new IllegalArgumentException("location cannot be null");
        }
        location = target;
        record("teleported to " + target);
        return true;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }
}
