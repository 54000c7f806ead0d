// Stand-in for the Bukkit/Spigot server (see stubs/pom.xml): not a Minecraft server, only what LightAuth needs of one.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * A player of the stand-in server. Nothing reaches a player who has left.
 */
public class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final InetSocketAddress address;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, Location location) {
        super(name, uuid, location);
        this.server = server;
        this.address = address;
    }

    @Override
    protected void record(String text) {
        if (online) {
            super.record(text);
        }
    }

    /** Operators are kept by the server, so they stay operators when they join again. */
    public void setOp(boolean value) {
        if (value) {
            server.ops.add(getUniqueId());
        } else {
            server.ops.remove(getUniqueId());
        }
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(getUniqueId());
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void kickPlayer(String message) {
        record("kicked: " + message);
        server.quit(this);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade and stay times are ignored here.
        record("title: " + title + " | " + subtitle);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored.
        record("sound: " + sound);
    }
}
